/*
 * Reads a beacon major, minor and expiration from JSON into final fields; missing strings become
 * empty and missing expiration becomes 0.
 */
package swipe.android.titanHst.model.userinteractions;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanTracingIdentity implements Serializable {
    public final String major;
    public final String minor;
    public final int expiration;

    public TitanTracingIdentity(JSONObject jsonObject) {
        try {
            major = jsonObject.optString("major");
            minor = jsonObject.optString("minor");
            // expiration is compared with epoch seconds by TitanBeaconTracingIdentity; values that
            // cannot be read as a number also give 0.
            expiration = jsonObject.optInt("expiration", 0);
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanTracingIdentity.class, e.getMessage());
        }
    }
}
