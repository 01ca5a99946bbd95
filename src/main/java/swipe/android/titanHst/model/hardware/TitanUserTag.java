/*
 * Joins beacon data, an optional user and org-unit assignment, a last-seen time and a model. The
 * JSON constructor reads the beacon fields and model from the top level and the assignment from a
 * nested object. Equality and hashing both rest on the beacon id.
 */
package swipe.android.titanHst.model.hardware;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.fragments.hardware.TitanDeviceModel;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * A beacon tag assigned to a user and org unit.
 */
public class TitanUserTag implements Serializable {

    public static final String TAG = "TitanUserTag";
    private TitanTagBeacon tagBeacon;
    private String userId;
    private String userName;
    private String orgUnitId;
    private String orgUnitName;
    private Date lastSeenDate = null;
    private TitanDeviceModel model;

    /**
     * Shallow copy: the beacon and the Date object are shared with otherUserTag.
     */
    public TitanUserTag(TitanUserTag otherUserTag) {
        tagBeacon = otherUserTag.tagBeacon;
        userId = otherUserTag.userId;
        userName = otherUserTag.userName;
        orgUnitId = otherUserTag.orgUnitId;
        orgUnitName = otherUserTag.orgUnitName;
        lastSeenDate = otherUserTag.lastSeenDate;
        model = otherUserTag.model;
    }


    public TitanUserTag(JSONObject source) {
        try {
            // TitanTagBeacon reads id, instanceId, serialNumber and model from this same top-level
            // object.
            tagBeacon = new TitanTagBeacon(source);

            JSONObject assignmentObj = source.optJSONObject("assignment");

            // Assignment, user and org unit are each optional, and any that is missing leaves its
            // fields null.
            if (null != assignmentObj) {
                JSONObject userObj = assignmentObj.optJSONObject("user");
                if (null != userObj) {
                    userId = userObj.optString("id");
                    userName = userObj.optString("name");
                }

                JSONObject orgUnitObj = assignmentObj.optJSONObject("orgUnit");
                if (null != orgUnitObj) {
                    orgUnitId = orgUnitObj.optString("id");
                    orgUnitName = orgUnitObj.optString("name");
                }
            }

            String lastSeen = source.optString("lastSeen", null);
            // org.json's optString renders a JSON null as the text "null", so that string is
            // skipped as well as a missing key; lastSeenDate then stays null.
            if (lastSeen != null && !lastSeen.equals("null")) {
                lastSeenDate = TitanUtils.extractDate(lastSeen);
            }
            model = TitanDeviceModel.parseModel(source.optString("model"));
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanUserTag.class);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof TitanUserTag) {
            TitanUserTag anotherUserTag = (TitanUserTag) o;
            return anotherUserTag.tagBeacon.id.equals(this.tagBeacon.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        String id = getId();
        return id != null ? id.hashCode() : 0;
    }

    public String getId() {
        return (tagBeacon != null) ? tagBeacon.id : null;
    }

    /**
     * A serial shorter than six characters is returned unchanged. A longer one keeps only its last
     * five characters, upper-cased: "ab12cd34" gives "2CD34" and "abcdef" gives "BCDEF". A missing
     * beacon or serial yields "".
     */
    public String getDisplayableSerialNumber() {
        if (tagBeacon != null) {
            String serialNumberForDisplay = tagBeacon.serialNumber;
            if (StringUtils.isNotEmpty(serialNumberForDisplay)) {
                if (serialNumberForDisplay.length() < 6) {
                    return serialNumberForDisplay;
                } else {
                    return serialNumberForDisplay.substring((serialNumberForDisplay.length() - 5)).toUpperCase();
                }
            }
        }
        return "";
    }

    public String getUserId() {
        return userId;
    }

    public TitanTagBeacon getTag() {
        return tagBeacon;
    }

    public Date getLastSeenDate() {
        return lastSeenDate;
    }

    public String getUserName() {
        return userName;
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public TitanDeviceModel getModel() {
        return model;
    }
}
