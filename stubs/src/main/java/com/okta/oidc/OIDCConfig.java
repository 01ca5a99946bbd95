// Stand-in for Okta OIDC's OIDCConfig.
package com.okta.oidc;

public class OIDCConfig {
    private final String clientId;
    private final String redirectUri;
    private final String endSessionRedirectUri;
    private final String[] scopes;
    private final String discoveryUri;

    private OIDCConfig(Builder b) {
        clientId = b.clientId;
        redirectUri = b.redirectUri;
        endSessionRedirectUri = b.endSessionRedirectUri;
        scopes = b.scopes;
        discoveryUri = b.discoveryUri;
    }

    public static class Builder {
        private String clientId;
        private String redirectUri;
        private String endSessionRedirectUri;
        private String[] scopes = new String[0];
        private String discoveryUri;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder endSessionRedirectUri(String uri) {
            this.endSessionRedirectUri = uri;
            return this;
        }

        public Builder scopes(String... scopes) {
            this.scopes = scopes.clone();
            return this;
        }

        public Builder discoveryUri(String discoveryUri) {
            this.discoveryUri = discoveryUri;
            return this;
        }

        public OIDCConfig create() {
            if (clientId == null || redirectUri == null || discoveryUri == null) {
                throw new IllegalStateException("No client id, redirect uri or discovery uri specified");
            }
            return new OIDCConfig(this);
        }
    }
}
