// Stand-in for Twilio Video's Participant.
package com.twilio.video;

import java.util.List;

public interface Participant {
    String getIdentity();

    String getSid();

    List<AudioTrackPublication> getAudioTracks();

    List<VideoTrackPublication> getVideoTracks();
}
