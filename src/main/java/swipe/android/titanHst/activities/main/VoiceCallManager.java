/*
 * Runs one voice call at a time and passes its state on to listeners. Callers store the call
 * details with setNewCallData. startVoiceCall then connects with the stored access token and
 * registers this object for the call's callbacks. The connect, failure and disconnect callbacks
 * update activeCall and notify the primary listener, then the secondary one. The primary listener
 * lasts as long as the manager. The secondary listener is dropped after every disconnect or failed
 * connect, so it must be set again for each call.
 */
package swipe.android.titanHst.activities.main;

import android.content.Intent;
import android.util.Log;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.Voice;

import swipe.android.titanHst.TitanApplication;

public class VoiceCallManager implements Call.Listener {

    public static String TAG = "VoiceCallManager";

    public interface PrimaryVoiceCallManagerListener extends VoiceCallManagerListener {
        void voiceCallChatSelected();
    }

    public interface VoiceCallManagerListener {
        void onCallConnected();
        void onCallDisconnected();
    }

    private String callHeaderName;
    private String callSubHeaderName;

    private CallType callType;

    public Object referenceObject;

    // Whether or not the active call is on speaker
    private boolean isOnSpeaker;

    private VoiceCallManagerListener secondaryListener;
    private PrimaryVoiceCallManagerListener primaryListener;

    private String twilioAccessToken;

    /**
     * Starts empty, is replaced by setNewCallData, and becomes null after endCall.
     */
    public String referenceId = "";

    public Call activeCall;
    private Intent voiceCallActivityIntent;

    // region Init

    public VoiceCallManager(PrimaryVoiceCallManagerListener primaryListener) {
        this.primaryListener = primaryListener;
    }

    /**
     * Only stores the details. Nothing connects until startVoiceCall, which uses the
     * twilioAccessToken set here.
     */
    public void setNewCallData(CallType callType, Object referenceObject, String twilioAccessToken, String referenceId, String callHeaderName, String callSubHeaderName) {
        this.callType = callType;
        this.referenceObject = referenceObject;
        this.twilioAccessToken = twilioAccessToken;
        this.referenceId = referenceId;
        this.callHeaderName = callHeaderName;
        this.callSubHeaderName = callSubHeaderName;
    }

    public void goToChat() {
        this.primaryListener.voiceCallChatSelected();
    }

    /**
     * The primary listener is always told before the secondary one, and either one is skipped
     * while it is null.
     */
    private void listeners_OnCallConnected() {

        if (this.primaryListener != null) {
            this.primaryListener.onCallConnected();
        }

        if (this.secondaryListener != null) {
            this.secondaryListener.onCallConnected();
        }
    }

    private void listeners_OnCallDisconnected() {

        if (this.primaryListener != null) {
            this.primaryListener.onCallDisconnected();
        }

        if (this.secondaryListener != null) {
            this.secondaryListener.onCallDisconnected();
        }
    }

    public void startVoiceCall() {
        // No second connection is made while a call is held. activeCall is set from connect's
        // return right away, so repeated calls before onConnected also do nothing.
        if (this.activeCall == null) {
            this.activeCall = Voice.connect(TitanApplication.getContext(), this.twilioAccessToken, this);
        }
    }

    /**
     * Listeners are told of a disconnect even when no call was held, and then the per-call details
     * are cleared. callType, referenceObject and the activity intent keep their values.
     */
    public void endCall() {
        if (this.activeCall != null) {
            this.activeCall.disconnect();
            this.activeCall = null;
        }
        this.listeners_OnCallDisconnected();

        this.twilioAccessToken = null;
        this.secondaryListener = null;
        this.referenceId = null;
        this.callHeaderName = null;
        this.callSubHeaderName = null;
        isOnSpeaker = false;
    }

    public void setCallMute(boolean isMute) {
        if (activeCall != null) {
            activeCall.mute(isMute);
        }
    }

    @Override
    public void onRinging(Call call) {
        Log.d(TAG, "onRinging: Ringing in call.");
    }

    @Override
    public void onConnected(Call call) {
        // The call is stored before listeners are notified, so isCallActive is already true when
        // they run.
        this.activeCall = call;
        this.listeners_OnCallConnected();
    }

    @Override
    public void onConnectFailure(Call call, CallException e) {
        TitanApplication.log("Error connecting audio call: " + e.getErrorCode() + " " + e.getMessage());
        // A failed connect clears activeCall so startVoiceCall can try again. Listeners get it as
        // a disconnect.
        this.activeCall = null;
        this.listeners_OnCallDisconnected();
        this.secondaryListener = null;
    }

    @Override
    public void onReconnecting(Call call, CallException e) {
        Log.d(TAG, "onReconnecting: Reconnecting to call.");
    }

    @Override
    public void onReconnected(Call call) {
        Log.d(TAG, "onReconnected: Reconnected to call.");
    }

    @Override
    public void onDisconnected(Call call, CallException e) {
        // e may be null, and only a non-null error is logged. Listeners are told before the
        // secondary one is released.
        this.activeCall = null;
        if (e != null) {
            TitanApplication.log("Error on audio call connection: " + e.getErrorCode() + " " + e.getMessage());
        }
        this.listeners_OnCallDisconnected();
        this.secondaryListener = null;
    }

    // endregion

    // region Getters and Setters

    boolean isCallActive() {
        return this.activeCall != null;
    }

    public void setSecondaryVoiceCallManagerListener(VoiceCallManagerListener listener) {
        this.secondaryListener = listener;
    }

    public String getCallHeaderName() {
        return callHeaderName;
    }

    public String getCallSubHeaderName() {
        return callSubHeaderName;
    }

    public Intent getVoiceCallActivityIntent() {
        return voiceCallActivityIntent;
    }

    public void setVoiceCallActivityIntent(Intent voiceCallActivityIntent) {
        this.voiceCallActivityIntent = voiceCallActivityIntent;
    }

    public CallType getCallType() {
        return this.callType;
    }

    /**
     * This is only a stored flag: setting it does not change audio routing here. endCall resets it
     * to false.
     */
    public boolean isOnSpeaker() {
        return isOnSpeaker;
    }

    public void setOnSpeaker(boolean onSpeaker) {
        isOnSpeaker = onSpeaker;
    }

    // endregion
}
