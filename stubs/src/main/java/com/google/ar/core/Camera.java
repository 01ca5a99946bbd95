// Stand-in for ARCore's Camera: the stand-in camera stays at the world origin.
package com.google.ar.core;

public class Camera {
    private final TrackingState trackingState;

    Camera(TrackingState trackingState) {
        this.trackingState = trackingState;
    }

    public Pose getDisplayOrientedPose() {
        return Pose.IDENTITY;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }
}
