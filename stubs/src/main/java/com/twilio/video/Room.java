// Stand-in for Twilio Video's Room: holds the participants given to Video and tells its listener,
// posted to the main thread, as a room would.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Room {
    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private final Listener listener;
    private final List<RemoteParticipant> participants = new ArrayList<>();
    private State state = State.CONNECTING;

    Room(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    void connect(List<RemoteParticipant> present, TwilioException failure) {
        handler.post(() -> {
            if (state != State.CONNECTING) {
                return;
            }
            if (failure != null) {
                state = State.DISCONNECTED;
                listener.onConnectFailure(this, failure);
                return;
            }
            participants.addAll(present);
            state = State.CONNECTED;
            listener.onConnected(this);
        });
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(participants);
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        state = State.DISCONNECTED;
        handler.post(() -> listener.onDisconnected(this, null));
    }

    /** Stand-in only: someone joins the connected room. */
    public void addRemoteParticipant(RemoteParticipant participant) {
        handler.post(() -> {
            if (state != State.CONNECTED) {
                return;
            }
            participant.setConnected(true);
            participants.add(participant);
            listener.onParticipantConnected(this, participant);
        });
    }

    /** Stand-in only: someone leaves the room. */
    public void removeRemoteParticipant(RemoteParticipant participant) {
        handler.post(() -> {
            if (participants.remove(participant)) {
                participant.setConnected(false);
                listener.onParticipantDisconnected(this, participant);
            }
        });
    }
}
