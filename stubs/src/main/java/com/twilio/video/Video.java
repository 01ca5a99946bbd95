// Stand-in for Twilio Video's Video: connects to a room stand-in holding the participants a test
// gives (setRoomParticipants) and everyone connected to the same room name in this JVM, as the
// identity the access token grants; or fails with the error it is told (setConnectFailure).
package com.twilio.video;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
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
        room.connect(identity(connectOptions.getAccessToken()), connectOptions, roomParticipants, connectFailure);
        return room;
    }

    /** The identity an access token grants: a JWT's grants.identity, or else the token itself. */
    static String identity(String accessToken) {
        String[] parts = accessToken == null ? new String[0] : accessToken.split("\\.");
        if (parts.length == 3) {
            try {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                return new JSONObject(payload).getJSONObject("grants").getString("identity");
            } catch (Exception e) {
                // not a token with an identity grant
            }
        }
        return accessToken;
    }
}
