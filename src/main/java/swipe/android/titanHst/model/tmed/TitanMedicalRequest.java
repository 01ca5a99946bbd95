/*
 * Holds one medical request parsed from a server JSON object together with the org unit it belongs
 * to. The constructor reads every field once and wraps any failure in
 * TitanObjectCreationException. Later, update refreshes only the changing state from a newer JSON
 * object: flags, counters, beacons, assigned user and last location. The identity fields, sender
 * fields, start location and files keep their first values. Nested user, medical profile, beacon
 * and file objects are built by their own classes or the inner profile class.
 */
package swipe.android.titanHst.model.tmed;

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

public class TitanMedicalRequest implements Serializable {

    // region ATTRIBUTES
    private final String id;
    private String clientId;
    private boolean active;
    private int messageCount;
    private final String senderId;
    private final String senderName;
    private final Date creationDate;
    public final String senderEmail;
    public final String senderPhone;
    private final String senderRole;
    private TitanMedicalProfile medicalProfile;
    private final TitanLocation startLocation;
    private boolean conference;
    private boolean ongoingVideo;
    private boolean validLocation;
    private int unreadMessages;
    /**
     * Boxed so it can hold three states: true or false when the server sends the flag, and null
     * when the flag is missing or not a boolean.
     */
    private Boolean recordingVideo;
    private TitanLocation lastLocation;
    private ArrayList<TitanMedicalRequestFile> files;
    /**
     * Starts empty so getBeacons never returns null, even when the JSON has no beaconData.
     */
    private List<TitanBeaconDiscovery> beacons = new ArrayList<>();
    private long lastLocationTimestamp;
    private final TitanOrgUnit orgUnit;
    private TitanMedicalRequestAssignedUser assignedUser;
    // endregion

    // region CONSTRUCTOR
    public TitanMedicalRequest(JSONObject jsonObject, TitanOrgUnit org) {
        try {
            this.id = jsonObject.getString("id");
            // optString yields an empty string rather than throwing when clientId is absent, so a
            // request without it still parses.
            this.clientId = jsonObject.optString("clientId");
            this.active = jsonObject.getBoolean("active");
            this.messageCount = jsonObject.getInt("messageCount");
            this.creationDate = TitanUtils.extractDate(jsonObject.getString("triggeredOn"));
            this.conference = jsonObject.getBoolean("conference");
            this.ongoingVideo = jsonObject.getBoolean("ongoingVideoCall");
            this.unreadMessages = jsonObject.getInt("unreadMessages");
            // A missing validLocation counts as valid.
            this.validLocation = jsonObject.optBoolean("validLocation", true);

            try {
                this.recordingVideo = jsonObject.getBoolean("recordingVideo");
            }
            catch (Exception e) {
                this.recordingVideo = null;
            }

            this.orgUnit = org;

            JSONArray jsonBeaconArray = jsonObject.optJSONArray("beaconData");

            // A missing or empty beaconData array leaves the list empty; any single bad beacon
            // entry throws and rejects the whole request.
            if (jsonBeaconArray != null && jsonBeaconArray.length() > 0) {
                this.beacons.clear();

                for (int i = 0; i < jsonBeaconArray.length(); i++) {
                    JSONObject jsonBeacon = jsonBeaconArray.getJSONObject(i);
                    this.beacons.add(new TitanBeaconDiscovery(jsonBeacon, null));
                }
            }

            // The sender comes from _embedded.user; a missing _embedded or user object makes the
            // constructor fail.
            JSONObject jsonUser = jsonObject.getJSONObject("_embedded").getJSONObject("user");
            this.senderId = jsonUser.getString("id");
            this.senderName = jsonUser.getString("name");
            // isNull is true for both an absent key and an explicit JSON null, so these sender
            // fields become an empty string in either case rather than the text "null".
            this.senderEmail = !jsonUser.isNull("email") ? jsonUser.optString("email") : "";
            this.senderPhone = !jsonUser.isNull("phone") ? jsonUser.optString("phone") : "";
            this.senderRole = !jsonUser.isNull("role") ? jsonUser.optString("role") : "";

            // A present but non-object medicalProfile gives optJSONObject null, which the profile
            // constructor accepts and leaves both of its fields null.
            if (jsonUser.has("medicalProfile")) {
                this.medicalProfile = new TitanMedicalProfile(jsonUser.optJSONObject("medicalProfile"));
            }

            double longitude = jsonObject.getDouble("longitude");
            double latitude = jsonObject.getDouble("latitude");
            // optDouble returns NaN when altitude is absent, so locations may carry NaN altitude
            // while longitude and latitude here are required.
            double altitude = jsonObject.optDouble("altitude");
            this.startLocation = new TitanLocation(longitude, latitude, altitude, 0);

            // Unlike the start position, the last position is optional here, so each missing
            // coordinate becomes NaN; update below requires the last longitude and latitude
            // instead.
            longitude = jsonObject.optDouble("lastLongitude");
            latitude = jsonObject.optDouble("lastLatitude");
            altitude = jsonObject.optDouble("lastAltitude");
            this.lastLocation = new TitanLocation(longitude, latitude, altitude, 0);
            this.lastLocationTimestamp = jsonObject.getLong("locationTimestamp");

            // assignedUser stays null when the request has not been assigned.
            JSONObject jsonAssignedUser = jsonObject.getJSONObject("_embedded").optJSONObject("assignedUser");

            if (jsonAssignedUser != null) {
                this.assignedUser = new TitanMedicalRequestAssignedUser(jsonAssignedUser);
            }
            else {
                this.assignedUser = null;
            }

            // Create list of request files
            JSONArray jsonFiles = jsonObject.optJSONArray("files");
            ArrayList<TitanMedicalRequestFile> medicalRequestFiles = new ArrayList<>();

            // Files are built into a local list and assigned only after all entries parse, so a
            // bad file entry rejects the request.
            if (jsonFiles != null && jsonFiles.length() > 0) {
                for (int i = 0; i < jsonFiles.length(); i++) {
                    JSONObject jsonFile = jsonFiles.getJSONObject(i);
                    TitanMedicalRequestFile medicalRequestFile = new TitanMedicalRequestFile(jsonFile);
                    medicalRequestFiles.add(medicalRequestFile);
                }
            }

            this.files = medicalRequestFiles;

        } catch (Exception e) {
            // The stack trace is printed before the cause is replaced by the generic creation
            // exception, which carries only the class.
            e.printStackTrace();
            throw new TitanObjectCreationException(TitanMedicalRequest.class);
        }
    }

    // endregion

    // region GETTERS AND SETTERS

    public void update(JSONObject jsonObject) {
        // Errors are logged and not thrown, so a failure part way leaves the fields already set by
        // this call updated and the later ones unchanged.
        try {
            this.active = jsonObject.getBoolean("active");
            this.messageCount = jsonObject.getInt("messageCount");
            this.conference = jsonObject.getBoolean("conference");
            this.ongoingVideo = jsonObject.getBoolean("ongoingVideoCall");
            this.unreadMessages = jsonObject.getInt("unreadMessages");

            try {
                this.recordingVideo = jsonObject.getBoolean("recordingVideo");
            }
            catch (Exception e) {
                this.recordingVideo = null;
            }

            // Clearing before the null check means a payload without beaconData removes all
            // previously known beacons.
            this.beacons.clear();
            JSONArray jsonBeaconArray = jsonObject.optJSONArray("beaconData");

            if (jsonBeaconArray != null && jsonBeaconArray.length() > 0) {
                for (int i = 0; i < jsonBeaconArray.length(); i++) {
                    JSONObject jsonBeacon = jsonBeaconArray.getJSONObject(i);
                    this.beacons.add(new TitanBeaconDiscovery(jsonBeacon, null));
                }
            }

            JSONObject jsonAssignedUser = jsonObject.getJSONObject("_embedded").optJSONObject("assignedUser");

            if (jsonAssignedUser != null) {
                this.assignedUser = new TitanMedicalRequestAssignedUser(jsonAssignedUser);
            }
            else {
                this.assignedUser = null;
            }

            // getDouble throws when a last coordinate is missing, which aborts the update after
            // beacons and assigned user have already been replaced.
            double longitude = jsonObject.getDouble("lastLongitude");
            double latitude = jsonObject.getDouble("lastLatitude");
            double altitude = jsonObject.optDouble("lastAltitude");


            this.lastLocation = new TitanLocation(longitude, latitude, altitude, 0);
            this.lastLocationTimestamp = jsonObject.getLong("locationTimestamp");

        } catch (Exception e) {
            Log.e(TitanMedicalRequest.class.toString(), "Error updating medical request with JSON data: " + e.getMessage());
        }
    }

    /**
     * Marks the request as read locally by zeroing the unread counter; the next update call
     * restores whatever count the server sends.
     */
    public void readMedicalRequest() {
        this.unreadMessages = 0;
    }

    /**
     * Hashing uses the request id only, so requests in hashed collections are grouped by id.
     */
    public int hashCode() {
        return getId().hashCode();
    }

    public int getMessageCount() {
        return messageCount;
    }

    public boolean hasConference() {
        return this.conference;
    }

    public boolean isOngoingVideo() {
        return this.ongoingVideo;
    }

    public boolean isValidLocation() {
        return this.validLocation;
    }
    public int getUnreadMessages() {
        return this.unreadMessages;
    }

    public ArrayList<TitanMedicalRequestFile> getFiles() {
        // Returns the internal list itself, so changes made by callers are visible in this
        // request.
        return this.files;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public long getLastLocationTimestamp() {
        return this.lastLocationTimestamp;
    }

    public List<TitanBeaconDiscovery> getBeacons() {
        // Returns the live list, which update clears and refills in place, so a held reference
        // sees later updates.
        return this.beacons;
    }

    public String getId() {
        return id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public TitanLocation getStartLocation() {
        return startLocation;
    }

    public TitanLocation getLastLocation() {
        return lastLocation;
    }

    public TitanOrgUnit getOrgUnit() {
        return orgUnit;
    }

    public TitanMedicalRequestAssignedUser getAssignedUser() {
        return assignedUser;
    }

    // endregion

    public TitanMedicalProfile getMedicalProfile() {
        return this.medicalProfile;
    }

    /**
     * May return null when the server did not report the flag, so callers must not unbox it
     * directly.
     */
    public Boolean isRecordingVideo() {
        return this.recordingVideo;
    }

    // region INNER CLASSES
    public class TitanMedicalProfile implements Serializable {
        public String birthDate;
        public String gender;

        public TitanMedicalProfile(JSONObject jsonObject) {
            try {
                // A null JSON object yields a profile with null birthDate and gender instead of an
                // exception.
                if (jsonObject == null) return;

                this.birthDate = TitanUtils.optString(jsonObject, "dob");
                this.gender = TitanUtils.optString(jsonObject, "gender");
            }
            catch (Exception e) {
                throw new TitanObjectCreationException(TitanMedicalProfile.class);
            }
        }
    }
    // endregion
}
