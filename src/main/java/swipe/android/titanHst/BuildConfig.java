package swipe.android.titanHst;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "swipe.android.titanHst";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.28.0";
  public static final int VERSION_CODE = 1406;
}
