/*
 * Parses one phone number entry from JSON into immutable fields, turning a missing or mistyped
 * required field into TitanObjectCreationException.
 */
package swipe.android.titanHst.model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanPhoneNumber implements Serializable {

    public final String id;
    public final String number;
    public final String countryCode;
    public final String extension;
    public final boolean useForSms;
    public final boolean useForVoice;
    public final TitanPhoneType phoneType;

    public TitanPhoneNumber(JSONObject phoneJson) {
        try {
            id = phoneJson.getString("id");
            number = phoneJson.getString("number");
            countryCode = phoneJson.getString("countryCode");
            String rawExtension = phoneJson.optString("extension", null);
            // The literal text "null" and the empty string both become a null extension, so
            // callers test only for null.
            extension = ("null".equals(rawExtension) || "".equals(rawExtension)) ? null : rawExtension;

            useForSms = phoneJson.getBoolean("useForSms");
            useForVoice = phoneJson.getBoolean("useForVoice");
            String phoneLabel = phoneJson.optString("label");
            // With no label the type is null, not OTHER; a present but unrecognised label becomes
            // OTHER through fromName.
            if(StringUtils.isNotEmpty(phoneLabel)){
                phoneType = TitanPhoneType.fromName(phoneLabel);
            }else{
                phoneType = null;
            }

        } catch (JSONException e) {
            throw new TitanObjectCreationException(TitanPhoneNumber.class);
        }
    }
}
