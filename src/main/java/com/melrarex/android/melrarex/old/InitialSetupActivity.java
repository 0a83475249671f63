/*
 * Runs the setup step behind a floating button. The button makes sure the camera permission is
 * held, asking for it when it is denied, then launches BarcodeScannerActivity for a result. A
 * RESULT_OK answer that carries a "barcode" extra is passed back unchanged as this activity's own
 * RESULT_OK, and the screen finishes. Any other answer leaves the screen open with a toast or a
 * log line. When the permission has to be requested, the scan resumes from
 * onRequestPermissionsResult instead of from scanBarcode.
 */
package com.melrarex.android.melrarex.old;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melrarex.android.melrarex.R;

public class InitialSetupActivity extends AppCompatActivity {
    private static final int CAMERA_PERMISSION_REQUEST = 123;
    private static final String CORAL_MODULE = "coralapp";
    /**
     * Both request codes are 123, which does not clash because permission results and activity
     * results arrive through separate callbacks.
     */
    private static final int SCANNER_INTENT = 123;

    private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setup);

        settings = getSharedPreferences(getString(R.string.preferences_file), MODE_PRIVATE);

        FloatingActionButton fabScanBarcode = findViewById(R.id.fab_scan_barcode);
        fabScanBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanBarcode();
            }
        });
    }

    /**
     * A false return means a permission request is now in flight, not that the user refused.
     */
    private boolean getCameraPermissions() {
        int status = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (status == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
            return false;
        }
        return true;
    }

    public void scanBarcode() {
        if (getCameraPermissions()) {
            Intent intent = new Intent(this, BarcodeScannerActivity.class);
            // With FLAG_ACTIVITY_NO_HISTORY the scanner is not kept in the back stack once the
            // user leaves it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(intent, SCANNER_INTENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(CORAL_MODULE, "Initial Setup Activity: on activity results");

        if (requestCode == SCANNER_INTENT) {
            // The scanner sets RESULT_OK in one place only, right after putting the id into the
            // extra.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String barcode = data.getStringExtra("barcode");
                    if (barcode != null) {
                        Intent intent = new Intent();
                        intent.putExtra("barcode", barcode);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "null data...", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "cannot read barcode", Toast.LENGTH_LONG).show();
                }

            } else {
                // Scanner cancels, timeouts and back presses all arrive here and only log, leaving
                // this screen up for another attempt.
                Log.i(CORAL_MODULE, "user aborted barcode scaning");
            }
        } else {
            Toast.makeText(getApplicationContext(), "unknown activity return", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(CORAL_MODULE, "permissions request callback");
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // permissions and grantResults are matched by index. An interrupted request delivers
            // empty arrays, so the loop does nothing and the screen stays.
            for (int ii = 0; ii < permissions.length; ++ii) {
                String permission = permissions[ii];
                int grantResult = grantResults[ii];
                if (permission.equals(Manifest.permission.CAMERA)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Log.i(CORAL_MODULE, "permissions granted");
                        // permission granted, now we can scan the barcode
                        Intent intent = new Intent(this, BarcodeScannerActivity.class);
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivityForResult(intent, SCANNER_INTENT);
                    } else {
                        Log.i(CORAL_MODULE, "permissions not granted");
                        // Refusing the camera ends setup with no result set, which the launcher
                        // receives as RESULT_CANCELED.
                        finish();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
