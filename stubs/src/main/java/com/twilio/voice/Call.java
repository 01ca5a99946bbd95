// Stand-in for Twilio Voice's Call: a call that rings, connects and ends, telling its listener
// (posted to the main thread); no audio.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {
    public enum State {
        CONNECTING,
        RINGING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private State state = State.CONNECTING;

    Call(Listener listener) {
        this.listener = listener;
    }

    void connect(CallException failure) {
        handler.post(() -> {
            if (state != State.CONNECTING) {
                return;
            }
            if (failure != null) {
                state = State.DISCONNECTED;
                listener.onConnectFailure(this, failure);
                return;
            }
            state = State.RINGING;
            listener.onRinging(this);
            state = State.CONNECTED;
            listener.onConnected(this);
        });
    }

    /**
     * Ignored here, whereas in Twilio Voice this mutes the call's outgoing microphone audio.
     */
    public void mute(boolean mute) {
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
