/*
 * Holds only an access token and a refresh token, with no key material. It can be built directly
 * or from a JSON object with "accessToken" and "refreshToken" keys. Both keys are required in the
 * JSON path, and a missing one raises TitanObjectCreationException.
 */
package swipe.android.titanHst.model.auth;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanLegacyCredentials implements TitanAuthentication, Serializable {
    public final String accessToken;
    public final String refreshToken;

    /**
     * Accepts nulls without checking; the getters return them unchanged.
     */
    public TitanLegacyCredentials(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public TitanLegacyCredentials(JSONObject json) {
        try {
            this.accessToken = json.getString("accessToken");
            this.refreshToken = json.getString("refreshToken");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanLegacyCredentials.class);
        }
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }
}
