// Stand-in for Okta OIDC's AuthorizationStatus.
package com.okta.oidc;

public enum AuthorizationStatus {
    AUTHORIZED,
    SIGNED_OUT,
    CANCELED,
    ERROR,
    EMAIL_VERIFICATION_AUTHENTICATED,
    EMAIL_VERIFICATION_UNAUTHENTICATED
}
