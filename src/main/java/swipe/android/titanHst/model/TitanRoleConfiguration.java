package swipe.android.titanHst.model;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Representation of an Organization User's role configuration
 */
public class TitanRoleConfiguration implements Serializable {

    /***
     * Organization user role login instructions
     */
    public final String loginInstructions;

    /***
     * @param json JSONObject representing the organization user role configuration
     */
    public TitanRoleConfiguration(JSONObject json) {

        try {
            // Only loginInstructions is read. Any exception while reading it, not only
            // JSONException, is reported as TitanObjectCreationException.
            this.loginInstructions = TitanUtils.optString(json, "loginInstructions", null);
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanRoleConfiguration.class);
        }
    }
}
