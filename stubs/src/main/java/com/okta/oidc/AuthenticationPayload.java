// Stand-in for Okta OIDC's AuthenticationPayload.
package com.okta.oidc;

public class AuthenticationPayload {
    private final String loginHint;

    private AuthenticationPayload(String loginHint) {
        this.loginHint = loginHint;
    }

    public static class Builder {
        private String loginHint;

        public Builder setLoginHint(String loginHint) {
            this.loginHint = loginHint;
            return this;
        }

        public AuthenticationPayload build() {
            return new AuthenticationPayload(loginHint);
        }
    }
}
