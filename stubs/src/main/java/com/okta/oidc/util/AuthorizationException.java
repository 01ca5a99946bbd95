// Stand-in for Okta OIDC's AuthorizationException.
package com.okta.oidc.util;

public class AuthorizationException extends Exception {
    public final String error;
    public final String errorDescription;

    /**
     * Keeps only error and errorDescription. The library's exception also has type, code and
     * errorUri fields and a root cause.
     */
    public AuthorizationException(String error, String errorDescription) {
        super(errorDescription);
        this.error = error;
        this.errorDescription = errorDescription;
    }
}
