/*
 * Parses an alert button's registration. It reads the required "user" object into a
 * TitanAlertButtonUser and an optional "orgUnit" object for the unit's id and name; failures are
 * logged and swallowed.
 */
package swipe.android.titanHst.model.hardware;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class TitanAlertButtonRegistration implements Serializable {

    private static final String TAG = TitanAlertButtonRegistration.class.getSimpleName();
    private String orgUnitName;
    private String orgUnitId;
    private TitanAlertButtonUser user;

    public TitanAlertButtonRegistration(JSONObject source) {
        try {
            // The user is parsed first. A missing "user" throws before the org unit is read,
            // leaving all three fields null.
            this.user = new TitanAlertButtonUser(source.getJSONObject("user"));

            JSONObject orgObj = source.optJSONObject("orgUnit");
            if (orgObj != null) {
                // optString without a fallback gives "" for a missing key. Both fields stay null
                // when there is no "orgUnit" object.
                this.orgUnitId  = orgObj.optString("id");
                this.orgUnitName = orgObj.optString("name");
            }
        } catch (Exception e) {
            Log.d(TAG, "TitanAlertButtonRegistration: failed to parse due to: " + source + "\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public TitanAlertButtonUser getUser() {
        return user;
    }
}
