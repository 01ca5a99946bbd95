// Stand-in for Twilio Video's RemoteVideoTrack.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
