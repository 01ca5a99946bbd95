// Stand-in for Twilio Voice's Voice: places a call stand-in, which connects, or fails with the
// error a test sets (setConnectFailure).
package com.twilio.voice;

import android.content.Context;

public abstract class Voice {
    private static CallException connectFailure;

    private Voice() {
    }

    /** Stand-in only: the next calls fail with this (null: they connect). */
    public static void setConnectFailure(CallException failure) {
        connectFailure = failure;
    }

    public static Call connect(Context context, String accessToken, Call.Listener listener) {
        Call call = new Call(listener);
        call.connect(connectFailure);
        return call;
    }
}
