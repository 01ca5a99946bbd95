/*
 * Holds one extra safety status defined by an org unit, parsed from JSON.
 */
package swipe.android.titanHst.model.populationstatus;

import java.io.Serializable;

import org.json.JSONObject;

public class TitanSafetyStatusOption implements Serializable {

    public final String text;
    public final String value;
    public final boolean locationRequired;

    public TitanSafetyStatusOption(JSONObject statusOptionJson) {
        // A null JSON gives null text and value with locationRequired false, whereas a JSON
        // lacking locationRequired defaults it to true.
        if (statusOptionJson == null) {
            this.text = null;
            this.value = null;
            this.locationRequired = false;
        } else {
            // Missing keys give null rather than an empty string, so fromValue skips such options.
            this.text = statusOptionJson.optString("text", null);
            this.value = statusOptionJson.optString("value", null);
            this.locationRequired = statusOptionJson.optBoolean("locationRequired", true);
        }

    }
}
