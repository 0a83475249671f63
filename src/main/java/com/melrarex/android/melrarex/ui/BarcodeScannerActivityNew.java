/*
 * Opens a camera preview that feeds a Play Services barcode detector and finishes with the first
 * value it decodes. onCreate wires the layout and the type-code button, then builds the detector.
 * Only when the detector is operational does startCamera create a CameraSource tied to the preview
 * surface's lifecycle and install a processor on the detector. The processor hands each non-empty
 * batch to the UI thread, where returnBarcode lets only the first through and sets the result.
 */
package com.melrarex.android.melrarex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melrarex.android.melrarex.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Returns the first barcode the camera sees as the "barcode" extra with RESULT_OK; checking it is
 * the caller's work. The type-code button returns RESULT_FIRST_USER, and is the only way on when
 * the detector is not operational.
 */
public class BarcodeScannerActivityNew extends AppCompatActivity {
    public static final String TAG = "CCC: " + BarcodeScannerActivityNew.class.getSimpleName();

    private SurfaceView cameraPreview;
    /**
     * Read and written only on the UI thread, through returnBarcode.
     */
    private boolean barcodeRead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner_new);
        cameraPreview = findViewById(R.id.camera_preview);

        // Leaving by this button sets no data intent, so the caller sees only the result code.
        findViewById(R.id.btn_type_code).setOnClickListener(v -> {
            setResult(RESULT_FIRST_USER);
            finish();
        });

        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        // When the detector is not operational, no camera is started and the preview stays empty.
        if (detector.isOperational()) {
            startCamera(detector);
        } else {
            Log.w(TAG, "Barcode reader is not operational");
        }
    }

    private void startCamera(BarcodeDetector detector) {
        CameraSource cameraSource = new CameraSource.Builder(this, detector)
                .setAutoFocusEnabled(true)
                .build();

        // The camera cannot start before the surface exists, so starting and stopping follow the
        // preview surface being created and destroyed.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    cameraSource.start(surfaceHolder);
                } catch (IOException e) {
                    // A failed start is only logged; the screen stays open, with the type-code
                    // button as the way out.
                    Log.e(TAG, "cannot start the camera", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });

        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Detections come off the UI thread on a real camera, so the result is set there.
                if (barcodes.size() > 0) {
                    // When one frame holds several barcodes, index 0 of the sparse array wins,
                    // which is the entry with the smallest key.
                    String barcode = barcodes.valueAt(0).displayValue;
                    runOnUiThread(() -> returnBarcode(barcode));
                }
            }

            @Override
            public void release() {
            }
        });
    }

    /**
     * Several queued posts can reach here before finish takes effect; the flag turns every call
     * after the first into a no-op.
     */
    private void returnBarcode(String barcode) {
        // Later frames still carry the barcode; only the first one counts.
        if (barcodeRead) {
            return;
        }
        barcodeRead = true;
        // The decoded displayValue goes back as it is, under the "barcode" key.
        setResult(RESULT_OK, new Intent().putExtra("barcode", barcode));
        finish();
    }
}
