/*
 * Static helpers for checking and requesting Android runtime permissions. permissionsGranted and
 * permissionsSilenced wrap the compat checks and turn any exception into a fixed answer.
 * requestLocationPermissions combines them to decide which location permission to ask for, and
 * whether to show a disclaimer dialog first. The int constants are request codes; every location
 * request here uses FINE_LOCATION.
 */
package swipe.android.titanHst.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.dialogs.ScrollableDialog;

/**
 * Static helpers for checking and requesting application permissions
 */

public class ApplicationPermissionsManager {

    private static final String TAG = "ApplicationPermissionsManager";

    /**
     * Passed as request codes, so the permission result can be matched to the request.
     */
    public static final int FINE_LOCATION = 0;
    public static final int PHONE_CALL = 1;
    public static final int EXTERNAL_STORAGE = 2;
    public static final int CAMERA = 3;
    public static final int RECORD_AUDIO = 4;
    public static final int BACKGROUND_LOCATION = 5;

    /**
     * This is true only when the permission is not granted and a rationale would be shown. Android
     * also reports no rationale for a permission never asked for, so this returns false in that
     * case too.
     */
    public static boolean shouldShowPermissionRequest(Activity activity, String key) {
        // skip if they have permissions or have denied twice
        return !permissionsGranted(activity, key) && !permissionsSilenced(activity, key);
    }

    public static boolean permissionsGranted(Context context, String key) {
        try {
            // Any exception is treated as not granted.
            return ContextCompat.checkSelfPermission(context, key) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Indicates whether the system advises against showing a rationale for the permission,
     * e.g. after it has been denied repeatedly
     *
     * @return true if the permission explanation should not be shown
     */
    @SuppressWarnings("all")
    public static boolean permissionsSilenced(Activity context, String key) {
        try {
            return !ActivityCompat.shouldShowRequestPermissionRationale(context, key);
        } catch (Exception e) {
           // Any exception is treated as silenced, which skips the rationale dialog.
           return true;
        }
    }

    /**
     * Handle requesting for fine or background location permissions as required
     *
     * @param activity the activity
     * @return if location permissions are granted
     */
    public static boolean requestLocationPermissions(Activity activity) {
        boolean locationPerm = permissionsGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        // Below Android Q background location is not a separate permission, so it counts as
        // granted there.
        boolean bgLocationPerm = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || permissionsGranted(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (locationPerm && bgLocationPerm) {
            // has permissions allowed
            return true;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // For example, with fine already granted only background is requested; otherwise fine
            // is requested first.
            String perm = locationPerm ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
            // The disclaimer is shown only when the system would still show a rationale; otherwise
            // the request goes out directly.
            if (!permissionsSilenced(activity, perm)) {
                TitanUtils.showLocationPermissionDisclaimer(activity, new ScrollableDialog.DialogActionListener() {
                    @Override
                    public void submitSelected() {
                        // The request is made only once the user submits the disclaimer;
                        // cancelling leaves the permissions unchanged.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{perm},
                                FINE_LOCATION);
                    }

                    @Override
                    public void cancelSelected() {
                    }
                });
            } else {
                // ask for fine first, then background
                ActivityCompat.requestPermissions(activity, new String[]{perm}, FINE_LOCATION);
            }

        } else {
            // ask for both
            if (!permissionsSilenced(activity, Manifest.permission.ACCESS_FINE_LOCATION) || !permissionsSilenced(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                // Shown when a rationale would be shown for either of the two permissions.
                TitanUtils.showLocationPermissionDisclaimer(activity, new ScrollableDialog.DialogActionListener() {
                    @Override
                    public void submitSelected() {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                FINE_LOCATION);
                    }

                    @Override
                    public void cancelSelected() {
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        FINE_LOCATION);
            }
        }
        // False whenever a dialog or request was started, because the user's answer arrives later;
        // callers must check the permissions again after the result.
        return false;
    }

}
