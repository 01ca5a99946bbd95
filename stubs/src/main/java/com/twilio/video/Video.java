// Stand-in for Twilio Video's Video: connects to a room stand-in holding the participants a test
// gives (setRoomParticipants), or fails with the error it is told (setConnectFailure).
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class Video {
    private static List<RemoteParticipant> roomParticipants = new ArrayList<>();
    private static TwilioException connectFailure;

    private Video() {
    }

    /** Stand-in only: the participants already in the next rooms connected to. */
    public static void setRoomParticipants(List<RemoteParticipant> participants) {
        roomParticipants = participants == null ? new ArrayList<>() : new ArrayList<>(participants);
    }

    /** Stand-in only: the next connects fail with this (null: they succeed). */
    public static void setConnectFailure(TwilioException failure) {
        connectFailure = failure;
    }

    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        if (roomListener == null) {
            throw new NullPointerException("roomListener must not be null");
        }
        Room room = new Room(connectOptions.getRoomName(), roomListener);
        room.connect(roomParticipants, connectFailure);
        return room;
    }
}
