// Stand-in for ARCore's Frame: one update of the session.
package com.google.ar.core;

public class Frame {
    private final Camera camera;
    private final long timestamp;

    Frame(Camera camera, long timestamp) {
        this.camera = camera;
        this.timestamp = timestamp;
    }

    public Camera getCamera() {
        return camera;
    }
}
