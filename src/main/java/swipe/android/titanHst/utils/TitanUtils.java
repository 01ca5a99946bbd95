/*
 * Gathers the app's static helpers around one private SharedPreferences file, which holds
 * settings, tokens and per-notification local state, and whose stored region picks the regional
 * server hosts unless a system property overrides them all. Session timeout ties these together:
 * the shortest timeout interval across the user's roles is compared with the last-activity time
 * saved in that file, and a static latch keeps a timed-out session timed out until
 * resetSessionTimeout clears it. Several static fields (display rect, tablet flag, internet flag,
 * accessibility manager) hold only defaults until their setters run, so their getters must be read
 * after those setters. The rest formats dates, relative times, broadcast summaries and byte
 * chunks, and maps file extensions and network countries to MIME types and emergency numbers.
 */
package swipe.android.titanHst.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityManager;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.data.TitanDataStore;
import swipe.android.titanHst.model.TitanGeofenceCircle;
import swipe.android.titanHst.model.TitanGeofencePolygon;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.TitanUserBeaconLocation;
import swipe.android.titanHst.model.TitanZoneDensityNotification;
import swipe.android.titanHst.model.TracingRequirement;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.views.dialogs.ScrollableDialog;

public class TitanUtils {

    private static final String TAG = TitanUtils.class.getSimpleName();
    /**
     * Every preference helper below opens this one file in private mode, so
     * deleteSharedPreferences wipes region, tokens, feature flags and per-notification keys
     * together.
     */
    private static final String PREFERENCES_FILE = "com.titanhst.preferences";
    private static final String REGION_KEY = "com.titanhst.region";
    private static final String PHONE_PROMPT_COUNT_KEY = "com.titanhst.phonePromptCount";
    /**
     * Keys for boolean feature flags; each matching getter returns false when its key was never
     * written or the context is null.
     */
    private static final String ACCESSIBILITY_FEATURES_TOKEN = "ACCESSIBILITY_FEATURES";
    private static final String MESHNETWORKING_TOKEN = "MESH_NETWORKING";
    private static final String GEOFENCES_TOKEN = "GEOFENCES";
    private static final String COVID_TRACKING_TOKEN = "COVID_TRACKING";
    private static final String HIGH_FREQUENCY_SCANNING_TOKEN = "HIGH_FREQUENCY_SCANNING";
    private static final String AUTHENTICATION_REQUIRED_TOKEN = "AUTHENTICATION_REQUIRED";
    /**
     * One key per CriticalNotificationType value; the save and get switches must map each enum
     * value to the same key or a saved setting will never be read back.
     */
    private static final String CRITICAL_NOTIFICATION_ALERTS = "CRITICAL_NOTIFICATION_ALERTS";
    private static final String CRITICAL_NOTIFICATION_STANDARD_BROADCASTS = "CRITICAL_NOTIFICATION_STANDARD_BROADCASTS";
    private static final String CRITICAL_NOTIFICATION_EMERGENCY_BROADCASTS = "CRITICAL_NOTIFICATION_EMERGENCY_BROADCASTS";
    private static final String CRITICAL_NOTIFICATION_LOCKDOWNS = "CRITICAL_NOTIFICATION_LOCKDOWNS";
    private static final String CRITICAL_NOTIFICATION_SAFETY_STATUS_REQUESTS = "CRITICAL_NOTIFICATION_SAFETY_STATUS_REQUESTS";
    /**
     * LAST_ACTIVITY is written with second precision and LAST_LOGIN_PERMISSIONS_CHECK with
     * milliseconds, and each is parsed back by the method that accepts that form.
     */
    private static final String FIREBASE_TOKEN = "FIREBASE_TOKEN";
    private static final String USER_TOKEN = "USER_TOKEN";
    private static final String BROADCAST_TOKEN = "BROADCAST_TOKEN";
    private static final String LAST_ACTIVITY_TOKEN = "LAST_ACTIVITY";
    private static final String LAST_LOGIN_PERMISSIONS_CHECK_TOKEN = "LAST_LOGIN_PERMISSIONS_CHECK";
    private static final String SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
    private static final String LAST_APP_VERSION_USED_TOKEN = "LAST_APP_VERSION_USED";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    public static final float MINIMUM_LOCATION_ACCURACY = 10f;

    /**
     * Filled once by an instance initializer of an anonymous HashSet subclass; contains checks are
     * exact, case-sensitive string matches, so a host must be listed in exactly the form it is
     * compared in.
     */
    public static final Set<String> ALLOWED_HOSTS = new HashSet<String>() {{
        add("safety-app.example");
        add("safety-vendor.example");
        add("short-link.example");
    }};

    /**
     * Callback for findAlertableOrgUnits: it receives null when the user has at most one
     * alert-capable membership, a non-empty set when some org units qualify, and no call at all
     * when none do.
     */
    public interface ChooseOrgUnitListener {
        void orgUnitsFound(Set<TitanOrgUnit> foundOrgUnits);
    }

    /**
     * Millisecond constants kept as int; a day is 86,400,000, well under Integer.MAX_VALUE, so the
     * multiplications do not overflow.
     */
    private static final int ONE_MINUTE_MILLIS = 60000;
    private static final int ONE_HOUR_MILLIS = ONE_MINUTE_MILLIS * 60;
    private static final int ONE_DAY_MILLIS = ONE_HOUR_MILLIS * 24;

    /**
     * Formatters are pinned to Locale.US so day names, month names and AM/PM read and parse the
     * same whatever the device language. ISO_DATE_FORMAT has second precision and
     * ISO_WITH_MS_DATE_FORMAT adds milliseconds; extractDate tries them in that order before the
     * day-name pattern.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm a", Locale.US);
    private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final DateFormat ISO_WITH_MS_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private static final DateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("MMM dd, hh:mm a", Locale.US);
    private static final DateFormat TO_THE_MINUTE_DATE_FORMAT = new SimpleDateFormat("EEE MMM dd hh:mm:ssZ yyyy", Locale.US);

    /**
     * Starts as an empty Rect, so getDeviceDisplayRect returns zero sizes until
     * setDeviceDisplayRect stores a measured one.
     */
    private static Rect deviceDisplayRect = new Rect();
    /**
     * Boxed so it can stay null, meaning not yet known, until setDeviceHasInternet runs.
     */
    private static Boolean deviceHasInternet;

    private static boolean isDeviceTablet = false;
    /**
     * Set true only by the three-argument hasUsersSessionTimedout and cleared only by
     * resetSessionTimeout; while true, both timeout checks return true at once without looking at
     * roles or times.
     */
    private static boolean hasUsersSessionTimedout = false;

    /**
     * Null until setAccessibilityManager is called, and isAccessibilityTalkBackEnabled reports
     * false while it is null.
     */
    private static AccessibilityManager accessibilityManager;

    /**
     * Selects which preference key saveCriticalNotificationsSettings and
     * getCriticalNotificationsSettings read and write.
     */
    public enum CriticalNotificationType {
        ALERTS,
        STANDARD_BROADCASTS,
        EMERGENCY_BROADCASTS,
        LOCKDOWNS,
        SAFETY_STATUS_REQUESTS
    }

    // Resolves a theme attribute to its color value.
    public static int getTitanColor(Context context, int resId) {
        // A null context falls back to the app's primary color resource instead of resolving the
        // attribute. With a context, resolveRefs is true so an attribute pointing at a color
        // resource is followed to its value; if the theme lacks the attribute, the fresh
        // TypedValue is left untouched and 0 is returned.
        if (context == null) {
            return TitanApplication.getContext().getResources().getColor(R.color.colorPrimary);
        }

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }

    public static String logsToken() { return "YOUR_LOGS_TOKEN"; }

    /**
     * Returns the same private file every other helper here opens; the context must be non-null.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * On API 28 and up it opens the channel's settings when a channel id is given, else the
     * app-level notification screen, adding FLAG_ACTIVITY_NEW_TASK; API 26 and 27 build the same
     * intent without that flag; older versions have no notification channels and go to the App
     * info screen instead. Nothing opens when the fragment or its context is missing.
     */
    public static void openAppNotificationSettings(String channel, Fragment fragment) {
        if (fragment == null || fragment.getContext() == null) { return; }

        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if(channel != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }

            intent.putExtra(Settings.EXTRA_APP_PACKAGE, fragment.getContext().getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(channel != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }

            intent.putExtra(Settings.EXTRA_APP_PACKAGE, fragment.getContext().getPackageName());
        } else {
            openAppSettings(fragment);
            return;
        }

        fragment.startActivity(intent);
    }

    /**
     * Opens the system App info page for this package through a package: URI built from the
     * context's package name; returns silently when the fragment is detached.
     */
    public static void openAppSettings(Fragment fragment) {
        if (fragment == null || fragment.getContext() == null) { return; }

        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + fragment.getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        fragment.startActivity(i);
    }

    /**
     * Must be called before isAccessibilityTalkBackEnabled can report true; passing null turns
     * that check off again.
     */
    public static void setAccessibilityManager(AccessibilityManager accessibilityManager) {
        TitanUtils.accessibilityManager = accessibilityManager;
    }

    /**
     * Returns true when touch exploration (e.g. TalkBack) is enabled.
     */
    public static boolean isAccessibilityTalkBackEnabled() {
        if (accessibilityManager != null) {
            return accessibilityManager.isTouchExplorationEnabled();
        }
        return false;
    }

    /**
     * Keeps only the night bits of uiMode, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
     * give false.
     */
    public static boolean isNightModeEnabled(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Reads the secure display-inversion setting on API 23 and up; if the setting is missing,
     * SettingNotFoundException is swallowed and the value stays 0. Only when inversion is off does
     * it fall back to the system high_contrast value, whose default of 0 also means off. Either
     * must be exactly 1 to count, and both reads use the application context, so no caller context
     * is needed.
     */
    public static boolean isAccessibilityNegativeColorsEnabled() {
        String negativeAndroid10 = "accessibility_display_inversion_enabled";
        int negativeAndroid10Int = 0;
        try {
            negativeAndroid10Int = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.Secure.getInt(TitanApplication.getContext().getContentResolver(), negativeAndroid10) : 0;
        } catch (Settings.SettingNotFoundException ignored) { }

        boolean isNegativeColorsEnabledAndroid10 = negativeAndroid10Int == 1;

        if (isNegativeColorsEnabledAndroid10) {
            return true;
        } else {
            boolean isNegativeColorsEnabledAndroid9 = Settings.System.getInt(TitanApplication.getContext().getContentResolver(), "high_contrast", 0) == 1;

            return isNegativeColorsEnabledAndroid9;
        }
    }

    public static boolean doesDeviceSupportBLE(Context context) {
        if (context == null) {
            return false;
        }

        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns false when the device has no Bluetooth adapter at all, otherwise whether the adapter
     * is currently switched on.
     */
    public static boolean isBluetoothEnabled() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }

        return false;
    }


    /**
     * Determines if any of the user's memberships requires tracing.
     *
     * @param user The user.
     * @return     true if the user needs to be tracing, else false.
     */
    public static boolean userHasTracingRequirement(TitanUser user) {
        boolean hasTracingRequirement = false;

        if (user == null) {
            return false;
        }

        // Returns at the first membership whose role's requirement parses to ENABLED or
        // ENABLED_WITH_REPORTS; FORCED is not counted here and is handled by
        // userHasLocationSharingRequirement. With no qualifying membership, hasTracingRequirement
        // is still false when returned.
        for (TitanMembership m : user.getAllMemberships()) {
            TracingRequirement tracingRequirement = TracingRequirement.fromString(m.role.tracingRequirement);

            if (tracingRequirement == TracingRequirement.ENABLED || tracingRequirement == TracingRequirement.ENABLED_WITH_REPORTS) {
                Log.d(TAG, "userHasTracingRequirement: " + m.orgUnit.name + ", " + m.role.name + ", " + m.role.tracingRequirement);
                return true;
            }
        }

        return hasTracingRequirement;
    }

    /**
     * Determine if the user has to share their location in order to alert.
     *
     * @param user The user.
     * @return     true if the user needs to share their location in order to alert.
     */
    public static boolean userHasLocationSharingRequirement(TitanUser user) {
        // Only FORCED counts, so a user whose roles are all ENABLED returns false here; a null
        // user or one with no memberships also returns false.
        if (user == null) {
            return false;
        }

        for (TitanMembership m : user.getAllMemberships()) {
            TracingRequirement tracingRequirement = TracingRequirement.fromString(m.role.tracingRequirement);

            if (tracingRequirement == TracingRequirement.FORCED) {
                return true;
            }
        }

        return false;
    }

    /**
     * When the user has zero or one alert-capable membership the listener gets null synchronously
     * and no location check runs; otherwise the whole membership list goes to the location-based
     * overload. The user must be non-null.
     */
    public static void findAlertableOrgUnits(Location location, TitanUser user, ChooseOrgUnitListener listener) {

        if (user.membershipsWithSendAlertPermissions().size() <= 1) {
            listener.orgUnitsFound(null);
            return;
        }

        findAlertableOrgUnits(location, user.membershipsWithSendAlertPermissions(), listener);
    }

    public static void findAlertableOrgUnits(Location location, List<TitanMembership> memberships, ChooseOrgUnitListener listener) {

        // The work is posted to a Handler on the calling thread's Looper, so the listener runs
        // later on that same thread and never before this method returns; new Handler() throws if
        // the calling thread has no Looper.
        new Handler().post(() -> {

            Set<TitanOrgUnit> containingOrgUnits = new HashSet<>();

            for (TitanMembership membership : memberships) {

                // An org unit with geofencing off is skipped outright, even when the role may
                // alert from outside its geofence.
                if (!membership.orgUnit.geofenceEnabled) {
                    continue;
                }

                // Roles allowed to alert from outside the geofence add their org unit without any
                // location test, so the location may even be unused for them.
                if (membership.role.sendsAlertsOutsideGeofence) {
                    containingOrgUnits.add(membership.orgUnit);
                    continue;
                }

                // Only enabled circles and polygons are tested. Example: a unit whose circle and
                // polygon both contain the location is added twice, but the set keeps it once.
                for (TitanGeofenceCircle circle : membership.orgUnit.geofenceCircles) {
                    if (circle.enabled && circle.contains(location)) {
                        containingOrgUnits.add(membership.orgUnit);
                    }
                }

                for (TitanGeofencePolygon polygon : membership.orgUnit.geofencePolygons) {
                    if (polygon.enabled && polygon.contains(location)) {
                        containingOrgUnits.add(membership.orgUnit);
                    }
                }
            }

            // When no org unit qualifies the listener is never called, so a caller must not wait
            // on it for an empty result.
            if (containingOrgUnits.size() > 0) {
                listener.orgUnitsFound(containingOrgUnits);
            }
        });
    }

    /**
     * Clears the app's SharedPreferences.
     *
     * @param context The context.
     */
    public static void deleteSharedPreferences(Context context) {
        // Clears every key in the shared file, including region, tokens, flags and
        // per-notification state; apply updates the in-memory copy at once and writes to disk in
        // the background.
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.clear().apply();
    }

    /**
     * Writes the key getLastActiveUserId reads, so whatever is saved here is what that getter
     * returns.
     */
    public static void saveUserToken(Context context, String token) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(USER_TOKEN, token);
        editor.apply();
    }

    public static String getLastActiveUserId(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(USER_TOKEN, null);
    }

    /**
     * Returns the installed package's versionName, or the text "-1" when the package lookup
     * throws; the error is printed to standard output rather than the log.
     */
    public static String getCurrentAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            System.out.println("Unable to get versionName.");
            e.printStackTrace();
        }

        return "-1";
    }

    /**
     * Compares dot-separated numeric parts left to right, padding the shorter version with zeros,
     * and returns true only if version1 is strictly greater. Example: "1.10.0" vs "1.9" compares 1
     * with 1, then 10 with 9, so true; "2.0" vs "2" pads to equal parts and returns false. A null
     * version1 is never newer, a null version2 is always beaten, and a non-numeric part makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static boolean isAppVersionNewer(String version1, String version2) {
        if (version1 == null) {
            return false;
        }

        if (version2 == null) {
            return true;
        }

        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        int maxLength = Math.max(version1Array.length, version2Array.length);

        for (int i = 0; i < maxLength; i++) {
            int version1Part = i < version1Array.length ? Integer.parseInt(version1Array[i]) : 0;
            int version2Part = i < version2Array.length ? Integer.parseInt(version2Array[i]) : 0;

            if (version1Part < version2Part) {
                return false;
            } else if (version1Part > version2Part) {
                return true;
            }
        }

        return false;
    }

    /**
     * The flag setters below write with apply, so the matching getter sees the new value
     * immediately even before it reaches disk. They need a non-null context, while the getters
     * return false for null.
     */
    public static void saveAccessibilityFeaturesEnabled(Context context, boolean isEnabled) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(ACCESSIBILITY_FEATURES_TOKEN, isEnabled);
        editor.apply();
    }

    public static boolean getAccessibilityFeaturesEnabled(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(ACCESSIBILITY_FEATURES_TOKEN, false);
    }

    public static void saveMeshNetworkingEnabled(Context context, boolean isEnabled) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(MESHNETWORKING_TOKEN, isEnabled);
        editor.apply();
    }

    public static boolean getMeshNetworkingEnabled(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(MESHNETWORKING_TOKEN, false);
    }

    /**
     * Stores only the request ids, so a geofence can be identified later but not rebuilt from this
     * data; duplicate ids collapse into one entry and each save replaces the whole stored set.
     */
    public static void saveGeofenceRequests(Context context, List<Geofence> geofences) {
        Set<String> requestIds = new HashSet<>();
        for (Geofence geofence : geofences) {
            requestIds.add(geofence.getRequestId());
        }
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putStringSet(GEOFENCES_TOKEN, requestIds);
        editor.apply();
    }

    /**
     * A null context yields a fresh empty set without touching storage. The removal uses commit,
     * which writes synchronously, so a second call right after gets an empty set.
     */
    public static Set<String> getGeofenceRequests(Context context) {
        if (context == null) {
            return new HashSet<>();
        }
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Set<String> geofenceRequests = sharedPref.getStringSet(GEOFENCES_TOKEN, new HashSet<>());

        // Once read, the saved requests are removed from shared preferences.
        sharedPref.edit().remove(GEOFENCES_TOKEN).commit();

        return geofenceRequests;
    }

    public static void saveCovidTrackingEnabled(Context context, boolean isEnabled) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(COVID_TRACKING_TOKEN, isEnabled);
        editor.apply();
    }

    public static boolean getCovidTrackingEnabled(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(COVID_TRACKING_TOKEN, false);
    }

    public static void saveHighFrequencyScanning(Context context, boolean isEnabled) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(HIGH_FREQUENCY_SCANNING_TOKEN, isEnabled);
        editor.apply();
    }

    public static boolean getHighFrequencyScanningEnabled(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(HIGH_FREQUENCY_SCANNING_TOKEN, false);
    }

    public static void saveAuthenticationRequired(Context context, boolean isEnabled) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(AUTHENTICATION_REQUIRED_TOKEN, isEnabled);
        editor.apply();
    }

    public static boolean getAuthenticationRequired(Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(AUTHENTICATION_REQUIRED_TOKEN, false);
    }

    /**
     * A null notificationType throws NullPointerException at the switch before anything is
     * written; each enum value writes exactly one key.
     */
    public static void saveCriticalNotificationsSettings(Context context, CriticalNotificationType notificationType, boolean isEnabled) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        switch (notificationType) {
            case ALERTS:
                editor.putBoolean(CRITICAL_NOTIFICATION_ALERTS, isEnabled);
                break;
            case LOCKDOWNS:
                editor.putBoolean(CRITICAL_NOTIFICATION_LOCKDOWNS, isEnabled);
                break;
            case STANDARD_BROADCASTS:
                editor.putBoolean(CRITICAL_NOTIFICATION_STANDARD_BROADCASTS, isEnabled);
                break;
            case EMERGENCY_BROADCASTS:
                editor.putBoolean(CRITICAL_NOTIFICATION_EMERGENCY_BROADCASTS, isEnabled);
                break;
            case SAFETY_STATUS_REQUESTS:
                editor.putBoolean(CRITICAL_NOTIFICATION_SAFETY_STATUS_REQUESTS, isEnabled);
                break;
        }

        editor.apply();
    }

    /**
     * Every type defaults to false when never saved; the final return is reached only by an enum
     * value with no case.
     */
    public static boolean getCriticalNotificationsSettings(Context context, CriticalNotificationType notificationType) {
        if (context == null) {
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        switch (notificationType) {
            case ALERTS:
                return sharedPref.getBoolean(CRITICAL_NOTIFICATION_ALERTS, false);
            case LOCKDOWNS:
                return sharedPref.getBoolean(CRITICAL_NOTIFICATION_LOCKDOWNS, false);
            case STANDARD_BROADCASTS:
                return sharedPref.getBoolean(CRITICAL_NOTIFICATION_STANDARD_BROADCASTS, false);
            case EMERGENCY_BROADCASTS:
                return sharedPref.getBoolean(CRITICAL_NOTIFICATION_EMERGENCY_BROADCASTS, false);
            case SAFETY_STATUS_REQUESTS:
                return sharedPref.getBoolean(CRITICAL_NOTIFICATION_SAFETY_STATUS_REQUESTS, false);
        }

        return false;
    }

    /**
     * Notification channels, and with them the per-channel Do Not Disturb bypass, exist from API
     * 26 on, so this is purely a version check.
     */
    public static boolean doesDeviceSupportNotificationChannelOverrideDnD() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        return true;
    }

    /**
     * Looks the channel up by its fixed id; when no channel with that id exists the lookup yields
     * null, the resulting exception is caught, and a missing channel reads as no bypass.
     */
    public static boolean doesEmergencyNotificationChannelOverrideDnD(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("com.titanhst.criticalNotifications");
            return notificationChannel.canBypassDnd();
        } catch (Exception e) {
            return false;
        }
    }

    public static void setDeviceDisplayRect(Rect deviceDisplayRect) {
        TitanUtils.deviceDisplayRect = deviceDisplayRect;
    }

    public static Rect getDeviceDisplayRect() {
        return deviceDisplayRect;
    }

    /**
     * Density 1.0 is the 160 dpi baseline, so screens at that density or below count as low; the
     * test is on the scale factor, not raw dpi.
     */
    public static boolean isScreenDensityLow(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        if (density <= 1.0) {
            return true;
        }

        return false;
    }

    /**
     * Width and height in inches are pixels divided by the physical dpi on each axis, and the
     * diagonal is their hypotenuse. Example: 1080 x 2400 px at 400 dpi on both axes gives 2.7 and
     * 6.0 inches, a diagonal of about 6.58, so the flag is set. isDeviceTablet returns false until
     * this has run.
     */
    public static void setIsDeviceTablet(DisplayMetrics metrics) {
        // Compute screen size
        float screenWidth = metrics.widthPixels / metrics.xdpi;
        float screenHeight = metrics.heightPixels / metrics.ydpi;
        double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

        // Tablet devices should have a screen size of at least 6.5 inches
        if (size >= 6.5) {
            isDeviceTablet = true;
        } else {
            isDeviceTablet = false;
        }
    }

    public static boolean isDeviceTablet() {
        return isDeviceTablet;
    }

    /**
     * Returns null until setDeviceHasInternet has been called, so a caller unboxing it to boolean
     * must check for null first.
     */
    public static Boolean doesDeviceHaveInternet() {
        return deviceHasInternet;
    }

    public static void setDeviceHasInternet(boolean hasInternet) {
        deviceHasInternet = hasInternet;
    }

    /**
     * A null context or a never-set key both resolve to UNITED_STATES; the stored text is turned
     * back into a region by TitanRegion.fromName.
     */
    public static TitanRegion getRegion(Context context) {
        if (context == null) {
            return TitanRegion.UNITED_STATES;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String regionKey = sharedPref.getString(REGION_KEY, TitanRegion.UNITED_STATES.toString());

        return TitanRegion.fromName(regionKey);
    }

    /**
     * Unlike getRegion, this separates an explicitly chosen region from the UNITED_STATES default
     * by reading with a null default; the context must be non-null.
     */
    public static boolean isRegionSet(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String regionKey = sharedPref.getString(REGION_KEY, null);

        if (regionKey == null) {
            return false;
        }

        return true;
    }

    /**
     * Stores region.toString(), which getRegion later passes to fromName; a null region throws
     * before anything is written.
     */
    public static void setRegion(Context context, TitanRegion region) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(REGION_KEY, region.toString());
        editor.apply();
    }

    /**
     * Builds a new map with a single Authorization entry; a null token becomes the text "Bearer
     * null" through string concatenation.
     */
    public static Map<String, String> authenticationHeader(String accessToken) {
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("Authorization", "Bearer " + accessToken);
        return headersMap;
    }

    /***********************************************************************************************
     * Time
     ***********************************************************************************************/

    public static boolean isDateExpired(Date date) {
        // Compares with the current time cut down to the minute. Example: at 10:42:50, a date of
        // 10:42:10 is not expired because the cut-down now, 10:42:00, is not after it, while
        // 10:41:59 is expired. A null date makes Date.after throw.
        if (TitanUtils.getDateAt(0).after(date)) {
            return true;
        }

        return false;
    }

    /**
     * Uses the absolute difference, so a future date counts like a past one, and integer division
     * drops partial minutes: 119 seconds gives 1.
     */
    public static int getMinutesSince(Date date) {
        Date currentTime = new Date();

        long timeDifference = Math.abs(currentTime.getTime() - date.getTime()) / 1000 / 60;
        return (int) timeDifference;
    }

    /**
     * Same absolute difference in whole seconds; the cast to int holds about 68 years of seconds
     * before it would wrap.
     */
    public static int getSecondsSince(Date date) {
        Date currentTime = new Date();

        long timeDifference = Math.abs(currentTime.getTime() - date.getTime()) / 1000;
        return (int) timeDifference;
    }

    /**
     * Picks the largest unit under its limit: under 60 seconds shows seconds, under 60 minutes
     * shows minutes, under 24 hours shows hours, each rounded to the nearest whole number and
     * followed by the localized suffix when that is non-empty. Example: 90 minutes ago gives 1.5
     * hours, rounded to 2. From 24 hours on it returns formatDate's absolute date with no suffix.
     * The difference is absolute, so a future date reads the same as a past one.
     */
    public static String timeAgo(Date date, Context context)
    {
        Date currentDate = new Date();
        double diff =  (currentDate.getTime() - date.getTime());
        String formatted = "";

        Resources resources = context.getResources();
        String agoText = resources.getString(R.string.time_ago_suffix);

        double seconds = (Math.abs(diff)/1000.0);
        double minutes = seconds / 60.0;
        double hours = minutes / 60.0;

        if (seconds < 60)
        {
            formatted = resources.getString(R.string.time_ago_seconds, Math.round(seconds));
        }
        else if (minutes < 60)
        {
            formatted = resources.getString(R.string.time_ago_minutes, Math.round(minutes));
        }
        else if (hours < 24)
        {
            formatted = resources.getString(R.string.time_ago_hour, Math.round(hours));
        }
        else{
            // but more than a day
            formatted = TitanUtils.formatDate(date, false, false);
            return formatted;
        }

        StringBuilder r = new StringBuilder();
        r.append(formatted);
        if (agoText.length() > 0) {
            r.append(" ").append(agoText);
        }
        formatted = r.toString().trim();

        return formatted;
    }

    /**
     * Same steps as timeAgo with no hours step, so anything an hour or older switches straight to
     * the absolute date. Example: 59.4 minutes shows 59 minutes with the suffix; 61 minutes shows
     * the date.
     */
    public static String timeAgo_StatusResponse(Date date, Context context)
    {
        Date currentDate = new Date();
        double diff =  (currentDate.getTime() - date.getTime());
        String formatted = "";

        Resources resources = context.getResources();
        String agoText = resources.getString(R.string.time_ago_suffix);

        double seconds = (Math.abs(diff)/1000.0);
        double minutes = seconds / 60.0;

        if (seconds < 60)
        {
            formatted = resources.getString(R.string.time_ago_seconds, Math.round(seconds));
        }
        else if (minutes < 60)
        {
            formatted = resources.getString(R.string.time_ago_minutes,Math.round(minutes));
        }
        else{
            // but more than an hour
            formatted = TitanUtils.formatDate(date, false, false);
            return formatted;
        }

        StringBuilder r = new StringBuilder();
        r.append(formatted);
        if (agoText.length() > 0) {
            r.append(" ").append(agoText);
        }
        formatted = r.toString().trim();

        return formatted;
    }

    /**
     * Shows the location disclaimer in a scrollable dialog with a continue button wired to
     * positiveListener; a null context shows nothing, so the listener never fires then.
     */
    public static void showLocationPermissionDisclaimer(Context context, ScrollableDialog.DialogActionListener positiveListener) {
        if (context == null) {
            return;
        }

        ScrollableDialog.newDialog(
                context,
                context.getString(R.string.titan_use_location),
                context.getString(R.string.location_disclaimer),
                context.getString(R.string.continue_text),
                false,
                positiveListener).show();
    }

    /**
     * Returns now minus token hours, with seconds and milliseconds removed by formatting to the
     * minute and parsing back. Example: at 10:42:37.512 with token 3 it returns 07:42:00.000. Both
     * steps use the device's default zone, so the round trip is consistent; if parsing fails the
     * exact current time, without the offset, is returned.
     */
    public static Date getDateFrom(int token)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm");
        String currentDateandTime = sdf.format(new Date());

        try {
            Date date = sdf.parse(currentDateandTime);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.HOUR, (-1)*token);
            return cal.getTime();

        } catch (Exception e) {
            // fail silently
        }

        return new Date(System.currentTimeMillis());
    }

    /**
     * Returns now cut down to the minute plus offset minutes, where a negative offset moves back.
     * Example: at 10:42:37 an offset of 15 gives 10:57:00. If parsing fails the exact current
     * time, without the offset, is returned.
     */
    public static Date getDateAt(int offset)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm");
        String currentDateandTime = sdf.format(new Date());

        try {
            Date date = sdf.parse(currentDateandTime);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.MINUTE, offset);
            return cal.getTime();
        } catch (Exception e) {
            // fail silently
        }

        return new Date(System.currentTimeMillis());
    }

    /**
     * Adds minutes to the given date without truncating it; a null date makes Calendar.setTime
     * throw, which is caught and turned into the current time.
     */
    public static Date getDateAt(Date date, int addMinutes) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.MINUTE, addMinutes);
            return cal.getTime();
        } catch (Exception e) {
            return new Date(System.currentTimeMillis());
        }
    }

    /**
     * Tries second precision, then milliseconds, then the day-name pattern, returning the first
     * that parses. When all three fail it logs and returns the current time instead of throwing,
     * despite declaring ParseException, so a bad stored value looks like now to the caller.
     */
    public static Date extractDate(String date) throws ParseException {

        try {
            return ISO_DATE_FORMAT.parse(date);
        } catch (ParseException e1) {
            try {
                return ISO_WITH_MS_DATE_FORMAT.parse(date);
            } catch (ParseException e2) {
                try {
                    return TO_THE_MINUTE_DATE_FORMAT.parse(date);
                } catch (ParseException e3) {
                    e1.printStackTrace();
                    e2.printStackTrace();
                    e3.printStackTrace();

                    TitanApplication.log("Unable to parse date: " + date);
                }
            }
        }

        return new Date();
    }

    /**
     * Like extractDate but with only the two ISO patterns, and it returns null when neither
     * parses, so a missing or bad value can be told apart from a real time.
     */
    public static Date extractNullableDate(String date) throws ParseException {

        try {
            return ISO_DATE_FORMAT.parse(date);
        } catch (ParseException e1) {
            try {
                return ISO_WITH_MS_DATE_FORMAT.parse(date);
            } catch (ParseException e2) {
                e1.printStackTrace();
                e2.printStackTrace();

                TitanApplication.log("Unable to parse date: " + date);
                return null;
            }
        }
    }

    /**
     * Round-trips through the second-precision pattern, so milliseconds are dropped: 10:42:37.512
     * becomes 10:42:37.000 at the same instant otherwise.
     */
    public static Date reformatDate(Date date) throws ParseException {
        String newDate = ISO_DATE_FORMAT.format(date);
        return ISO_DATE_FORMAT.parse(newDate);
    }

    /**
     * Current time with milliseconds removed the same way, so it compares evenly with dates parsed
     * from the second-precision pattern.
     */
    public static Date getCurrentDate() throws ParseException {
        Date date = new Date(System.currentTimeMillis());
        return ISO_DATE_FORMAT.parse(ISO_DATE_FORMAT.format(date));
    }

    /**
     * Produces the second-precision form with a numeric zone offset, the same pattern extractDate
     * tries first.
     */
    public static String convertToCoreDateFormat(Date date) {
        return ISO_DATE_FORMAT.format(date);
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio, as on Wi-Fi-only tablets; the
     * context must be non-null.
     */
    public static boolean isPhoneAvailable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * CALL_STATE_OFFHOOK means at least one call is dialing, active or on hold; a ringing call
     * alone does not count.
     */
    public static boolean isCallActive(Context context) {
        if (context == null) {
            return false;
        }

        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK);
    }

    /**
     * Counts activities that can VIEW an sms: URI; zero means no installed activity would handle
     * such an intent.
     */
    public static boolean isSmsAvailable(Context context) {
        Uri smsUri = Uri.parse("sms:");
        Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);

        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        boolean isIntentSafe = activities.size() > 0;

        return isIntentSafe;
    }

    /**
     * With useTimeAgo, differences under an hour become truncated minutes; with useHours,
     * differences under a day become truncated hours; this English text is built here, not from
     * resources. Example: 150 minutes with only useHours gives "2 hours ago". Everything else uses
     * the Locale.US display pattern. A future date has a negative difference, which passes both
     * thresholds.
     */
    public static String formatDate(Date date, boolean useTimeAgo, boolean useHours) {
        Date currentDate = new Date();
        double diff = currentDate.getTime() - date.getTime();
        String formattedDate;

        if (diff < ONE_HOUR_MILLIS && useTimeAgo) {
            int mins = (int) (diff / ONE_MINUTE_MILLIS);
            formattedDate = mins + " minutes ago";
        } else if (diff < ONE_DAY_MILLIS && useHours) {
            int hours = (int) (diff / ONE_HOUR_MILLIS);
            formattedDate = hours + " hours ago";
        } else {
            formattedDate = TitanUtils.DISPLAY_DATE_FORMAT.format(date);
        }

        if (formattedDate == null) {
            return "";
        }

        return formattedDate;
    }

    /**
     * Appends the separator after every item, the last included, then trims surrounding
     * whitespace. Example: ["a", "b"] with "\n" gives "a\nb", but with ", " gives "a, b," because
     * only the trailing space is trimmed. An empty list gives "".
     */
    public static String formatList(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder("");
        for (String i : items) {
            sb.append(i);
            sb.append(separator);
        }

        return sb.toString().trim();
    }

    /**
     * Always a 12-hour clock with AM/PM in Locale.US, whatever the device's 24-hour setting.
     */
    public static String formatTime(Date date) {
        return TitanUtils.TIME_FORMAT.format(date);
    }

    /**
     * Builds the localized "sent to" label followed by the role names, with only the label in
     * bold. Null roles and roles with empty names are left out. Names after the first one added
     * are separated by commas.
     */
    public static SpannableString buildSentToRoles(Context context, List<TitanIdentifier> roles) {
        String firstLine = context.getString(R.string.sent_to) + ": ";
        String message = firstLine;

        for (TitanIdentifier role : roles) {
            if (role != null && !StringUtils.isEmpty(role.name)) {
                // The length test tells whether a name has been added yet. Example: roles [A,
                // null, B] give "<label>: A, B", with the bold span covering the label, its colon
                // and the space.
                message += (message.length() == firstLine.length()) ? role.name : ", " + role.name;
            }
        }

        SpannableString content = new SpannableString(message);
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, firstLine.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return content;
    }

    /**
     * Returns the first element, or null for a null or empty list; no signal values are compared
     * here, so which beacon comes back depends entirely on the order the caller supplies.
     */
    public static TitanBeaconDiscovery findStrongestBeacon(List<TitanBeaconDiscovery> beaconList) {
        TitanBeaconDiscovery strongestBeacon = null;

        if (beaconList == null || beaconList.size() == 0) {
            return strongestBeacon;
        }

        strongestBeacon = beaconList.get(0);

        return strongestBeacon;
    }

    /**
     * Same first-element rule for user beacon locations: null or empty gives null, otherwise index
     * 0, so the ordering is up to the caller.
     */
    public static TitanUserBeaconLocation findStrongestUserBeacon(List<TitanUserBeaconLocation> beaconList) {
        TitanUserBeaconLocation strongestBeacon = null;

        if (beaconList == null || beaconList.size() == 0) {
            return strongestBeacon;
        }

        strongestBeacon = beaconList.get(0);

        return strongestBeacon;
    }

    /**
     * Parses a fixed UUID string on every call, returning a new but equal UUID each time, so
     * results must be compared with equals rather than ==.
     */
    public static UUID get_BLE_MAIN_SERVICE_UUID () {
        return UUID.fromString("946D0776-5DE6-45D6-B215-CCDE11A972FF");
    }

    /** The setting "titan.serverUrl" (a system property) points every server URL at one server, such as the stand-in. */
    private static String serverUrlSetting() {
        return System.getProperty("titan.serverUrl");
    }

    /**
     * Reads the stored region and defers to getHubUrlForRegion, so the system-property override
     * applies here too.
     */
    public static String getHubUrl(Context context) {
        TitanRegion region = getRegion(context);
        return getHubUrlForRegion(region);
    }

    /**
     * When the property is set it wins for every region; otherwise each of the four handled
     * regions maps to its own host. Any other region value falls through to the staging host, and
     * a null region throws NullPointerException at the switch.
     */
    public static String getHubUrlForRegion(TitanRegion region) {
        if (serverUrlSetting() != null) return serverUrlSetting() + "/hub";
        switch (region) {
            case UNITED_STATES:
                return "https://hub-na.safety-vendor.example";
            case EUROPE:
                return "https://hub-eu.safety-vendor.example";
            case UK:
                return "https://hub-uk.safety-vendor.example";
            case CANADA:
                return "https://hub-ca.safety-vendor.example";
        }

        return "https://staging-hub-na.safety-vendor.example";
    }

    /**
     * Same order as the hub URL: override, then stored region, then staging fallback; a null
     * context resolves through getRegion to the UNITED_STATES host.
     */
    public static String getChatUrl(Context context) {
        if (serverUrlSetting() != null) return serverUrlSetting() + "/chat";
        switch (getRegion(context)) {
            case UNITED_STATES:
                return "https://chat-na.safety-vendor.example";
            case EUROPE:
                return "https://chat-eu.safety-vendor.example";
            case UK:
                return "https://chat-uk.safety-vendor.example";
            case CANADA:
                return "https://chat-ca.safety-vendor.example";
        }

        return "https://staging-chat-na.safety-vendor.example";
    }

    /**
     * Same override, region and fallback order as the other endpoints, with the tmed path added
     * when overridden.
     */
    public static String getTMedUrl(Context context) {
        if (serverUrlSetting() != null) return serverUrlSetting() + "/tmed";
        switch (getRegion(context)) {
            case UNITED_STATES:
                return "https://tmed-na.safety-vendor.example";
            case EUROPE:
                return "https://tmed-eu.safety-vendor.example";
            case UK:
                return "https://tmed-uk.safety-vendor.example";
            case CANADA:
                return "https://tmed-ca.safety-vendor.example";
        }

        return "https://staging-tmed-na.safety-vendor.example";
    }

    /**
     * Same override, region and fallback order, with the location path added when overridden.
     */
    public static String getLocationUrl(Context context) {
        if (serverUrlSetting() != null) return serverUrlSetting() + "/location";
        switch (getRegion(context)) {
            case UNITED_STATES:
                return "https://location-na.safety-vendor.example";
            case EUROPE:
                return "https://location-eu.safety-vendor.example";
            case UK:
                return "https://location-uk.safety-vendor.example";
            case CANADA:
                return "https://location-ca.safety-vendor.example";
        }

        return "https://staging-location-na.safety-vendor.example";
    }

    /**
     * Same override and region order, with the iot path added when overridden.
     */
    public static String getIOTUrl(Context context) {
        if (serverUrlSetting() != null) return serverUrlSetting() + "/iot";
        switch (getRegion(context)) {
            case UNITED_STATES:
                return "https://iot-na.safety-vendor.example";
            case EUROPE:
                return "https://iot-eu.safety-vendor.example";
            case UK:
                return "https://iot-uk.safety-vendor.example";
            case CANADA:
                return "https://iot-ca.safety-vendor.example";
        }

        return "https://staging-hub-na.safety-vendor.example";
    }

    /**
     * Same override, region and fallback order, with the media path added when overridden.
     */
    public static String getMediaUrl(Context context) {
        if (serverUrlSetting() != null) return serverUrlSetting() + "/media";
        switch (getRegion(context)) {
            case UNITED_STATES:
                return "https://media-na.safety-vendor.example";
            case EUROPE:
                return "https://media-eu.safety-vendor.example";
            case UK:
                return "https://media-uk.safety-vendor.example";
            case CANADA:
                return "https://media-ca.safety-vendor.example";
        }

        return "https://staging-media-na.safety-vendor.example";
    }

    /**
     * A null or blank token returns the portal root; otherwise the token is URL-encoded into the
     * query so characters such as + and & survive. UTF-8 is supported on every Java platform, so
     * the encoding call does not fail for that reason.
     */
    public static String trainingPortalUrl(String authToken) {
        if (StringUtils.isBlank(authToken)) {
            return "https://lms.safety-vendor.example";
        }

        try {
            return "https://lms.safety-vendor.example/auth?token=" + URLEncoder.encode(authToken, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts every call in preferences and decides from the count before this call. The first call
     * never prompts; afterwards a call prompts when the count read is a multiple of ten and the
     * user has no phone numbers. Example: the eleventh call reads 10 and may prompt, the twelfth
     * reads 11 and does not. Calling it only to check still advances the counter.
     */
    public static boolean shouldShowPhoneNumberPrompt(Context context, TitanUser user) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        int count = sharedPref.getInt(PHONE_PROMPT_COUNT_KEY, 0);
        sharedPref.edit().putInt(PHONE_PROMPT_COUNT_KEY, count + 1).apply();

        if (count == 0) {
            return false;
        }

        if (count % 10 == 0 && user.getPhoneNumbers().isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Writes the current time in the millisecond pattern; getLastLoginPermissionsCheck reads it
     * back through extractNullableDate, whose second attempt matches that pattern.
     */
    public static void saveLastLoginPermissionsCheck(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(LAST_LOGIN_PERMISSIONS_CHECK_TOKEN, ISO_WITH_MS_DATE_FORMAT.format(new Date()));
        editor.apply();
    }

    /**
     * Returns null both when nothing was saved and when the stored text fails to parse, so null
     * means no usable check time.
     */
    public static Date getLastLoginPermissionsCheck(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String lastLoginPermissionsCheckString = sharedPref.getString(LAST_LOGIN_PERMISSIONS_CHECK_TOKEN, "");

        if (lastLoginPermissionsCheckString.isEmpty()) { return null; }

        try {
            return TitanUtils.extractNullableDate(lastLoginPermissionsCheckString);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passing null to putString removes the key, so getLastActivityTime then sees its empty
     * default and returns null, which the timeout check treats as not timed out.
     */
    public static void resetLastActivityTime(Context context) {
        if (context == null) {
            return;
        }

        Log.d(TAG, "resetLastActivityTime");
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(LAST_ACTIVITY_TOKEN, null);
        editor.apply();
    }

    /**
     * Stores the current time at second precision; each call moves the reference point the session
     * timeout measures from.
     */
    public static void saveLastActivityTime(Context context) {
        if (context == null) {
            return;
        }

        Log.d(TAG, "saveLastActivityTime");
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(LAST_ACTIVITY_TOKEN, ISO_DATE_FORMAT.format(new Date()).toString());
        editor.apply();
    }

    /**
     * Parses with extractDate, which returns the current time for unreadable text, so a corrupt
     * value reads as activity just now rather than null.
     */
    public static Date getLastActivityTime(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String lastActivityTimeString = sharedPref.getString(LAST_ACTIVITY_TOKEN, "");
        Log.d(TAG, "getLastActivityTime: " + lastActivityTimeString);

        if (lastActivityTimeString.isEmpty()) { return null; }

        try {
            return TitanUtils.extractDate(lastActivityTimeString);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Read flags are keyed by the zone's org unit id, an underscore and the notification id;
     * getReadZoneDensityNotification and markUnreadZoneDensityNotification build the same key. The
     * notification's zone must be non-null.
     */
    public static void setReadZoneDensityNotification(Context context, TitanZoneDensityNotification notification) {
        if (notification == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(notification.getZone().getOrgUnitId() + "_" + notification.id, true);
        editor.apply();
    }

    /**
     * Stores "recording" or "not recording" under org unit id plus request id;
     * getLocalTmedRecordingSetting returns that text and clearLocalTmedRecordingSetting removes
     * it. These per-item keys share one namespace with the zone and status keys in the same file,
     * so their ids must not collide across those kinds.
     */
    public static void saveLocalTmedRecordingSetting(Context context, TitanMedicalRequest notification, boolean isRecording) {
        if (notification == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String isRecordingString = isRecording ? "recording" : "not recording";

        editor.putString(notification.getOrgUnit().id + "_" + notification.getId(), isRecordingString);
        editor.apply();
    }

    /**
     * Keeps the chosen response as response.getValue() under org unit id and request id;
     * getLocalStatusResponse rebuilds a TitanPopulationStatus from that text and the same request.
     */
    public static void saveLocalStatusResponse(Context context, TitanPopulationStatusRequest statusNotif, TitanPopulationStatus response) {
        if (statusNotif == null || response == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(statusNotif.orgUnit.id + "_" + statusNotif.id, response.getValue());
        editor.apply();
    }

    /**
     * An unset key gives the empty default and so null; any exception from the constructor also
     * yields null.
     */
    public static TitanPopulationStatus getLocalStatusResponse(Context context, TitanPopulationStatusRequest statusNotif) {
        if (statusNotif == null) {
            return null;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String response = sharedPref.getString(statusNotif.orgUnit.id + "_" + statusNotif.id, "");

        if (response.isEmpty()) { return null; }

        try {
            return new TitanPopulationStatus(response, statusNotif);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes exactly the key saveLocalStatusResponse wrote; removing an absent key changes
     * nothing.
     */
    public static void clearLocalStatusResponse(Context context, TitanPopulationStatusRequest statusNotif) {
        if (statusNotif == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(statusNotif.orgUnit.id + "_" + statusNotif.id);
        editor.apply();
    }

    /**
     * Removes exactly the key saveLocalTmedRecordingSetting wrote, after which the getter returns
     * null.
     */
    public static void clearLocalTmedRecordingSetting(Context context, TitanMedicalRequest notification) {
        if (notification == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(notification.getOrgUnit().id + "_" + notification.getId());
        editor.apply();
    }

    /**
     * Assembles plain text in three parts: the message block (label, audio and bridge lines when
     * flagged, then at most the first 75 characters of the text), the list of delivery methods,
     * and one block per org unit naming its role, zone and individual recipients. The caller's
     * notificationMethods set is modified by adding PUSH. Org units come from the union of the
     * three maps' keys, so a unit present in any one map gets a block.
     */
    public static String buildBroadcastConfirmationMessage(Context context, String message, boolean hasAudio, boolean hasBridge, Map<TitanOrgUnit, Set<TitanRole>> roleRecipients,
                                                           Map<TitanOrgUnit, Set<TitanZone>> zoneRecipients, Map<TitanOrgUnit, Set<PeopleUser>> peopleRecipients, Set<TitanBroadcastNotificationMethod> notificationMethods) {
        StringBuilder messageDetails = new StringBuilder();

        messageDetails.append(context.getString(R.string.message_colon));
        messageDetails.append("\n");

        if (hasAudio) {
            messageDetails.append(context.getString(R.string.audio_message));
            messageDetails.append("\n");
        }

        if (hasBridge) {
            messageDetails.append(context.getString(R.string.conference_bridge_message));
            messageDetails.append("\n");
        }

        if (StringUtils.isNotEmpty(message)) {
            // Example: a 100-character message keeps only characters 0 to 74.
            messageDetails.append(message.length() > 75 ? message.substring(0, 75) : message);
        }

        String broadcastConfirmation = ("" + messageDetails).trim();

        // Push is always listed among the notification methods.
        notificationMethods.add(TitanBroadcastNotificationMethod.PUSH);

        // Each method is followed by ", ", and the substring below drops the final two characters
        // to remove the last one. Text messages use their proper-case string instead of the
        // method's own display id.
        StringBuilder notificationMethodMessages = new StringBuilder(context.getString(R.string.send_via));
        for (TitanBroadcastNotificationMethod method : notificationMethods) {
            if (method == TitanBroadcastNotificationMethod.TEXT_MESSAGE) {
                notificationMethodMessages.append(context.getString(R.string.text_message_proper_case));
            } else {
                notificationMethodMessages.append(context.getString(method.displayStringId()));
            }

            notificationMethodMessages.append(", ");
        }

        broadcastConfirmation = broadcastConfirmation + System.lineSeparator() + System.lineSeparator() + notificationMethodMessages.toString();

        // The length guard keeps the substring end from going below zero on a very short result.
        if (broadcastConfirmation.length() > 3) {
            broadcastConfirmation = broadcastConfirmation.substring(0, broadcastConfirmation.length() - 2).trim();
        }

        broadcastConfirmation = broadcastConfirmation + "\n\n";

        Set<TitanOrgUnit> orgUnits = new HashSet<>();
        orgUnits.addAll(roleRecipients.keySet());
        orgUnits.addAll(zoneRecipients.keySet());
        orgUnits.addAll(peopleRecipients.keySet());

        // Order follows HashSet iteration, not insertion or name order, so the org unit blocks may
        // appear in any order.
        for (TitanOrgUnit orgUnit : orgUnits) {
            broadcastConfirmation = broadcastConfirmation + orgUnit.name;
            int counter = 0;

            StringBuilder rolesMessage = new StringBuilder();
            String rolesString = "";
            Set<TitanRole> roleSet = roleRecipients.get(orgUnit);

            if (roleSet != null) {
                counter = 0;

                // The counter adds a comma after every role but the last. Example: a set of Staff
                // and Nurse gives "Staff, Nurse" in set iteration order; zones and people below
                // follow the same rule.
                for (TitanRole role : roleSet) {
                    rolesString = rolesString + role.name;

                    if (counter < roleSet.size() - 1) {
                        rolesString = rolesString + ", ";
                    }

                    counter++;
                }
            }

            if (StringUtils.isNotEmpty(rolesString)) {
                rolesMessage.append(context.getString(R.string.send_to_roles) + "\n");
                rolesMessage.append(rolesString);
            }

            StringBuilder zonesMessage = new StringBuilder();
            String zonesString = "";
            Set<TitanZone> zoneSet = zoneRecipients.get(orgUnit);

            if (zoneSet != null) {
                counter = 0;

                for (TitanZone zone : zoneSet) {
                    zonesString = zonesString + zone.getName();

                    if (counter < zoneSet.size() - 1) {
                        zonesString = zonesString + ", ";
                    }

                    counter++;
                }
            }

            if (StringUtils.isNotEmpty(zonesString)) {
                zonesMessage.append(context.getString(R.string.send_to_locations) + "\n");
                zonesMessage.append(zonesString);
            }

            StringBuilder peopleMessage = new StringBuilder();
            String peopleString = "";
            Set<PeopleUser> peopleSet = peopleRecipients.get(orgUnit);

            if (peopleSet != null) {
                counter = 0;

                for (PeopleUser person : peopleSet) {
                    peopleString = peopleString + person.getName();

                    if (counter < peopleSet.size() - 1) {
                        peopleString = peopleString + ", ";
                    }

                    counter++;
                }
            }

            if (StringUtils.isNotEmpty(peopleString)) {
                peopleMessage.append(context.getString(R.string.send_to_individual) + "\n");
                peopleMessage.append(peopleString);
            }

            // only add the sections that have content.
            if (rolesMessage.length() != 0) {
                broadcastConfirmation = broadcastConfirmation + "\n" + rolesMessage;
            }

            if (zonesMessage.length() != 0) {
                broadcastConfirmation = broadcastConfirmation + "\n" + zonesMessage;
            }

            if (peopleMessage.length() != 0) {
                broadcastConfirmation = broadcastConfirmation + "\n" + peopleMessage;
            }

            // Whenever there is more than one org unit, every block, the last included, ends with
            // a blank line; with a single org unit nothing is added.
            if (orgUnits.size() - 1 > 0) {
                broadcastConfirmation = broadcastConfirmation + "\n\n";
            }
        }

        return broadcastConfirmation;
    }

    /**
     * Builds a roles line and a zones line, each a label followed by names and ", ". Trimming
     * leaves a trailing comma, which the substring then cuts. Example: roles A and B give
     * "<label>: A, B, ", trimmed to "<label>: A, B," and cut to "<label>: A, B".
     */
    public static String getBroadcastDetailsString(Context context, TitanBroadcastMessage broadcast) {
        StringBuilder rolesUpdate = new StringBuilder();
        if (broadcast.getRecipientRoles().size() > 0) {
            rolesUpdate.append(context.getString(R.string.sent_to_roles) + ": ");
            for (TitanRole role : broadcast.getRecipientRoles()) {
                rolesUpdate.append(role.name);
                rolesUpdate.append(", ");
            }
        }

        StringBuilder zonesUpdate = new StringBuilder();
        if (broadcast.getRecipientZones().size() > 0) {
            zonesUpdate.append(context.getString(R.string.sent_to_zones) + ": ");
            for (TitanZone zone : broadcast.getRecipientZones()) {
                zonesUpdate.append(zone.getName());
                zonesUpdate.append(", ");
            }
        }

        // The individual-count line is only included when the broadcast had at least one counted
        // recipient.
        String numSentUpdate = broadcast.getRecipientCount() > 0 ? context.getString(R.string.sent_to_individual, broadcast.getRecipientCount()) : "";
        String rolesFinal = rolesUpdate.toString().trim();
        if (rolesFinal.length() > 2) {
            rolesFinal = rolesFinal.substring(0, rolesFinal.length() - 1).trim();
        }

        String zonesFinal = zonesUpdate.toString().trim();
        if (zonesFinal.length() > 2) {
            zonesFinal = zonesFinal.substring(0, zonesFinal.length() - 1).trim();
        }

        String broadcastDetails = rolesFinal + "\n\n" + zonesFinal;
        broadcastDetails = broadcastDetails.trim();
        // When either list is empty, the gap between them is trimmed away, so a blank line is
        // added back before the count. Example: no roles and zone Z give "<zones label>: Z", a
        // blank line, then the count; the next trim removes the gap if the count is empty too.
        if (rolesFinal.isEmpty() || zonesFinal.isEmpty()) {
            broadcastDetails = broadcastDetails + "\n\n";
        }

        broadcastDetails = broadcastDetails + numSentUpdate;
        broadcastDetails = broadcastDetails.trim();

        if (broadcast.getNotificationMethods() != null && broadcast.getNotificationMethods().size() > 0) {
            // This label is a literal English string, unlike the resource-based labels above; the
            // trailing ", " is removed the same way as in the confirmation message.
            StringBuilder notificationMethodUpdate = new StringBuilder("Sent via: ");
            for (TitanBroadcastNotificationMethod method : broadcast.getNotificationMethods()) {
                if (method == TitanBroadcastNotificationMethod.TEXT_MESSAGE) {
                    notificationMethodUpdate.append(context.getString(R.string.text_message_proper_case));
                } else {
                    notificationMethodUpdate.append(context.getString(method.displayStringId()));
                }

                notificationMethodUpdate.append(", ");
            }

            broadcastDetails = broadcastDetails + System.lineSeparator() + System.lineSeparator() + notificationMethodUpdate.toString();

            if (broadcastDetails.length() > 3) {
                broadcastDetails = broadcastDetails.substring(0, broadcastDetails.length() - 2).trim();
            }
        }

        return broadcastDetails;
    }

    /**
     * False for null or never-marked notifications; true after setReadZoneDensityNotification
     * until markUnreadZoneDensityNotification removes the key.
     */
    public static boolean getReadZoneDensityNotification(Context context, TitanZoneDensityNotification notification) {
        if (notification == null) {
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(notification.getZone().getOrgUnitId() + "_" + notification.id, false);
    }

    public static void markUnreadZoneDensityNotification(Context context, TitanZoneDensityNotification notification) {
        if (notification == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(notification.getZone().getOrgUnitId() + "_" + notification.id);
        editor.apply();
    }

    /**
     * Returns "recording", "not recording", or null when nothing was saved for this request.
     */
    public static String getLocalTmedRecordingSetting(Context context, TitanMedicalRequest notification) {
        if (notification == null) {
            return null;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String isRecordingString = sharedPref.getString(notification.getOrgUnit().id + "_" + notification.getId(), "");

        if (isRecordingString.isEmpty()) { return null; }

        return isRecordingString;
    }

    /**
     * Applies the night map style only when the configuration is in night mode; in day mode the
     * map's current style is left as it is. The map must be non-null.
     */
    public static void setMapDarkMode(Context context, GoogleMap map) {
        if (context == null) {
            return;
        }

        boolean isInDarkMode = isNightModeEnabled(context);

        if (isInDarkMode) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.mapstyle_night));
        }
    }

    /**
     * Stores the caller's form text as given; getBroadcastFormData returns it or null, and saving
     * null removes the key.
     */
    public static void saveBroadcastFormData(Context context, String broadcastData) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(BROADCAST_TOKEN, broadcastData);
        editor.apply();
    }

    public static String getBroadcastFormData(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(BROADCAST_TOKEN, null);
    }

    /**
     * Stores the current token without marking it sent; sentFirebaseToken both marks and stores.
     */
    public static void saveFirebaseToken(Context context, String token) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(FIREBASE_TOKEN, token);
        editor.apply();
    }

    /**
     * The token text itself is used as a boolean key, so each distinct token has its own sent
     * flag, and a token never marked reads false.
     */
    public static boolean hasSentFirebaseToken(Context context, String token) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(token, false);
    }

    /**
     * Writes the sent flag and the current token in one apply, so both become visible together.
     */
    public static void sentFirebaseToken(Context context, String token) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(token, true);
        editor.putString(FIREBASE_TOKEN, token);
        editor.apply();
    }

    public static String getFireBaseToken(Context context) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(FIREBASE_TOKEN, null);
    }

    /**
     * Looks up the MIME type for a file extension, falling back to application/octet-stream.
     */
    public static String mimeTypeForFileExtension(String extension) {
        String mimetypesFileTypeMapString = "{\n" +
                "        \"html\": \"text/html\",\n" +
                "        \"htm\": \"text/html\",\n" +
                "        \"shtml\": \"text/html\",\n" +
                "        \"css\": \"text/css\",\n" +
                "        \"xml\": \"text/xml\",\n" +
                "        \"gif\": \"image/gif\",\n" +
                "        \"jpeg\": \"image/jpeg\",\n" +
                "        \"jpg\": \"image/jpeg\",\n" +
                "        \"js\": \"application/javascript\",\n" +
                "        \"atom\": \"application/atom+xml\",\n" +
                "        \"rss\": \"application/rss+xml\",\n" +
                "        \"mml\": \"text/mathml\",\n" +
                "        \"txt\": \"text/plain\",\n" +
                "        \"jad\": \"text/vnd.sun.j2me.app-descriptor\",\n" +
                "        \"wml\": \"text/vnd.wap.wml\",\n" +
                "        \"htc\": \"text/x-component\",\n" +
                "        \"png\": \"image/png\",\n" +
                "        \"tif\": \"image/tiff\",\n" +
                "        \"tiff\": \"image/tiff\",\n" +
                "        \"wbmp\": \"image/vnd.wap.wbmp\",\n" +
                "        \"ico\": \"image/x-icon\",\n" +
                "        \"jng\": \"image/x-jng\",\n" +
                "        \"bmp\": \"image/x-ms-bmp\",\n" +
                "        \"svg\": \"image/svg+xml\",\n" +
                "        \"svgz\": \"image/svg+xml\",\n" +
                "        \"webp\": \"image/webp\",\n" +
                "        \"woff\": \"application/font-woff\",\n" +
                "        \"jar\": \"application/java-archive\",\n" +
                "        \"war\": \"application/java-archive\",\n" +
                "        \"ear\": \"application/java-archive\",\n" +
                "        \"json\": \"application/json\",\n" +
                "        \"hqx\": \"application/mac-binhex40\",\n" +
                "        \"doc\": \"application/msword\",\n" +
                "        \"pdf\": \"application/pdf\",\n" +
                "        \"ps\": \"application/postscript\",\n" +
                "        \"eps\": \"application/postscript\",\n" +
                "        \"ai\": \"application/postscript\",\n" +
                "        \"rtf\": \"application/rtf\",\n" +
                "        \"m3u8\": \"application/vnd.apple.mpegurl\",\n" +
                "        \"xls\": \"application/vnd.ms-excel\",\n" +
                "        \"eot\": \"application/vnd.ms-fontobject\",\n" +
                "        \"ppt\": \"application/vnd.ms-powerpoint\",\n" +
                "        \"wmlc\": \"application/vnd.wap.wmlc\",\n" +
                "        \"kml\": \"application/vnd.google-earth.kml+xml\",\n" +
                "        \"kmz\": \"application/vnd.google-earth.kmz\",\n" +
                "        \"7z\": \"application/x-7z-compressed\",\n" +
                "        \"cco\": \"application/x-cocoa\",\n" +
                "        \"jardiff\": \"application/x-java-archive-diff\",\n" +
                "        \"jnlp\": \"application/x-java-jnlp-file\",\n" +
                "        \"run\": \"application/x-makeself\",\n" +
                "        \"pl\": \"application/x-perl\",\n" +
                "        \"pm\": \"application/x-perl\",\n" +
                "        \"prc\": \"application/x-pilot\",\n" +
                "        \"pdb\": \"application/x-pilot\",\n" +
                "        \"rar\": \"application/x-rar-compressed\",\n" +
                "        \"rpm\": \"application/x-redhat-package-manager\",\n" +
                "        \"sea\": \"application/x-sea\",\n" +
                "        \"swf\": \"application/x-shockwave-flash\",\n" +
                "        \"sit\": \"application/x-stuffit\",\n" +
                "        \"tcl\": \"application/x-tcl\",\n" +
                "        \"tk\": \"application/x-tcl\",\n" +
                "        \"der\": \"application/x-x509-ca-cert\",\n" +
                "        \"pem\": \"application/x-x509-ca-cert\",\n" +
                "        \"crt\": \"application/x-x509-ca-cert\",\n" +
                "        \"xpi\": \"application/x-xpinstall\",\n" +
                "        \"xhtml\": \"application/xhtml+xml\",\n" +
                "        \"xspf\": \"application/xspf+xml\",\n" +
                "        \"zip\": \"application/zip\",\n" +
                "        \"bin\": \"application/octet-stream\",\n" +
                "        \"exe\": \"application/octet-stream\",\n" +
                "        \"dll\": \"application/octet-stream\",\n" +
                "        \"deb\": \"application/octet-stream\",\n" +
                "        \"dmg\": \"application/octet-stream\",\n" +
                "        \"iso\": \"application/octet-stream\",\n" +
                "        \"img\": \"application/octet-stream\",\n" +
                "        \"msi\": \"application/octet-stream\",\n" +
                "        \"msp\": \"application/octet-stream\",\n" +
                "        \"msm\": \"application/octet-stream\",\n" +
                "        \"docx\": \"application/vnd.openxmlformats-officedocument.wordprocessingml.document\",\n" +
                "        \"xlsx\": \"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet\",\n" +
                "        \"pptx\": \"application/vnd.openxmlformats-officedocument.presentationml.presentation\",\n" +
                "        \"mid\": \"audio/midi\",\n" +
                "        \"midi\": \"audio/midi\",\n" +
                "        \"kar\": \"audio/midi\",\n" +
                "        \"mp3\": \"audio/mpeg\",\n" +
                "        \"ogg\": \"audio/ogg\",\n" +
                "        \"m4a\": \"audio/x-m4a\",\n" +
                "        \"ra\": \"audio/x-realaudio\",\n" +
                "        \"3gpp\": \"video/3gpp\",\n" +
                "        \"3gp\": \"video/3gpp\",\n" +
                "        \"ts\": \"video/mp2t\",\n" +
                "        \"mp4\": \"video/mp4\",\n" +
                "        \"mpeg\": \"video/mpeg\",\n" +
                "        \"mpg\": \"video/mpeg\",\n" +
                "        \"mov\": \"video/quicktime\",\n" +
                "        \"webm\": \"video/webm\",\n" +
                "        \"flv\": \"video/x-flv\",\n" +
                "        \"m4v\": \"video/x-m4v\",\n" +
                "        \"mng\": \"video/x-mng\",\n" +
                "        \"asx\": \"video/x-ms-asf\",\n" +
                "        \"asf\": \"video/x-ms-asf\",\n" +
                "        \"wmv\": \"video/x-ms-wmv\",\n" +
                "        \"avi\": \"video/x-msvideo\"" +
                "}";

        // The map is rebuilt from the string on every call. Lookup is by exact key: keys are
        // lowercase with no leading dot, so "PDF" or ".pdf" get the default, as does any extension
        // not listed.
        try {
            JSONObject json = new JSONObject(mimetypesFileTypeMapString);
            return json.optString(extension, DEFAULT_MIME_TYPE);
        } catch (JSONException e) {
        }
        return DEFAULT_MIME_TYPE;
    }

    /**
     * Uses the network country's number when the table has one; a country not in the table, or a
     * device reporting no network country, falls through to "911".
     */
    public static String emergencyPhoneNumber(Context context) {

        String phoneNum = getLocalEmergencyNumber(context);

        if (phoneNum != null) {
            return phoneNum;
        }

        return "911";
    }

    /**
     * Looks up the lowercased network country code from the telephony service in a table built on
     * every call. An empty code or an unlisted country returns null, which emergencyPhoneNumber
     * replaces with its fallback; any exception, such as a missing telephony service, returns the
     * fallback directly.
     */
    private static String getLocalEmergencyNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryIso = tm.getNetworkCountryIso().toLowerCase();

            Map<String, String> countryNumbers = new HashMap<String, String>() {
                {
                    put("kr", "112"); //Korea, Republic of
                    put("cf", "117"); //Central African Republic
                    put("td", "17"); //Chad
                    put("cg", "117"); //Congo
                    put("no", "112"); //Norway
                    put("ch", "112"); //Switzerland
                    put("np", "100"); //Nepal
                    put("ci", "110"); //Cote D'Ivoire (Ivory Coast)
                    put("tg", "117"); //Togo
                    put("th", "191"); //Thailand
                    put("ck", "999"); //Cook Islands
                    put("nr", "110"); //Nauru
                    put("kw", "112"); //Kuwait
                    put("cl", "133"); //Chile
                    put("ky", "911"); //Cayman Islands
                    put("cm", "112"); //Cameroon
                    put("tj", "112"); //Tajikistan
                    put("kz", "112"); //Kazakhstan
                    put("cn", "110"); //China
                    put("fi", "112"); //Finland
                    put("za", "10111"); //South Africa
                    put("id", "110"); //Indonesia
                    put("tl", "112"); //Timor-Leste
                    put("co", "123"); //Columbia
                    put("fj", "000"); //Fiji Islands
                    put("ie", "112"); //Ireland
                    put("tm", "112"); //Turkmenistan
                    put("la", "191"); //Laos
                    put("fk", "112"); //Falkland Islands
                    put("tn", "197"); //Tunisia
                    put("lb", "999"); //Lebanon
                    put("to", "911"); //Tonga
                    put("lc", "911"); //Saint Lucia
                    put("cr", "911"); //Costa Rica
                    put("fm", "911"); //Micronesia
                    put("nz", "111"); //New Zealand
                    put("fo", "112"); //Faroe Islands
                    put("tr", "112"); //Turkey
                    put("cu", "106"); //Cuba
                    put("il", "100"); //Israel
                    put("cv", "132"); //Cape Verde
                    put("tt", "999"); //Trinidad and Tobago
                    put("im", "112"); //Isle of Man
                    put("cw", "911"); //Curacao
                    put("fr", "112"); //France
                    put("in", "100"); //India
                    put("li", "112"); //Liechtenstein
                    put("cx", "000"); //Christmas Island
                    put("tv", "911"); //Tuvalu
                    put("cy", "112"); //Cyprus
                    put("io", "112"); //British Indian Ocean Territory
                    put("zm", "999"); //Zambia
                    put("lk", "119"); //Sri Lanka
                    put("ad", "112"); //Andorra
                    put("tw", "110"); //Taiwan Province of China
                    put("cz", "112"); //Czech Republic
                    put("ws", "911"); //Sameo
                    put("iq", "112"); //Iraq
                    put("ae", "112"); //United Arab Emirates
                    put("ir", "110"); //Iran
                    put("af", "119"); //Afghanistan
                    put("tz", "112"); //Tanzania
                    put("is", "112"); //Iceland
                    put("ag", "911"); //Antigua and Barbuda
                    put("it", "112"); //Italy
                    put("re", "112"); //Reunion Island
                    put("ua", "112"); //Ukraine
                    put("ai", "911"); //Anguilla
                    put("de", "112"); //Germany
                    put("lr", "911"); //Liberia
                    put("ga", "1730"); //Gabon
                    put("om", "999"); //Oman
                    put("ls", "123"); //Lesotho
                    put("al", "112"); //Albania
                    put("gb", "112"); //United Kingdom
                    put("lt", "112"); //Lithuania
                    put("am", "112"); //Armenia
                    put("zw", "999"); //Zimbabwe
                    put("lu", "112"); //Luxemburg
                    put("gd", "911"); //Grenada
                    put("ug", "112"); //Uganda
                    put("ao", "69"); //Angola
                    put("dj", "17"); //Djibouti
                    put("lv", "112"); //Latvia
                    put("ge", "112"); //Georgia
                    put("dk", "112"); //Denmark
                    put("gf", "112"); //French Guiana
                    put("aq", "911"); //Antarctica
                    put("gg", "112"); //Guernsey
                    put("ro", "112"); //Romania
                    put("ar", "911"); //Argentina
                    put("dm", "999"); //Dominica
                    put("gh", "999"); //Ghana
                    put("ly", "1515"); //Libya
                    put("gi", "112"); //Gibraltar
                    put("as", "911"); //American Samoa
                    put("je", "112"); //Jersey (Channel Islands)
                    put("at", "112"); //Austria
                    put("do", "911"); //Dominican Republic
                    put("au", "000"); //Australia
                    put("ma", "19"); //Morocco
                    put("rs", "192"); //Serbia
                    put("gl", "112"); //Greenland
                    put("mc", "112"); //Monaco
                    put("aw", "911"); //Aruba
                    put("gm", "117"); //Gambia
                    put("ru", "112"); //Russian Federation
                    put("ax", "112"); //Aland Islands
                    put("md", "902"); //Moldova
                    put("gn", "112"); //Guinea
                    put("me", "112"); //Montenegro
                    put("rw", "112"); //Rwanda
                    put("pa", "911"); //Panama
                    put("gp", "112"); //Guadeloupe
                    put("az", "112"); //Azerbaijan
                    put("us", "911"); //United States of America
                    put("gq", "114"); //Equatorial Guinea
                    put("mg", "117"); //Madagascar
                    put("gr", "112"); //Greece
                    put("ba", "112"); //Bosnia and Herzegovina
                    put("jm", "119"); //Jamaica
                    put("mh", "911"); //Marshall Islands
                    put("gs", "999"); //South Georgia and the South Sandwich Islands
                    put("bb", "911"); //Barbados
                    put("gt", "110"); //Guatemala
                    put("jo", "911"); //Jordan
                    put("pe", "911"); //Peru
                    put("gu", "911"); //Guam
                    put("bd", "999"); //Bangladesh
                    put("jp", "110"); //Japan
                    put("mk", "112"); //North Macedonia
                    put("dz", "18"); //Algeria
                    put("ml", "17"); //Mali
                    put("be", "112"); //Belgium
                    put("pg", "112"); //Papua New Guinea
                    put("sb", "911"); //Solomon Islands
                    put("uy", "911"); //Uruguay
                    put("gw", "112"); //Guinea-Bissau
                    put("bf", "17"); //Burkina Faso
                    put("ph", "911"); //Philippines
                    put("pf", "112"); //Fench Polynesia
                    put("uz", "112"); //Uzbekistan
                    put("sd", "999"); //Sudan
                    put("bg", "112"); //Bulgaria
                    put("mn", "105"); //Mongolia
                    put("sa", "911"); //Saudia Arabia
                    put("sc", "112"); //Seychelles
                    put("se", "112"); //Sweden
                    put("bh", "999"); //Bahrain
                    put("gy", "999"); //Guyana
                    put("mo", "999"); //Macao
                    put("ec", "911"); //Ecuador
                    put("mp", "112"); //Northern Mariana Islands
                    put("bi", "117"); //Burundi
                    put("pk", "15"); //Pakistan
                    put("va", "112"); //Vatican
                    put("sg", "999"); //Singapore
                    put("bj", "117"); //Benin
                    put("ee", "112"); //Estonia
                    put("pl", "997"); //Poland
                    put("mq", "112"); //Martinique
                    put("vc", "911"); //Saint Vincent and the Grenadines
                    put("pm", "112"); //Saint Pierre and Miquelon
                    put("sh", "999"); //Saint Helena
                    put("mr", "117"); //Mauritania
                    put("si", "112"); //Slovenia
                    put("eg", "122"); //Egypt
                    put("ms", "911"); //Montserrat
                    put("ve", "911"); //Venezuela (Bolivarian Republic of)
                    put("bm", "911"); //Bermuda
                    put("mt", "112"); //Malta
                    put("eh", "150"); //Western Sahara
                    put("mu", "112"); //Mauritius
                    put("bn", "993"); //Brunei
                    put("sk", "112"); //Slovakia
                    put("sl", "019"); //Sierra Leone
                    put("bo", "911"); //Bolivia (Plurinational State of)
                    put("vg", "911"); //Virgin Islands (British)
                    put("mv", "119"); //Maldives
                    put("pr", "911"); //Puerto Rico
                    put("mw", "997"); //Malawi
                    put("sm", "112"); //San Marino
                    put("ps", "100"); //Palestine, State of
                    put("bq", "911"); //Bonaire, Saint Eustatius and Saba
                    put("vi", "911"); //Virgin Islands ( U.S. )
                    put("mx", "066"); //Mexico
                    put("sn", "17"); //Senegal
                    put("pt", "112"); //Portugal
                    put("br", "190"); //Brazil
                    put("my", "999"); //Malasia
                    put("so", "888"); //Somalia
                    put("ye", "194"); //Yemen
                    put("mz", "119"); //Mozambique
                    put("bs", "911"); //The Bahamas
                    put("ke", "112"); //Kenya
                    put("bt", "113"); //Bhutan
                    put("sr", "115"); //Suriname
                    put("hk", "999"); //Hong Kong
                    put("na", "10111"); //Namibia
                    put("pw", "911"); //Palau
                    put("ss", "999"); //South Sudan
                    put("kg", "102"); //Kyrgyzstan
                    put("vn", "113"); //Vietnam
                    put("st", "112"); //Sao Tome and Principe
                    put("kh", "117"); //Kampuchea (Cambodia)
                    put("nc", "112"); //New Caledonia
                    put("er", "113"); //Eritrea
                    put("bw", "911"); //Botswana
                    put("py", "911"); //Paraguay
                    put("ki", "999"); //Kiribati
                    put("hn", "112"); //Honduras
                    put("es", "112"); //Spain
                    put("sv", "911"); //El Salvador
                    put("by", "102"); //Belarus
                    put("et", "911"); //Ethiopia
                    put("ne", "17"); //Niger
                    put("bz", "911"); //Belize
                    put("qa", "999"); //Qatar
                    put("ng", "112"); //Nigeria
                    put("sy", "112"); //Syria
                    put("hr", "112"); //Croatia
                    put("ca", "911"); //Canada
                    put("km", "17"); //Comoros
                    put("vu", "112"); //Vanuatu
                    put("kn", "911"); //Saint Kitts-Nevis
                    put("ni", "118"); //Nicaragua
                    put("sz", "999"); //Swaziland
                    put("ht", "114"); //Haiti
                    put("cc", "000"); //Cocos Islands
                    put("kp", "119"); //Korea (Democratic People's Republic of)
                    put("cd", "112"); //Democratic Republic of the Congo
                    put("hu", "112"); //Hungary
                    put("nl", "112"); //Netherlands
                    put("yt", "112"); //Mayotte
                }
            };

            return countryNumbers.get(countryIso);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "911";
    }

    /**
     * Clears the static latch and removes the stored last-activity time, so the next timeout check
     * has no reference time and reports not timed out until saveLastActivityTime runs again.
     */
    public static void resetSessionTimeout(Context context) {
        hasUsersSessionTimedout = false;
        resetLastActivityTime(context);
    }

    /**
     * Will determine if the user needs to reauthenticate.
     *
     * @param user Up to date person.
     * @param context context context
     * @return If the person needs to reauthenticate.
     */
    public static boolean hasUsersSessionTimedout(TitanUser user, Context context) {
        try {
            if (hasUsersSessionTimedout) {
                return true;
            }

            // The shortest interval among roles with timeouts enabled wins, and roles with a null
            // interval are ignored. It is compared with seconds since last activity, so intervals
            // are in seconds. Example: intervals 900 and 300 give 300; activity 360 seconds ago
            // exceeds it, so the session has timed out. No interval or no saved activity gives
            // false. This overload reads the latch but never sets it, and any exception, a null
            // user included, gives false.
            Integer lowestTimeoutSetting = null;
            for (TitanMembership membership : user.membershipsWithSessionTimeoutEnabled()) {
                TitanRole role = membership.role;

                if (role.sessionTimeoutInterval != null && (lowestTimeoutSetting == null || role.sessionTimeoutInterval < lowestTimeoutSetting)) {
                    lowestTimeoutSetting = role.sessionTimeoutInterval;
                }
            }

            if (lowestTimeoutSetting != null) {
                Date lastActivityTime = getLastActivityTime(context);

                if (lastActivityTime == null) {
                    return false;
                }

                int secondsSince = TitanUtils.getSecondsSince(lastActivityTime);

                if (secondsSince > lowestTimeoutSetting) {
                    TitanApplication.log("User has opened app, but the session has timed out. Last activity(" + lastActivityTime + "), lowestTimeoutSetting(" + lowestTimeoutSetting + ").");
                    return true;
                }
            }
        } catch (Exception ignored) { }

        return false;
    }

    /**
     * Checks if the client side timeout has passed and the user has no active alerts or medical requests.
     *
     * @param user Up to date person.
     * @param dataStore The entire data store of the app.
     * @return If the person needs to reauthenticate.
     */
    public static boolean hasUsersSessionTimedout(TitanUser user, TitanDataStore dataStore, Context context) {
        // Wraps the two-argument check: a session past its timeout still stays open while the data
        // store shows any active alert or medical request. Only when it has timed out with none
        // active is the static latch set, so later calls return true at once until
        // resetSessionTimeout. A null data store counts as nothing active.
        try {
            if (hasUsersSessionTimedout) {
                return true;
            }

            boolean shouldBeLoggedOutOfApp = hasUsersSessionTimedout(user, context);

            boolean hasLiveModuleActivities = false;
            if (dataStore != null) {
                if (dataStore.getAlertCoordinator().currentlyActiveAlerts().size() > 0
                        || dataStore.getMedicalRequestCoordinator().currentlyActiveMedicalRequests().size() > 0) {
                    hasLiveModuleActivities = true;
                }
            }

            if (shouldBeLoggedOutOfApp && !hasLiveModuleActivities) {
                TitanApplication.log("User should be timed out, and they have no active alerts, so they will need to login again.");
                hasUsersSessionTimedout = true;
                return true;
            }

        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Sorts a copy by TitanRole's natural ordering, joins the names with ", " and deletes the
     * final separator. An empty set makes the delete start negative and a null set throws on copy;
     * both exceptions are caught and give "".
     */
    public static String ListOfRolesAlphabetized(Set<TitanRole> roleSet) {
        try {
            StringBuilder sb = new StringBuilder("");
            ArrayList<TitanRole> roleList = new ArrayList<>(roleSet);

            Collections.sort(roleList);

            for (TitanRole role : roleList) {
                sb.append(role.name);
                sb.append(", ");
            }

            sb.delete(sb.length() - 2, sb.length());

            return sb.toString();
        } catch (Exception ignored) { }

        return "";
    }

    /**
     * Returns a new array holding first followed by second; neither input may be null.
     */
    public static byte[] combineArrays(byte[] first, byte[] second) {
        byte[] ret = new byte[first.length + second.length];
        System.arraycopy(first, 0, ret, 0, first.length);
        System.arraycopy(second, 0, ret, first.length, second.length);
        return ret;
    }

    /**
     * Allocates every chunk at full size, copies the input in order, then trims trailing zero
     * bytes from the last chunk only. Example: 10 bytes with chunkSize 4 gives ceil(2.5) = 3
     * chunks of 4, 4 and 2 bytes. An empty input gives zero chunks and skips the trim. trimArray
     * removes every trailing zero in that last chunk, whether it was padding or data.
     */
    public static byte[][] splitArray(byte[] arrayToSplit, int chunkSize){
        // how many chunks are needed to hold the input array
        int chunks = (int) Math.ceil((double) arrayToSplit.length / chunkSize);
        byte[][] arrays = new byte[chunks][chunkSize];

        for(int i = 0; i < chunks; i++){
            int startPosition = i * chunkSize;

            // the last chunk may hold fewer bytes than chunkSize
            if (startPosition + chunkSize > arrayToSplit.length) {
                System.arraycopy(arrayToSplit, startPosition, arrays[i], 0, arrayToSplit.length - startPosition);
            } else {
                System.arraycopy(arrayToSplit, startPosition, arrays[i], 0, chunkSize);
            }
        }

        if (arrays.length > 0) {
            // Array.get and Array.set on the outer array replace the last row with its trimmed
            // copy.
            Array.set(arrays, arrays.length - 1, trimArray((byte[]) Array.get(arrays, arrays.length - 1)));
        }

        return arrays;
    }

    /**
     * Walks back from the end over zero bytes and copies what remains. Example: [5, 0, 7, 0, 0]
     * becomes [5, 0, 7]; an empty or all-zero array becomes empty.
     */
    public static byte[] trimArray(byte[] array) {
        int i = array.length - 1;

        while (i >= 0 && array[i] == 0)
        {
            --i;
        }

        return Arrays.copyOf(array, i + 1);
    }

    /**
     * Joins only the String elements, skipping all others, then cuts the last delimiter. Example:
     * ["a", 3, "b"] with "," gives "a,b". With no strings the length would go negative and
     * setLength throws, so "" is returned; a null list or delimiter also ends in a caught
     * exception and "".
     */
    public static String listToString(Collection list, String delim) {
        try {
            StringBuilder sb = new StringBuilder("");
            Iterator it = list.iterator();

            while (it.hasNext()) {
                Object obj = it.next();

                if (obj instanceof String) {
                    sb.append((String)obj);
                    sb.append(delim);
                }
            }

            sb.setLength(sb.length() - delim.length());

            return sb.toString();
        } catch (Exception ignored) { }

        return "";
    }

    /**
     * isNull is true for a missing key as well as JSON null, so both give null; other values,
     * numbers included, come back as their string form. The json object must be non-null.
     */
    public static String optString(JSONObject json, String key) {
        if (!json.isNull(key))
            return json.optString(key, null);
        else return null;
    }

    /**
     * A null json gives defaultValue, while a missing or JSON-null key gives null because isNull
     * covers both; a present non-null value is returned as a string, so defaultValue comes back
     * only when json itself is null.
     */
    public static String optString(JSONObject json, String key, String defaultValue) {
        if (json == null) {
            return defaultValue;
        }

        if (!json.isNull(key)) {
            return json.optString(key, defaultValue);
        } else {
            return null;
        }
    }

    /**
     * optInt gives 0 for a missing, null or non-numeric value, and 0 is mapped to defaultVal, so a
     * real 0 in the JSON also yields defaultVal.
     */
    public static Integer optInt_NonZero(JSONObject json, String key, Integer defaultVal) {
        if (json == null) {
            return defaultVal;
        }

        Integer val = json.optInt(key);

        if (val == 0)
            return defaultVal;
        else
            return val;
    }

    public static String accessibilityStatemnetUrl() { return "https://www.safety-vendor.example/accessibilitystatement"; }
    public static String compassCalibrationUrl() { return "https://www.safety-vendor.example/improving-compass-accuracy-on-android-devices/"; }
    public static String currentAppVersionUrl() { return "https://s3.amazonaws.com/vendor-public-assets/app-android-version.json"; }
    public static String getAppCenterKey() { return "YOUR_APP_CENTER_KEY"; }
    /**
     * Fifteen minutes in milliseconds: 60000 x 15 = 900000.
     */
    public static int getTracingReminderIntervalMillis() { return ONE_MINUTE_MILLIS * 15; }
    public static String googleServerClientId() { return "YOUR_GOOGLE_SERVER_CLIENT_ID"; }
    public static String privacyPolicyUrl() { return "https://www.safety-vendor.example/privacy"; }
    public static String supportEmailAddress() { return "support@safety-vendor.example"; }
    public static String termsOfServiceUrl() { return "https://www.safety-vendor.example/terms"; }
    public static String titanPhoneNumber() { return "+15555550100"; }
    public static String titanSMSNumber() { return "555010"; }
    public static String tutorialsUrl() { return "https://www.safety-vendor.example/tutorials"; }
    public static String webinarsUrl() { return "https://www.safety-vendor.example/webinars"; }
}
