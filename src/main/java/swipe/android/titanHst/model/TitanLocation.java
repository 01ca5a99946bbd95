/*
 * An immutable, serializable position snapshot that can be built from raw values or from an
 * Android Location. It converts back into a Location or a Maps LatLng.
 */
package swipe.android.titanHst.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class TitanLocation implements Serializable {

    public final double longitude;
    public final double latitude;
    public final double altitude;
    public final double accuracy;
    /**
     * Boxed so that null can mean no fix time is known; the raw-value constructor always leaves it
     * null.
     */
    public final Long timestamp;

    /**
     * Longitude comes before latitude in this parameter list.
     */
    public TitanLocation(double longitude, double latitude, double altitude, double accuracy){
        this.altitude = altitude;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestamp = null;
    }

    public TitanLocation(Location location) {
        this.altitude = location.getAltitude();
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        // Location reports accuracy as a float, widened here to double; getLocation narrows it
        // back.
        this.accuracy = location.getAccuracy();
        this.timestamp = location.getTime();
    }

    /**
     * Get this location as an android.location.Location object.
     * This first creates a new Location object with an empty provider,
     * then sets all other fields correspondingly.
     * @return Location object for the current location
     */
    public Location getLocation() {
        Location loc = new Location("");
        loc.setAccuracy((float) accuracy);
        loc.setLongitude(longitude);
        loc.setLatitude(latitude);
        loc.setAltitude(altitude);
        // With no timestamp, the Location's time is left at its default.
        if (timestamp != null) {
            loc.setTime(timestamp);
        }
        return loc;
    }

    public LatLng getLatLng () {
        // LatLng takes latitude first.
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        return "ALT: " + altitude + ", LAT: " + latitude + ", LON: " + longitude + ", ACC: " + accuracy;
    }
}
