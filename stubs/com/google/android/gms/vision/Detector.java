/*
 * Stand-in for Mobile Vision's detector (a camera device's software, which no registry serves). It
 * recognises nothing itself: it is operational only while a run has put the stand-in camera in
 * place (CameraSource.setBarcodeInView), and it hands on what that camera sees.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    Processor<T> processor;

    public boolean isOperational() {
        return CameraSource.barcodeInView != null;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }
}
