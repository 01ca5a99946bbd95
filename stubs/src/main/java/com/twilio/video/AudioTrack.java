// Stand-in for Twilio Video's AudioTrack.
package com.twilio.video;

public abstract class AudioTrack extends Track {
    AudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
