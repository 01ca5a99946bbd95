// Stand-in for Twilio Video's RemoteDataTrackPublication: the track is set once subscribed.
package com.twilio.video;

public class RemoteDataTrackPublication {
    private final String sid;
    private final RemoteDataTrack track;
    private boolean subscribed;

    RemoteDataTrackPublication(String sid, String name) {
        this.sid = sid;
        this.track = new RemoteDataTrack(name);
    }

    void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    RemoteDataTrack track() {
        return track;
    }

    public String getTrackSid() {
        return sid;
    }

    public String getTrackName() {
        return track.getName();
    }

    public RemoteDataTrack getRemoteDataTrack() {
        return subscribed ? track : null;
    }
}
