/*
 * Stand-in for Google Play services' CameraSource (com.google.android.gms.vision) and the device's
 * camera. Its camera films one picture: the image file that the system property "camera.frame"
 * names. Once started it hands that frame to the detector every FRAME_INTERVAL_MS on a thread of
 * its own, as a camera delivers frames, until it is stopped or released.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    public static final String FRAME_FILE_PROPERTY = "camera.frame";
    private static final long FRAME_INTERVAL_MS = 100;

    private final Detector<?> mDetector;
    private Thread mFrameThread;

    public static class Builder {
        private final Detector<?> mDetector;

        public Builder(Context context, Detector<?> detector) {
            mDetector = detector;
        }

        /** The stand-in's picture is always in focus. */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(mDetector);
        }
    }

    private CameraSource(Detector<?> detector) {
        mDetector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (mFrameThread != null) {
            return this;
        }
        String framePath = System.getProperty(FRAME_FILE_PROPERTY);
        if (framePath == null) {
            throw new IOException("No camera: set the system property " + FRAME_FILE_PROPERTY + " to an image file");
        }
        final Bitmap frame = BitmapFactory.decodeFile(framePath);
        if (frame == null) {
            throw new IOException("The camera cannot read " + framePath);
        }
        mFrameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        mDetector.receiveFrame(frame);
                        Thread.sleep(FRAME_INTERVAL_MS);
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "CameraSource");
        mFrameThread.start();
        return this;
    }

    public synchronized void stop() {
        if (mFrameThread != null) {
            mFrameThread.interrupt();
            mFrameThread = null;
        }
    }

    public void release() {
        stop();
        mDetector.release();
    }
}
