package swipe.android.titanHst.model.hardware;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

/**
 * The user an alert button is registered to. "name" is required; any failure becomes
 * TitanObjectCreationException.
 */
public class TitanAlertButtonUser implements Serializable {
    private final String name;

    public TitanAlertButtonUser(JSONObject source) {
        try {
            this.name = source.getString("name");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanAlertButtonUser.class);
        }
    }

    public String getName() {
        return name;
    }
}
