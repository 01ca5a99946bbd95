// Stand-in for Twilio Video's TwilioException.
package com.twilio.video;

public class TwilioException extends Exception {
    private final int code;
    private final String explanation;

    public TwilioException(int code, String message, String explanation) {
        super(message);
        this.code = code;
        this.explanation = explanation;
    }
}
