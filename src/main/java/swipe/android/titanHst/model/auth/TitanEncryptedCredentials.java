/*
 * Holds credential material as the six string fields a server sends in JSON, before any decoding.
 * The constructor reads them either from a top-level object or from one nested under
 * "secureTokens". toString writes them back as a flat JSON object. That flat form is accepted
 * again by the constructor, so the two round-trip.
 */
package swipe.android.titanHst.model.auth;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.exceptions.TitanObjectCreationException;

public class TitanEncryptedCredentials implements Serializable {
    public final String ca, pk, cert, random, accessToken, refreshToken;

    public TitanEncryptedCredentials(JSONObject json) {
        try {
            // Unwraps the "secureTokens" envelope when present, so both the wrapped and the flat
            // shape parse the same way.
            if (json.has("secureTokens"))
                json = json.getJSONObject("secureTokens");
            // getString throws when a key is missing, so all six keys are required. Any failure
            // becomes a TitanObjectCreationException that carries only the class, not the original
            // cause.
            this.ca = json.getString("ca");
            this.pk = json.getString("pk");
            this.cert = json.getString("cert");
            this.random = json.getString("random");
            this.accessToken = json.getString("accessToken");
            this.refreshToken = json.getString("refreshToken");
        } catch (Exception e) {
            throw new TitanObjectCreationException(TitanEncryptedCredentials.class);
        }
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("ca", ca);
            json.put("pk", pk);
            json.put("cert", cert);
            json.put("random", random);
            json.put("accessToken", accessToken);
            json.put("refreshToken", refreshToken);

            return json.toString();
        } catch (Exception e) {
            // Returns null instead of throwing if JSON building fails, so callers must handle a
            // null string.
            return null;
        }
    }
}
