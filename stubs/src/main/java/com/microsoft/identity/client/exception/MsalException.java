// Stand-in for MSAL's MsalException.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    /**
     * Kept but never readable here, whereas MSAL's MsalException returns it from getErrorCode.
     */
    private final String errorCode;

    public MsalException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }
}
