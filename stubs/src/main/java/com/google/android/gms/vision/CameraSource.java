// Stand-in for Play services' vision CameraSource. There is no camera: while started, each text
// given to showToCamera is one frame, handed to its detector on the calling thread.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {
    private static final List<CameraSource> STARTED = new ArrayList<>();

    private final Detector<?> detector;
    private final int previewWidth;
    private final int previewHeight;

    private CameraSource(Detector<?> detector, int previewWidth, int previewHeight) {
        this.detector = detector;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    /** Stand-in only: the started cameras see a code holding this text. */
    public static void showToCamera(String text) {
        List<CameraSource> started;
        synchronized (STARTED) {
            started = new ArrayList<>(STARTED);
        }
        for (CameraSource source : started) {
            source.detector.receiveFrame(text);
        }
    }

    /**
     * Opens no camera and ignores the holder, so it never throws IOException as the Play services
     * version can.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (STARTED) {
            if (!STARTED.contains(this)) {
                STARTED.add(this);
            }
        }
        return this;
    }

    public void stop() {
        synchronized (STARTED) {
            STARTED.remove(this);
        }
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            this.detector = detector;
        }

        /**
         * The size is stored but affects nothing, since no frames are captured.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height);
        }
    }
}
