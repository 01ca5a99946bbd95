// Stand-in for Twilio Video's RemoteParticipant: someone in the room, made by a test with the
// tracks they publish. Once a listener is set, each published track is reported published and
// subscribed (posted to the main thread), as the real SDK does after joining.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RemoteParticipant implements Participant {
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException);

        void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException);

        void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);

        default void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
        }

        void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);

        void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException);

        void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);

        void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String identity;
    private final String sid;
    private final List<RemoteAudioTrackPublication> audio = new ArrayList<>();
    private final List<RemoteVideoTrackPublication> video = new ArrayList<>();
    private final List<RemoteDataTrackPublication> data = new ArrayList<>();
    private Listener listener;
    private boolean connected = true;
    private int nextTrack = 1;

    /** Stand-in only. */
    public RemoteParticipant(String identity, String sid) {
        this.identity = identity;
        this.sid = sid;
    }

    /** Stand-in only: the participant publishes an audio track. */
    public RemoteAudioTrackPublication addAudioTrack(String name, boolean enabled) {
        RemoteAudioTrackPublication publication = new RemoteAudioTrackPublication("MT" + sid + nextTrack++, name, enabled);
        audio.add(publication);
        if (listener != null) {
            subscribe(publication);
        }
        return publication;
    }

    /** Stand-in only: the participant publishes a video track. */
    public RemoteVideoTrackPublication addVideoTrack(String name, boolean enabled) {
        RemoteVideoTrackPublication publication = new RemoteVideoTrackPublication("MT" + sid + nextTrack++, name, enabled);
        video.add(publication);
        if (listener != null) {
            subscribe(publication);
        }
        return publication;
    }

    private interface Call {
        void on(Listener listener);
    }

    private void post(Call call) {
        handler.post(() -> {
            if (listener != null) {
                call.on(listener);
            }
        });
    }

    private void subscribe(RemoteAudioTrackPublication p) {
        post(l -> {
            l.onAudioTrackPublished(this, p);
            p.setSubscribed(true);
            l.onAudioTrackSubscribed(this, p, p.track());
        });
    }

    private void subscribe(RemoteVideoTrackPublication p) {
        post(l -> {
            l.onVideoTrackPublished(this, p);
            p.setSubscribed(true);
            l.onVideoTrackSubscribed(this, p, p.track());
        });
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public String getSid() {
        return sid;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public List<AudioTrackPublication> getAudioTracks() {
        return new ArrayList<>(audio);
    }

    @Override
    public List<VideoTrackPublication> getVideoTracks() {
        return new ArrayList<>(video);
    }

    public List<RemoteDataTrackPublication> getRemoteDataTracks() {
        return new ArrayList<>(data);
    }

    public void setListener(Listener listener) {
        boolean first = this.listener == null;
        this.listener = listener;
        // Only audio and video publications are replayed, and nothing here ever fills the data
        // list, so no data-track callback is made; Twilio's participant also reports the data
        // tracks it publishes and their subscriptions.
        if (first && listener != null) {
            for (RemoteAudioTrackPublication p : audio) {
                subscribe(p);
            }
            for (RemoteVideoTrackPublication p : video) {
                subscribe(p);
            }
        }
    }
}
