// Stand-in for Twilio Video's LocalAudioTrack: the microphone track; nothing is recorded.
package com.twilio.video;

import android.content.Context;

import java.util.UUID;

public class LocalAudioTrack extends AudioTrack {
    private boolean released;

    private LocalAudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return create(context, enabled, UUID.randomUUID().toString());
    }

    public static LocalAudioTrack create(Context context, boolean enabled, String name) {
        return new LocalAudioTrack(name, enabled);
    }

    public boolean enable(boolean enabled) {
        if (released) {
            return false;
        }
        setEnabled(enabled);
        return true;
    }

    public void release() {
        released = true;
    }
}
