/*
 * Holds a named emergency phone number. isCustom is true when the number was read from JSON and
 * false when it came from the two-string constructor.
 */
package swipe.android.titanHst.model.alerts;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanCustomAlertEmergencyNumber implements Serializable {
    public final String name;
    public final String number;
    public final boolean isCustom;

    public TitanCustomAlertEmergencyNumber(String name, String number) {
        this.name = name;
        this.number = number;
        isCustom = false;
    }

    public TitanCustomAlertEmergencyNumber(JSONObject jsonObject) {
        try {
            // A missing name or number becomes an empty string rather than failing.
            this.name = jsonObject.optString("name");
            this.number = jsonObject.optString("number");
            isCustom = true;
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanCustomAlertEmergencyNumber.class);
        }
    }
}
