/*
 * Stand-in for Mobile Vision's barcode detector (see Detector and CameraSource).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    private BarcodeDetector() {
    }
}
