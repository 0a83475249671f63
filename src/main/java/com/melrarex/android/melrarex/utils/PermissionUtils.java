/*
 * Reports whether the app currently holds the camera permission, using the support library's
 * self-check; the private constructor keeps the class static-only.
 */
package com.melrarex.android.melrarex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {
    private PermissionUtils() {}

    public static boolean isCameraPermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
