/*
 * Stand-in for Mobile Vision's camera source (a camera device, which this machine lacks). A run
 * puts the camera in place with a barcode in view (setBarcodeInView); once started, the camera
 * hands that barcode to the detector's processor as one detection, as a camera frame would.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;

public class CameraSource {

    static String barcodeInView;

    /** Puts the stand-in camera in place with this barcode in view; null takes it away. */
    public static void setBarcodeInView(String displayValue) {
        barcodeInView = displayValue;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    private final Detector<?> detector;
    private boolean running;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (barcodeInView == null) {
            throw new IOException("No camera");
        }
        running = true;
        Barcode barcode = new Barcode();
        barcode.displayValue = barcodeInView;
        SparseArray frame = new SparseArray<>();
        frame.put(0, barcode);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running && detector.processor != null) {
                ((Detector) detector).processor.receiveDetections(new Detector.Detections<>(frame));
            }
        });
        return this;
    }

    public void stop() {
        running = false;
    }
}
