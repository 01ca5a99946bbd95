/*
 * Bundles a voice call with its reference id and its call type.
 */
package swipe.android.titanHst.activities.main;

import com.twilio.voice.Call;

class ActiveCall {
    String referenceId;
    Call call;
    CallType type;

    ActiveCall(String rId, Call c, CallType t) {
        referenceId = rId;
        call = c;
        type = t;
    }
}
