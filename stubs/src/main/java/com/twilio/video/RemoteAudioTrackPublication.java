// Stand-in for Twilio Video's RemoteAudioTrackPublication: the track is set once subscribed.
package com.twilio.video;

public class RemoteAudioTrackPublication implements AudioTrackPublication {
    private final String sid;
    private final RemoteAudioTrack track;
    private boolean subscribed;

    RemoteAudioTrackPublication(String sid, String name, boolean enabled) {
        this.sid = sid;
        this.track = new RemoteAudioTrack(name, enabled);
    }

    void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    RemoteAudioTrack track() {
        return track;
    }

    @Override
    public AudioTrack getAudioTrack() {
        return getRemoteAudioTrack();
    }

    public RemoteAudioTrack getRemoteAudioTrack() {
        return subscribed ? track : null;
    }
}
