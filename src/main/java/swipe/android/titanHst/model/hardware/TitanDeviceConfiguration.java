/*
 * Holds a device's editable settings: name, media, location, org unit and notes, parsed from JSON
 * in which every key is optional. Nested media and location objects are built when present. Any
 * exception, including one from those nested constructors, is printed and rethrown as
 * TitanObjectCreationException. TitanBeacon and TitanBeaconSummary read their name and location
 * from here.
 */
package swipe.android.titanHst.model.hardware;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanDeviceConfiguration implements Serializable {

    private static final String TAG = TitanDeviceConfiguration.class.getSimpleName();
    private String name;

    private String orgUnitId;
    private String orgUnitName;

    private TitanDeviceMedia media;
    private String notes;
    private TitanDeviceLocation location;

    public TitanDeviceConfiguration(JSONObject configObj) {
        try {
            // A missing name becomes "", so getName returns "" rather than null.
            this.name = configObj.optString("name", "");

            // Media.
            JSONObject mediaObj = configObj.optJSONObject("media");
            if (mediaObj != null) {
                this.media = new TitanDeviceMedia(mediaObj);
            } else {
                this.media = null;
            }

            // Location
            JSONObject locationJSON = configObj.optJSONObject("location");
            if (locationJSON != null) {
                // A location that fails to parse throws out of here and rejects the whole
                // configuration.
                this.location = new TitanDeviceLocation(locationJSON);
            } else {
                this.location = null;
            }

            JSONObject orgUnitObj = configObj.optJSONObject("orgUnit");
            if (orgUnitObj != null) {
                // These fields stay null when the "orgUnit" object is absent, and become "" when
                // the object lacks the key.
                this.orgUnitId = orgUnitObj.optString("id");
                this.orgUnitName = orgUnitObj.optString("name");
            }

            // Missing notes become "".
            this.notes = configObj.optString("notes", "");

        } catch (Exception e) {
            e.printStackTrace();
            throw new TitanObjectCreationException(TitanDeviceConfiguration.class);
        }
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TitanDeviceMedia getMedia() {
        return media;
    }

    public void setMedia(TitanDeviceMedia media) {
        this.media = media;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public TitanDeviceLocation getLocation() {
        return location;
    }

    /**
     * Accepts null. TitanBeaconDiscovery.getLocation then reports no location for a beacon using
     * this configuration.
     */
    public void setLocation(TitanDeviceLocation location) {
        this.location = location;
    }
}
