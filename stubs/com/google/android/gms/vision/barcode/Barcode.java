/*
 * Stand-in for Mobile Vision's barcode result (see CameraSource).
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public String displayValue;
}
