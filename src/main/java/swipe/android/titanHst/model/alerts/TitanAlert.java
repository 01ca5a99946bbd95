/*
 * Holds one alert as the app sees it: its sender, type, org unit, start and latest positions,
 * message counters, and the beacons and markers attached to it. An alert is normally built from a
 * server JSON object. After that, update() refreshes only the changing parts from later JSON,
 * while the id, sender, type and start position stay fixed. A second constructor copies any
 * TitanAlertData and carries over only the fields that interface exposes. Equality and hashing
 * rest on the id alone, so a refreshed or copied alert matches the one it replaces in sets and
 * maps.
 */
package swipe.android.titanHst.model.alerts;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanBeaconDiscovery;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanAlert implements TitanAlertData, Serializable {
    private static final String TAG = "TitanAlert";
    private final String id;
    private String clientId;
    private boolean active;
    private int messageCount;
    private final Date creationDate;
    private boolean conference;
    private boolean ongoingVideo;
    private int unreadMessages;
    private boolean validLocation;
    private final TitanOrgUnit orgUnit;

    final private String alertTypeId;
    final private String alertTypeName;
    final public String alertTypeIcon;
    final private String senderId;
    final private String senderName;
    final public String senderEmail;
    final public String senderPhone;
    final private String senderRole;
    final private TitanLocation startLocation;
    private TitanLocation lastLocation;
    private List<TitanBeaconDiscovery> beacons = new ArrayList<>();
    private List<TitanAlertMarker> markers = new ArrayList<>();

    /**
     * Holds the raw long read from locationTimestamp, kept beside lastLocation and replaced
     * together with it in update().
     */
    private long lastLocationTimestamp;

    /**
     * Every key read with a get* call is required, and a missing or mistyped one aborts
     * construction: id, active, messageCount, triggeredOn, conference, ongoingVideoCall,
     * unreadMessages, type, _embedded.user.id and .name, longitude, latitude and
     * locationTimestamp. Any exception, including one thrown while building a beacon or marker,
     * surfaces as TitanObjectCreationException.
     */
    public TitanAlert(JSONObject data, TitanOrgUnit orgUnit) {
        try {
            this.id = data.getString("id");
            this.clientId = data.optString("clientId");
            this.active = data.getBoolean("active");
            this.messageCount = data.getInt("messageCount");
            this.creationDate = TitanUtils.extractDate(data.getString("triggeredOn"));
            this.conference = data.getBoolean("conference");
            this.ongoingVideo = data.getBoolean("ongoingVideoCall");
            this.unreadMessages = data.getInt("unreadMessages");
            // An absent validLocation counts as true; only an explicit false marks the position as
            // unusable.
            this.validLocation = data.optBoolean("validLocation", true);
            this.orgUnit = orgUnit;

            // The beacon and marker lists stay empty when their arrays are absent or empty. Each
            // beacon is built with a null second argument.
            JSONArray beaconData = data.optJSONArray("beaconData");
            if (beaconData != null && beaconData.length() > 0) {
                beacons.clear();
                for (int i = 0; i < beaconData.length(); i++) {
                    JSONObject beaconJSON = beaconData.getJSONObject(i);
                    beacons.add(new TitanBeaconDiscovery(beaconJSON, null));
                }
            }

            JSONArray markers = data.optJSONArray("markers");
            if (markers != null && markers.length() > 0) {
                this.markers.clear();
                for (int i = 0; i < markers.length(); i++) {
                    JSONObject markerJSON = markers.getJSONObject(i);
                    this.markers.add(new TitanAlertMarker(markerJSON));
                }
            }

            // The type object itself is required, but its fields are optional and become empty
            // strings when missing.
            JSONObject typeData = data.getJSONObject("type");
            this.alertTypeId = typeData.optString("id");
            this.alertTypeName = typeData.optString("name");
            this.alertTypeIcon = typeData.optString("icon");

            JSONObject userData = data.getJSONObject("_embedded").getJSONObject("user");
            this.senderId = userData.getString("id");
            this.senderName = userData.getString("name");
            // A JSON null and a missing key both end up as an empty string, so these contact
            // fields never hold the text "null".
            this.senderEmail = !userData.isNull("email") ? userData.optString("email") : "";
            this.senderPhone = !userData.isNull("phone") ? userData.optString("phone") : "";
            this.senderRole = !userData.isNull("role") ? userData.optString("role") : "";

            // The start position needs longitude and latitude. Altitude uses optDouble, which
            // yields NaN when the key is absent. The fourth TitanLocation argument is always 0.0
            // here.
            double longitude = data.getDouble("longitude");
            double latitude = data.getDouble("latitude");
            double altitude = data.optDouble("altitude");
            startLocation = new TitanLocation(longitude, latitude, altitude, 0.0);

            // Every last-position coordinate is optional here, so a missing lastLongitude leaves
            // NaN in lastLocation instead of failing. update() differs: it requires lastLongitude
            // and lastLatitude.
            longitude = data.optDouble("lastLongitude");
            latitude = data.optDouble("lastLatitude");
            altitude = data.optDouble("lastAltitude");
            lastLocation = new TitanLocation(longitude, latitude, altitude, 0.0);
            lastLocationTimestamp = data.getLong("locationTimestamp");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanAlert.class);
        }
    }

    /**
     * Fields outside TitanAlertData keep their defaults: active and the conference flags are
     * false, the counters and timestamp are zero, and the beacon and marker lists are empty.
     */
    public TitanAlert(TitanAlertData other) {
        this.id = other.getId();
        this.clientId = other.getClientId();

        this.alertTypeId = other.getAlertTypeId();
        this.alertTypeName = other.getAlertTypeName();
        this.alertTypeIcon = other.getAlertTypeIcon();
        this.senderName = other.getSenderName();
        this.senderId = other.getSenderId();
        this.senderRole = other.getSenderRole();
        this.creationDate = other.getCreationDate();
        this.orgUnit = other.getOrgUnit();
        this.startLocation = other.getStartLocation();
        this.lastLocation = other.getLastLocation();

        // Location validity is derived from whether a start position exists, not copied from the
        // source.
        if (startLocation != null) {
            this.validLocation = true;
        } else {
            this.validLocation = false;
        }

        // Email and phone are not taken from the source even though the interface exposes them;
        // both start empty.
        this.senderEmail = "";
        this.senderPhone = "";
    }

    /**
     * Refreshes the mutable state in this order: flags and counters, then beacons, markers and the
     * last position. Failures are logged, not thrown, so fields assigned before the failing key
     * keep their new values. For example, a payload without lastLatitude still replaces the flags,
     * beacons and markers, but leaves lastLocation and its timestamp unchanged.
     */
    public void update(JSONObject data) {
        try {
            this.active = data.getBoolean("active");
            this.messageCount = data.getInt("messageCount");
            this.conference = data.getBoolean("conference");
            this.ongoingVideo = data.getBoolean("ongoingVideoCall");
            this.unreadMessages = data.getInt("unreadMessages");

            // The lists are cleared first, so a payload without beaconData or markers empties them
            // instead of keeping stale entries.
            beacons.clear();
            JSONArray beaconData = data.optJSONArray("beaconData");
            if (beaconData != null && beaconData.length() > 0) {
                for (int i = 0; i < beaconData.length(); i++) {
                    JSONObject beaconJSON = beaconData.getJSONObject(i);
                    beacons.add(new TitanBeaconDiscovery(beaconJSON, null));
                }
            }

            markers.clear();
            JSONArray markersData = data.optJSONArray("markers");
            if (markersData != null && markersData.length() > 0) {
                for (int i = 0; i < markersData.length(); i++) {
                    JSONObject markerJSON = markersData.getJSONObject(i);
                    markers.add(new TitanAlertMarker(markerJSON));
                }
            }

            double longitude = data.getDouble("lastLongitude");
            double latitude = data.getDouble("lastLatitude");
            double altitude = data.optDouble("lastAltitude");
            lastLocation = new TitanLocation(longitude, latitude, altitude, 0.0);
            lastLocationTimestamp = data.getLong("locationTimestamp");
        } catch (Exception e) {
            Log.e(TitanAlert.class.toString(), "Error updating alert with JSON data: " + e.getMessage());
        }
    }

    /**
     * Resets only the local unread counter; no other field changes.
     */
    public void readAlert() {
        unreadMessages = 0;
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * Two alerts are equal when both ids are non-null and match, even if their other fields
     * differ. hashCode likewise hashes only the id.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TitanAlert)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        TitanAlert castOther = (TitanAlert) other;
        return this.id != null && castOther.id != null && this.id.equals(castOther.id);
    }

    public int getMessageCount() { return messageCount; }

    public boolean hasConference() {
        return conference;
    }

    public boolean isOngoingVideo() {
        return ongoingVideo;
    }

    public boolean isValidLocation() {
        return validLocation;
    }

    public int getUnreadMessages() { return unreadMessages; }

    public void setConference(boolean conference) { this.conference = conference; }

    public long getLastLocationTimestamp() {
        return lastLocationTimestamp;
    }

    /**
     * Returns the live list, so a caller's changes alter this alert, and a later update() clears
     * the same list in place.
     */
    public List<TitanBeaconDiscovery> getBeacons() {
        return beacons;
    }

    public List<TitanAlertMarker> getMarkers() {
        return markers;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getSenderId() {
        return senderId;
    }

    @Override
    public String getSenderName() {
        return senderName;
    }

    @Override
    public String getSenderEmail() {
        return senderEmail;
    }

    @Override
    public String getSenderPhone() {
        return senderPhone;
    }

    @Override
    public String getSenderRole() {
        return senderRole;
    }

    @Override
    public String getAlertTypeId() {
        return alertTypeId;
    }

    @Override
    public String getAlertTypeName() {
        return alertTypeName;
    }

    @Override
    public String getAlertTypeIcon() {
        return alertTypeIcon;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public TitanLocation getStartLocation() {
        return startLocation;
    }

    @Override
    public TitanLocation getLastLocation() {
        return lastLocation;
    }

    @Override
    public TitanOrgUnit getOrgUnit() {
        return orgUnit;
    }
}
