// Stand-in for Twilio Video's AudioTrackPublication.
package com.twilio.video;

public interface AudioTrackPublication {
    String getTrackSid();

    String getTrackName();

    boolean isTrackEnabled();

    AudioTrack getAudioTrack();
}
