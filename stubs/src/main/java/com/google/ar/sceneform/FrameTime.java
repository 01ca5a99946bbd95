// Stand-in for Sceneform's FrameTime.
package com.google.ar.sceneform;

/**
 * Unlike Sceneform's FrameTime, this stub offers no getters for its times.
 */
public class FrameTime {
    private final long startNanos;
    private final long deltaNanos;

    FrameTime(long startNanos, long deltaNanos) {
        this.startNanos = startNanos;
        this.deltaNanos = deltaNanos;
    }
}
