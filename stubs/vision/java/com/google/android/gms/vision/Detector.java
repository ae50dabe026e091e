/*
 * Stand-in for Google Play services' vision Detector (com.google.android.gms.vision), which runs
 * inside Google Play services; no machine here has them. Only what QRCodeActivity calls, plus the
 * hand-over from the stand-in CameraSource: each camera frame is given to detect(), and what it
 * finds goes to the processor.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> mProcessor;

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> mDetectedItems;

        Detections(SparseArray<T> detectedItems) {
            mDetectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return mDetectedItems;
        }
    }

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public boolean isOperational() {
        return true;
    }

    /** Finds the items in one camera frame. */
    protected abstract SparseArray<T> detect(Bitmap frame);

    void receiveFrame(Bitmap frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> processor = mProcessor;
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    void release() {
        Processor<T> processor = mProcessor;
        mProcessor = null;
        if (processor != null) {
            processor.release();
        }
    }
}
