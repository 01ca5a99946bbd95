// Stand-in for ARCore-Location's DeviceLocation: follows the platform LocationManager (GPS and
// network) and keeps the best fix in currentBestLocation.
package uk.co.appoly.arcorelocation.sensor;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import uk.co.appoly.arcorelocation.LocationScene;

public class DeviceLocation implements LocationListener {
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public Location currentBestLocation;

    private final LocationManager locationManager;
    private final LocationScene locationScene;

    public DeviceLocation(Context context, LocationScene locationScene) {
        this.locationScene = locationScene;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        resume();
    }

    public void resume() {
        if (locationManager == null) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, this);
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && isBetterLocation(last, currentBestLocation)) {
                        currentBestLocation = last;
                    }
                }
            } catch (SecurityException e) {
                // no location permission: no fixes
            }
        }
    }

    public void pause() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isBetterLocation(location, currentBestLocation)) {
            currentBestLocation = location;
            locationScene.refreshAnchors();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /** Newer fixes win unless much less accurate; fixes over two minutes newer always win. */
    protected boolean isBetterLocation(Location location, Location currentBest) {
        if (currentBest == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBest.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;
        int accuracyDelta = (int) (location.getAccuracy() - currentBest.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean sameProvider = location.getProvider() == null ? currentBest.getProvider() == null
                : location.getProvider().equals(currentBest.getProvider());
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        }
        return isNewer && !isSignificantlyLessAccurate && sameProvider;
    }
}
