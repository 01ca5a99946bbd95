/*
 * Contract for whatever owns the current call: read it, start one from the call details, or end
 * it.
 */
package swipe.android.titanHst.activities.main;

public interface VoiceCallHolder {
    ActiveCall getActiveCall();
    void startCall(CallType type, Object referenceObject, String voiceToken, String referenceId, String callerName, String callerDetailedName);
    void endCall();
}
