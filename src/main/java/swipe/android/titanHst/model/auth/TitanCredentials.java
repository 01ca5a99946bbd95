/*
 * Holds a full credential set: a CA certificate, raw certificate bytes, a public and private key
 * pair, an opaque byte key, and the access and refresh tokens. Every field is public and final, so
 * the object cannot change after construction. The class exposes the tokens through
 * TitanAuthentication so callers can use it interchangeably with TitanLegacyCredentials. It is
 * Serializable, so each field type must also serialize for the whole object to be written out.
 */
package swipe.android.titanHst.model.auth;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class TitanCredentials implements TitanAuthentication, Serializable {
    public final X509Certificate ca;
    public final byte[] key;
    public final PublicKey publicKey;
    public final PrivateKey privateKey;
    public final String accessToken, refreshToken;
    public final byte[] certificateData;

    /**
     * Stores each argument as given. There are no null checks, and byte arrays are kept by
     * reference, so later changes to a caller's array show through here.
     */
    public TitanCredentials(X509Certificate ca, byte[] certificateData, PublicKey publicKey, PrivateKey privateKey, String accessToken, String refreshToken, byte[] key) {
        this.ca = ca;
        this.key = key;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.certificateData = certificateData;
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
