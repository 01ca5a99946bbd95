// Stand-in for Twilio Video's LocalVideoTrack: the camera track; no frames are captured.
package com.twilio.video;

import android.content.Context;

import java.util.UUID;

public class LocalVideoTrack extends VideoTrack {
    private final CameraCapturer capturer;
    private boolean released;

    private LocalVideoTrack(String name, boolean enabled, CameraCapturer capturer) {
        super(name, enabled);
        this.capturer = capturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer) {
        return create(context, enabled, capturer, UUID.randomUUID().toString());
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer, String name) {
        return new LocalVideoTrack(name, enabled, capturer);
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
