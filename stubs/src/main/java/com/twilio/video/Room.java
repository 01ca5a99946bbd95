// Stand-in for Twilio Video's Room: holds the participants given to Video and the other rooms of
// the same name connected in this JVM (each seen as a remote participant publishing its local
// tracks), and tells its listener, posted to the main thread, as a room would.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

        /**
         * Nothing here calls this or sets the RECONNECTING state; Twilio's room does when its
         * connection drops and is being restored.
         */
        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        /**
         * This and onRecordingStopped are never called here; Twilio's room calls them when the
         * room's recording starts or stops.
         */
        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    /** The connected rooms of each name: the participants who share it. */
    private static final Map<String, List<Room>> OPEN = new HashMap<>();
    private static int nextSid = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Room, RemoteParticipant> peers = new HashMap<>();
    private String identity;
    private ConnectOptions options;
    private final String name;
    private final Listener listener;
    private final List<RemoteParticipant> participants = new ArrayList<>();
    private State state = State.CONNECTING;

    Room(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    void connect(String identity, ConnectOptions options, List<RemoteParticipant> present, TwilioException failure) {
        this.identity = identity;
        this.options = options;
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
            List<Room> others = OPEN.computeIfAbsent(name, n -> new ArrayList<>());
            for (Room other : others) {
                RemoteParticipant seen = other.asRemote();
                peers.put(other, seen);
                participants.add(seen);
                RemoteParticipant joining = asRemote();
                other.peers.put(this, joining);
                other.addRemoteParticipant(joining);
            }
            others.add(this);
            state = State.CONNECTED;
            listener.onConnected(this);
        });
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
        List<Room> others = OPEN.getOrDefault(name, new ArrayList<>());
        others.remove(this);
        for (Room other : others) {
            other.removeRemoteParticipant(other.peers.remove(this));
        }
        handler.post(() -> listener.onDisconnected(this, null));
    }

    /** This room's local participant as the others see it: its identity and published tracks. */
    private RemoteParticipant asRemote() {
        RemoteParticipant participant = new RemoteParticipant(identity, "PA" + nextSid++);
        for (LocalVideoTrack track : options.getVideoTracks()) {
            participant.addVideoTrack(track.getName(), track.isEnabled());
        }
        for (LocalAudioTrack track : options.getAudioTracks()) {
            participant.addAudioTrack(track.getName(), track.isEnabled());
        }
        return participant;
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
