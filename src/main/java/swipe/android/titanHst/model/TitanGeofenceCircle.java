/*
 * A circular geofence parsed from JSON, given as a center point and a radius. contains measures
 * the haversine distance in kilometres from the center to a location and compares it with the
 * radius, so the radius is in kilometres; getRadiusInMeters converts it for callers that need
 * metres.
 */
package swipe.android.titanHst.model;

import android.location.Location;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanGeofenceCircle implements Serializable {
    public final double radius;
    public final double longitutde;
    public final double latitude;
    public final String id;
    public final boolean backgroundTrackingEnabled;
    public final boolean enabled;

    /**
     * Mean Earth radius in kilometres; it sets the unit of every distance computed here.
     */
    private final int EARTH_RADIUS = 6371; // KM

    public TitanGeofenceCircle(JSONObject object) {
        try {
            // A missing id is replaced with a random UUID, so parsing the same id-less object
            // twice gives two different ids.
            id = object.optString("id", String.valueOf(UUID.randomUUID()));
            radius = object.getDouble("radius");
            latitude = object.getDouble("latitude");
            longitutde = object.getDouble("longitude");
            // A fence is enabled unless the JSON says otherwise; background tracking defaults to
            // false.
            enabled = object.optBoolean("enabled", true);
            backgroundTrackingEnabled = object.optBoolean("backgroundTrackingEnabled");

        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanGeofenceCircle.class);
        }
    }

    public boolean contains(Location location) {
        float distance = calculatePointInGeofenceCircle(location);
        // The edge counts as inside: with a radius of 0.5, a point exactly 0.5 km from the center
        // is contained.
        return distance <= radius;
    }

    /**
     * @return the radius for the geofence in meters
     */
    public float getRadiusInMeters() {
        // For example, a radius of 0.5 gives 500.0.
        return (float) (radius * 1000f);
    }

    /**
     * Haversine distance in kilometers from the center of the circle to the given location.
     */
    private float calculatePointInGeofenceCircle(Location location) {
        // (lat2, lon2) representing the given location
        float longitude = (float) location.getLongitude();
        float latitude = (float) location.getLatitude();

        // The math runs in float, so the result keeps only about seven significant digits.
        float radianLat1 = (float) Math.toRadians(this.latitude);
        float radianLat2 = (float) Math.toRadians(latitude);
        float radianLatDiff = (float) Math.toRadians(latitude - this.latitude);
        float radianLonDiff = (float) Math.toRadians(longitude - this.longitutde);

        // Formula it comes from:
        // a = sin²(Δlat/2) + cos(lat1).cos(lat2).sin²(Δlong/2)
        // c = 2.atan2(√a, √(1−a))
        float a = (float) (Math.sin(radianLatDiff / 2) * Math.sin(radianLatDiff / 2) +
                Math.cos(radianLat1) * Math.cos(radianLat2) *
                        Math.sin(radianLonDiff / 2) * Math.sin(radianLonDiff / 2)
        );

        // c is the central angle in radians; for points one degree of latitude apart on the same
        // meridian, c is about 0.01745, giving about 111.2 km.
        float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
        // d = (findDistance in kilometers)
        return EARTH_RADIUS * c; // in KM
    }
}
