/*
 * Extends the ARCore location DeviceLocation so that when a location provider becomes enabled,
 * updates from it are requested again, with no minimum time or distance, and delivered to this
 * object as the listener.
 */
package swipe.android.titanHst.utils;

import android.content.Context;
import android.location.LocationManager;

import swipe.android.titanHst.views.LocationScene;

public class DeviceLocation extends uk.co.appoly.arcorelocation.sensor.DeviceLocation {
    private Context context;

    public DeviceLocation(Context context, LocationScene locationScene) {
        super(context, locationScene);
        this.context = context;
    }

    @Override
    public void onProviderEnabled(String provider) {

        // Any exception, including a missing location permission, is swallowed, so the provider
        // simply gets no updates and nothing is reported.
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                //noinspection MissingPermission
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }

        } catch (Exception e) {

        }
    }

}
