// Stand-in for Twilio Video's RemoteVideoTrackPublication: the track is set once subscribed.
package com.twilio.video;

public class RemoteVideoTrackPublication implements VideoTrackPublication {
    private final String sid;
    private final RemoteVideoTrack track;
    private boolean subscribed;

    RemoteVideoTrackPublication(String sid, String name, boolean enabled) {
        this.sid = sid;
        this.track = new RemoteVideoTrack(name, enabled);
    }

    void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    RemoteVideoTrack track() {
        return track;
    }

    @Override
    public VideoTrack getVideoTrack() {
        return getRemoteVideoTrack();
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return subscribed ? track : null;
    }
}
