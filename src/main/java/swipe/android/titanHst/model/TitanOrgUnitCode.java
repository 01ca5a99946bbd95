/*
 * Parses one org unit code entry, with its enabled, SOS and tip flags, from JSON, and fails with
 * TitanObjectCreationException if any of the four fields is missing or mistyped. TextTipSetting
 * turns the tip setting text into a fixed choice, and equality rests on the code string alone.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanOrgUnitCode implements Serializable {
    public static final String TAG = "TitanOrgUnitCode";

    public final String code;
    public final boolean enabled;
    public final boolean textSosEnabled;
    public final TextTipSetting textTipSetting;

    public TitanOrgUnitCode(JSONObject codeJson) {
        try {
            code = codeJson.getString("code");
            enabled = codeJson.getBoolean("enabled");
            textSosEnabled = codeJson.getBoolean("textSosEnabled");
            textTipSetting = TextTipSetting.getSetting(codeJson.getString("textTipSetting"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TitanObjectCreationException(TitanOrgUnitCode.class);
        }
    }

    public enum TextTipSetting {
        ANONYMOUS,NON_ANONYMOUS,DISABLED;
        /**
         * Matching ignores case, so "Non_Anonymous" gives NON_ANONYMOUS. Null, empty and unknown
         * text all give DISABLED rather than failing.
         */
        public static TextTipSetting getSetting(String settingName){
            if(settingName == null || settingName.length() == 0){
                return DISABLED;
            }
            switch (settingName.toLowerCase()) {
                case "anonymous":
                    return ANONYMOUS;
                case "non_anonymous":
                    return NON_ANONYMOUS;
                default:
                    return DISABLED;
            }
        }
    }

    /**
     * Only code is compared, so two entries with the same code but different flags are equal;
     * hashCode uses the same field.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o != null && o instanceof TitanOrgUnitCode)) {
            return false;
        } else if (o == this) {
            return true;
        } else if (code.equals(((TitanOrgUnitCode) o).code)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
