// Stand-in for Okta OIDC's Tokens.
package com.okta.oidc;

public class Tokens {
    private final String accessToken;
    /**
     * Only the access token can be read back in this stub; Okta's Tokens also offers getIdToken
     * and getRefreshToken.
     */
    private final String idToken;
    private final String refreshToken;

    public Tokens(String accessToken, String idToken, String refreshToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
