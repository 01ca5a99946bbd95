// Stand-in for Play services' vision Detector: passes what it detects to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    /** What this detector finds in a camera frame that shows the given text. */
    protected abstract SparseArray<T> detect(String frameText);

    void receiveFrame(String frameText) {
        SparseArray<T> found = detect(frameText);
        if (processor != null && found.size() > 0) {
            processor.receiveDetections(new Detections<>(found));
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }
}
