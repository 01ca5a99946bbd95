/*
 * Holds one single sign-on configuration read from JSON: a display name, a provider type, whether
 * sign-on is required, and the OAuth client id and issuer URL. Missing fields fall back to
 * defaults rather than failing, and any parsing error becomes a TitanObjectCreationException.
 */
package swipe.android.titanHst.model.user;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;
import swipe.android.titanHst.utils.TitanUtils;

public class TitanSSO {
    private String name;
    private SSOType type;
    private boolean required;
    private String oauthClientId;
    private String oauthIssuerUrl;

    public TitanSSO(JSONObject jsonObject) {
        try {
            name = TitanUtils.optString(jsonObject, "name", "");
            String typeString = TitanUtils.optString(jsonObject, "type", null);
            // The non-empty guard keeps null away from the switch in fromString, which would throw
            // on null. An absent or empty type leaves type null.
            if (StringUtils.isNotEmpty(typeString)) {
                type = SSOType.fromString(typeString);
            }
            // Sign-on counts as required unless the JSON explicitly says otherwise.
            required = jsonObject.optBoolean("required", true);
            oauthClientId =  TitanUtils.optString(jsonObject, "oauthClientId", null);
            oauthIssuerUrl =  TitanUtils.optString(jsonObject, "oauthIssuerUrl", null);
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanSSO.class, e.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public SSOType getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    public String getOauthIssuerUrl() {
        return oauthIssuerUrl;
    }

    public enum SSOType {
        OKTA,
        MICROSOFT,
        GOOGLE;

        /**
         * Matching is exact and case-sensitive: "GOOGLE" gives GOOGLE, while "google" or any other
         * unlisted value gives null.
         */
        public static SSOType fromString(String value) {

            switch (value) {
                case "OKTA":
                    return OKTA;
                case "MICROSOFT":
                    return MICROSOFT;
                case "GOOGLE":
                    return GOOGLE;
            }

            return null;
        }
    }
}
