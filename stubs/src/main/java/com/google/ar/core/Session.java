// Stand-in for ARCore's Session: a world whose camera stays at the origin and tracks while the
// session runs; it keeps the anchors made in it.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private final List<Anchor> anchors = new ArrayList<>();
    private Config config;
    private boolean running;

    public Session(Context context) throws UnavailableException {
        // Any other state throws not-compatible; ARCore throws more specific exceptions.
        if (ArCoreApk.getInstance().checkAvailability(context) != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            throw new UnavailableDeviceNotCompatibleException("This device is not capable of running AR.");
        }
        config = new Config(this);
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void resume() throws CameraNotAvailableException {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void close() {
        running = false;
        anchors.clear();
    }

    public Frame update() throws CameraNotAvailableException {
        // A paused session yields PAUSED tracking; ARCore throws SessionPausedException instead.
        return new Frame(new Camera(running ? TrackingState.TRACKING : TrackingState.PAUSED), System.nanoTime());
    }

    public Anchor createAnchor(Pose pose) {
        Anchor anchor = new Anchor(pose);
        anchors.add(anchor);
        return anchor;
    }
}
