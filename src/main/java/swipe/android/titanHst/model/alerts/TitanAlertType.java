/*
 * Parses an alert type from JSON: name, display order, icon, permission flags, an emergency-call
 * prompt, and a configuration map keyed by TitanAlertTypeConfigurationKey. Only id and name are
 * required; a missing one throws TitanObjectCreationException. The TitanCore reference is stored
 * before parsing begins. Equality and hashing use the id alone, so two types with the same id but
 * different settings compare equal.
 */
package swipe.android.titanHst.model.alerts;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.model.TitanCore;

public class TitanAlertType implements Serializable {
    public final String id;
    public final String name;
    public final int order;
    public final String icon;
    public Map<TitanAlertTypeConfigurationKey, String> configuration;

    public final boolean canSend;

    public final boolean canReceive;
    public final boolean promptForEmergencyCall;

    public final TitanCore core;

    public TitanAlertType(JSONObject jsonObject, TitanCore core) {
        this.core = core;
        try {
            this.id = jsonObject.getString("id");
            this.name = jsonObject.getString("name");
        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanAlertType.class);
        }

        // Missing keys fall back to defaults: order 999, an empty icon, and false for the
        // emergency-call prompt, canSend and canReceive.
        this.order = jsonObject.optInt("displayOrder", 999);
        this.icon = jsonObject.optString("icon", "");
        this.promptForEmergencyCall = jsonObject.optBoolean("emergencyCall", false);

        // When configuration is absent, optJSONObject returns null, and that null is passed on to
        // configurationsFrom.
        JSONObject configJsonObject = jsonObject.optJSONObject("configuration");

        configuration = TitanAlertTypeConfigurationKey.configurationsFrom(configJsonObject);

        canSend = jsonObject.optBoolean("canSend", false);
        canReceive = jsonObject.optBoolean("canReceive", false);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TitanAlertType)) {
            return false;
        }
        return (other == this || ((TitanAlertType) other).id.equals(this.id));
    }
}
