/*
 * Holds a beacon UUID and an ordered list of time-limited tracing identities parsed from JSON, and
 * picks the first one still valid now. The optional single identity object is added before any
 * entries of the identities array, so it wins when several are unexpired.
 */
package swipe.android.titanHst.model.userinteractions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanBeaconTracingIdentity implements Serializable {
    public final String iBeaconUUID;
    List<TitanTracingIdentity> identities = new ArrayList<>();

    public TitanBeaconTracingIdentity(JSONObject jsonObject) {
        try {
            // optString returns an empty string, not null, when the key is missing.
            iBeaconUUID = jsonObject.optString("iBeaconUuid");
            JSONObject identityObject = jsonObject.optJSONObject("identity");
            if (identityObject != null) {
                TitanTracingIdentity identity = new TitanTracingIdentity(identityObject);
                identities.add(identity);
            }
            JSONArray identitiesArray = jsonObject.optJSONArray("identities");
            if (identitiesArray != null) {
                for (int i = 0; i < identitiesArray.length(); i++) {
                    JSONObject identityArrayObject = identitiesArray.getJSONObject(i);
                    TitanTracingIdentity identity = new TitanTracingIdentity(identityArrayObject);
                    identities.add(identity);
                }
            }
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanBeaconTracingIdentity.class, e.getMessage());
        }
    }

    public TitanTracingIdentity getCurrentIdentity() {
        long currentMs = System.currentTimeMillis();
        // Integer division truncates to whole seconds: 12,999 ms becomes 12, so expiration 13 is
        // still valid and 12 is not.
        long currentSeconds = currentMs / 1000;
        for (TitanTracingIdentity identity : identities) {
            // An expiration of 0, the default when missing, never matches.
            if (currentSeconds < identity.expiration) {
                return identity;
            }
        }
        // Null when there are no identities or all have expired.
        return null;
    }
}
