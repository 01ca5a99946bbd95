// Stand-in for Twilio Video's VideoTrackPublication.
package com.twilio.video;

public interface VideoTrackPublication {
    String getTrackSid();

    String getTrackName();

    boolean isTrackEnabled();

    VideoTrack getVideoTrack();
}
