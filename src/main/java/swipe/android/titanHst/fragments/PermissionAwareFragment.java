/*
 * Holds a GoogleMap for subclasses and turns on the map's my-location layer and button once fine
 * location permission is granted.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;

import swipe.android.titanHst.fragments.base.BaseFragment;

public class PermissionAwareFragment extends BaseFragment {

    /**
     * Set by subclasses; while it is null, locationPermissionUpdated does nothing.
     */
    protected GoogleMap googleMap;

    @SuppressLint("MissingPermission")
    public void locationPermissionUpdated() {
        // Do location based setup
        if (googleMap != null && getActivity() != null) {
            // Checks the permission again here, so a call made after a denial leaves the map
            // unchanged.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
        }
    }

}
