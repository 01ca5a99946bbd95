/*
 * Reads a user position from a nested "location" object: altitude, latitude and longitude through
 * optDouble, which gives NaN when a key is missing, a required timestamp parsed by
 * TitanUtils.extractDate, and an optional "beacons" array turned into TitanUserBeaconLocation
 * objects. Any exception, including one from a single malformed beacon, is rethrown as
 * TitanObjectCreationException, so no partial location is built.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanUserLocation implements Serializable {

    public final double altitude;

    public final double latitude;

    public final double longitude;

    public final Date timestamp;

    private List<TitanUserBeaconLocation> beacons;

    public TitanUserLocation(JSONObject json) {
        // The list is created before the try, so it is empty rather than null when beacons are
        // absent.
        beacons = new ArrayList<>();
        try {
            JSONObject location = json.getJSONObject("location");
            this.altitude = location.optDouble("altitude");
            this.longitude = location.optDouble("longitude");
            this.latitude = location.optDouble("latitude");
            this.timestamp = TitanUtils.extractDate(location.getString("timestamp"));
            JSONArray beaconsJSON = location.optJSONArray("beacons");
            // A missing or empty array leaves the list empty, and getBeacon then returns null.
            if (beaconsJSON != null && beaconsJSON.length() > 0) {
                beacons.clear();
                for (int i = 0; i < beaconsJSON.length(); i++) {
                    JSONObject beaconJSON = beaconsJSON.getJSONObject(i);
                    TitanUserBeaconLocation beacon = new TitanUserBeaconLocation(beaconJSON);
                    beacons.add(beacon);
                }
            }

        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanUserLocation.class);
        }
    }

    public double getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public TitanUserBeaconLocation getBeacon() {
        // Returns the first beacon in array order; for example, with two beacons the second is
        // only reachable through getBeacons.
        if (beacons.size() == 0) return null;
        else return beacons.get(0);
    }

    public List<TitanUserBeaconLocation> getBeacons() {
        // Returns the internal list itself, so changes made by a caller change this object.
        return beacons;
    }
}
