// Stand-in for ARCore-Location's ARLocationPermissionHelper: the camera and fine location
// permissions.
package uk.co.appoly.arcorelocation.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class ARLocationPermissionHelper {
    /**
     * Never used: this stub cannot request permissions, unlike the library's helper.
     */
    private static final int REQUEST_CODE = 0;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

    private ARLocationPermissionHelper() {
    }

    public static boolean hasPermission(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
