/*
 * Keeps user preferences parsed from JSON, currently just the app file cache size in megabytes.
 * The constructor and update share one parser, so later responses can refresh the value in place.
 */
package swipe.android.titanHst.model.user;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanUserPreferences implements Serializable {
    private static final String TAG = TitanUserPreferences.class.getSimpleName();

    private Integer appFilesCacheSizeMegabytes;

    public TitanUserPreferences(JSONObject jsonObject) {
        this.appFilesCacheSizeMegabytes = null;
        parseJson(jsonObject);
    }

    /**
     * When the JSON has no preferences object, the cache size is left unchanged. Only a present
     * preferences object replaces it.
     */
    public void update(JSONObject jsonObject) {
        parseJson(jsonObject);
    }

    private void parseJson(JSONObject jsonObject) {
        try {
            JSONObject preferencesJson = jsonObject.optJSONObject("preferences");
            if (preferencesJson != null) {
                // The value comes from TitanUtils.optInt_NonZero with null as its fallback, so
                // callers of the getter must handle null.
                appFilesCacheSizeMegabytes = TitanUtils.optInt_NonZero(preferencesJson, "appFilesCacheSizeMegabytes", null);
            }

        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanUserPreferences.class, e.getMessage());
        }
    }

    public Integer getAppFilesCacheSizeMegabytes() {
        return appFilesCacheSizeMegabytes;
    }
}
