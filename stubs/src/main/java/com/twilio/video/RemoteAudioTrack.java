// Stand-in for Twilio Video's RemoteAudioTrack.
package com.twilio.video;

public class RemoteAudioTrack extends AudioTrack {
    RemoteAudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
