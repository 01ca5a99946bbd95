// Stand-in for Twilio Video's VideoTrackPublication.
package com.twilio.video;

public interface VideoTrackPublication {
    VideoTrack getVideoTrack();
}
