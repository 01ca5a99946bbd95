/*
 * Describes one item to place, either a user or an alert marker. It carries an id, an optional
 * name and phone, a location, and optionally a population status, a strongest beacon or an alert
 * marker. The first three constructors build user entries with progressively more fields; the last
 * wraps an alert marker, reusing the user fields for the marker's data.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

import swipe.android.titanHst.model.alerts.TitanAlertMarker;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;

public class ArModel implements Serializable {
    public final String userId;
    public final String userName; // optional
    public final String userPhone; // optional
    /**
     * Unlike the identity fields, location and the optional links below are mutable and may be
     * replaced after construction.
     */
    public TitanLocation location;

    // population status optional
    public TitanPopulationStatus safetyStatus;

    public TitanBeaconDiscovery strongestBeacon;
    public TitanAlertMarker alertMarker;

    /**
     * The beacon and alert marker are left null; only user data and location are set.
     */
    public ArModel(String userId, String userName, String userPhone, TitanLocation location) {
        this.userId = userId;
        this.userName = userName;
        this.userPhone = userPhone;
        this.location = location;
        this.safetyStatus = null;
    }

    public ArModel(String userId, String userName, String userPhone, TitanLocation location, TitanBeaconDiscovery strongestBeacon) {
        this.userId = userId;
        this.userName = userName;
        this.userPhone = userPhone;
        this.location = location;
        this.safetyStatus = null;
        this.strongestBeacon = strongestBeacon;
    }

    public ArModel(String userId, String userName, String userPhone, TitanLocation location, TitanPopulationStatus safetyStatus, TitanBeaconDiscovery strongestBeacon) {
        this.userId = userId;
        this.userName = userName;
        this.userPhone = userPhone;
        this.location = location;
        this.safetyStatus = safetyStatus;
        this.strongestBeacon = strongestBeacon;
    }

    /**
     * The id joins prefix and marker id with an underscore, for example prefix "alert" and id "42"
     * give "alert_42". userName holds the marker's message, and the phone is null.
     */
    public ArModel(String prefix, TitanAlertMarker marker) {
        userId = prefix + "_" + marker.getId();
        userName = marker.getMessage();
        userPhone = null;
        location = marker.getLocation();
        safetyStatus = null;
        alertMarker = marker;
    }
}
