/*
 * Models a tracked asset tag parsed from server JSON. "id" and "name" are required, and the media,
 * org unit, beacon, category and last known location are each parsed when present. Any failure,
 * including one thrown by a nested constructor, becomes a single TitanObjectCreationException.
 * Identity is the id alone, which lets AssetPinData keep one entry per tag in its HashSet. The
 * copy constructor gives a second object that shares nested references with the first.
 */
package swipe.android.titanHst.model.hardware;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.fragments.hardware.TitanDeviceModel;

public class TitanAssetTag implements Serializable {

    public static final String TAG = "TitanAssetTag";

    private String id;
    private String name;
    private String description;

    private String orgUnitId;
    private String orgUnitName;

    private TitanDeviceModel model;

    private TitanTagBeacon beacon;
    private TitanDeviceCategory category;
    private TitanDeviceMedia media;

    private TitanAssetLocation lastKnownLocation;
    private Date lastSeenDate;

    public TitanAssetTag(JSONObject source) {
        try {

            // getString throws for a missing id or name, which aborts the whole tag.
            this.id = source.getString("id");
            this.name = source.getString("name");

            JSONObject mediaObj = source.optJSONObject("media");
            if (mediaObj != null) {
                this.media = new TitanDeviceMedia(mediaObj);
            }

            // A missing key already gives "" from optString, and the literal text "null" is also
            // mapped to "".
            this.description = source.optString("description").equals("null") ? "" : source.optString("description");

            JSONObject orgUnitObj = source.optJSONObject("orgUnit");
            if (orgUnitObj != null) {
                // When an "orgUnit" object is present, both its id and name are required. A
                // missing one rejects the tag.
                this.orgUnitId = orgUnitObj.getString("id");
                this.orgUnitName = orgUnitObj.getString("name");
            }

            JSONObject beaconObj = source.optJSONObject("beacon");
            if (beaconObj != null) {
                this.beacon = new TitanTagBeacon(beaconObj);
            }

            JSONObject categoryObj = source.optJSONObject("category");
            if (categoryObj != null) {
                this.category = new TitanDeviceCategory(categoryObj);
            }

            JSONObject lastLocationObj = source.optJSONObject("lastKnownLocation");
            if (lastLocationObj != null) {
                // A location lacking name or rssi throws here and rejects the tag. lastSeenDate
                // copies the location's timestamp, which may be null.
                this.lastKnownLocation = new TitanAssetLocation(lastLocationObj);
                this.lastSeenDate = this.lastKnownLocation.getTimestamp();
            }

            String modelStr = source.optString("model");
            // parseModel receives "" when the "model" key is absent.
            this.model = TitanDeviceModel.parseModel(modelStr);

        } catch (Exception e) {
            // The nested exception is not attached. Only the failing class is reported.
            throw new TitanObjectCreationException(TitanAssetTag.class);
        }
    }

    /**
     * Shallow copy: beacon, media, category and location are shared references. model and
     * lastSeenDate are copied as well.
     */
    public TitanAssetTag(TitanAssetTag other) {
        this.id = other.id;
        this.name = other.name;
        this.description = other.description;
        this.orgUnitId = other.orgUnitId;
        this.orgUnitName = other.orgUnitName;
        this.beacon = other.beacon;
        this.media = other.media;
        this.category = other.category;
        this.lastKnownLocation = other.lastKnownLocation;
        this.model = other.model;
        this.lastSeenDate = other.lastSeenDate;
    }

    public String getId() {
        return id;
    }

    /**
     * Equality and hash use only the id, so they stay consistent. A null id hashes to 0.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof TitanAssetTag){
            TitanAssetTag otherTag = ((TitanAssetTag) obj);
            return otherTag.id.equals(this.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Setters change the tag in place. No setter changes the id, so its hash stays stable while it
     * sits in a HashSet.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrgUnitId(String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public void setOrgUnitName(String orgUnitName) {
        this.orgUnitName = orgUnitName;
    }

    public void setCategory(TitanDeviceCategory category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public Date getLastSeenDate() {
        return lastSeenDate;
    }

    public TitanDeviceModel getModel() {
        return model;
    }

    public TitanDeviceMedia getMedia() {
        return media;
    }

    public TitanTagBeacon getBeacon() {
        return beacon;
    }

    public String getDescription() {
        return description;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public TitanDeviceCategory getCategory() {
        return category;
    }

    public TitanAssetLocation getLastKnownLocation() {
        return lastKnownLocation;
    }
}
