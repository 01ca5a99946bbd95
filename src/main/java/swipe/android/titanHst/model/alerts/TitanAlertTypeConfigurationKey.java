package swipe.android.titanHst.model.alerts;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Text settings of an alert type, keyed by their name in the type's "configuration" object.
 */
public enum TitanAlertTypeConfigurationKey implements Serializable {

    PROMPT_TEXT("promptText");

    final String propertyName;

    TitanAlertTypeConfigurationKey(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * A null object gives an empty map. Keys that are absent or JSON null are left out; unknown
     * keys are ignored.
     */
    public static Map<TitanAlertTypeConfigurationKey, String> configurationsFrom(JSONObject json) {
        Map<TitanAlertTypeConfigurationKey, String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        for (TitanAlertTypeConfigurationKey key : values()) {
            if (json.has(key.propertyName) && !json.isNull(key.propertyName)) {
                map.put(key, json.optString(key.propertyName));
            }
        }
        return map;
    }
}
