/*
 * Records one sighting of a beacon: its signal strength, its time and the beacon itself. It is
 * built from values or from server JSON, where the same object also feeds the nested TitanBeacon.
 * getLocation turns the beacon's coordinates into a TitanLocation. Equality and hash depend only
 * on the beacon.
 */
package swipe.android.titanHst.model.hardware;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Holds the data structure of a beacon discovery
 */
public class TitanBeaconDiscovery implements Serializable {

    private static final String TAG = TitanBeaconDiscovery.class.getSimpleName();
    public int rssi;
    public Date timestamp;
    public TitanBeacon beacon;

    public TitanBeaconDiscovery(int rssi, Date timestamp, TitanBeacon beacon) {
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.beacon = beacon;
    }

    /**
     * Create a Titan beacon discovery
     *
     * @param discoveryObject the discovery JSON object from the server
     */
    public TitanBeaconDiscovery(JSONObject discoveryObject, TitanUser currentUser) {
        try {
            // Only this read can reach the catch, because optLong never throws and TitanBeacon
            // handles its own errors. A missing "rssi" leaves timestamp and beacon null.
            this.rssi = discoveryObject.getInt("rssi");

            // The server value is in seconds. For example, 1500 becomes a Date at 1,500,000 ms,
            // computed in long arithmetic.
            long timestamp = discoveryObject.optLong("timestamp", 0L);
            if (timestamp > 0) {
                this.timestamp = new Date(timestamp * 1000);
            } else {
                final int zeroSeconds = 0;
                // An absent, zero or negative timestamp falls back to TitanUtils.getDateAt with
                // zero seconds.
                this.timestamp = TitanUtils.getDateAt(zeroSeconds);
            }

            this.beacon = new TitanBeacon(discoveryObject, currentUser);

        } catch (JSONException e) {
            this.beacon = null;
            Log.e(TAG, "TitanBeaconDiscovery: " + discoveryObject, e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new TitanLocation from the beacon's longitude and latitude plus the fixed values 0
     * and 100. Returns null when there is no beacon or no beacon location.
     */
    public TitanLocation getLocation() {
        if (beacon != null &&
                beacon.getLocation() != null) {

            return new TitanLocation(
                    beacon.getLocation().longitude,
                    beacon.getLocation().latitude,
                    0,
                    100);
        } else {
            return null;
        }
    }

    /**
     * rssi and timestamp are ignored, so a set keeps one discovery per beacon, as beacon equality
     * defines it.
     */
    @Override
    public int hashCode() {
        return beacon.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof TitanBeaconDiscovery) {
            TitanBeaconDiscovery other = (TitanBeaconDiscovery) obj;
            return beacon.equals(other.beacon);

        } else {
            return false;
        }
    }
}
