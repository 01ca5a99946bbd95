/*
 * Reads the id, name, phone and role of the user attached to an alert marker, each through
 * TitanUtils.optString instead of a required getter. Any exception raised while reading is
 * rethrown as TitanObjectCreationException naming this class, so a marker that contains a bad user
 * fails as a whole.
 */
package swipe.android.titanHst.model.alerts;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanAlertMarkerUser implements Serializable {

    private final String id;
    private String name;
    private String phone;
    private String role;

    public TitanAlertMarkerUser(JSONObject user) {
        try {
            this.id = TitanUtils.optString(user, "id");
            this.name = TitanUtils.optString(user, "name");
            this.phone = TitanUtils.optString(user, "phone");
            this.role = TitanUtils.optString(user, "role");

        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanAlertMarkerUser.class);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getRole() {
        return role;
    }
}
