/*
 * Obtains a pool device id and checks it against the Firebase realtime database. The id comes from
 * the first barcode the camera detects, or from a typed dialog when the detector cannot run or the
 * camera fails to start. validate builds the pooldevices/<id>/active reference, arms a timeout and
 * issues one read. A found id is stored in the preferences file and returned in a "barcode" extra
 * with RESULT_OK; any other outcome returns RESULT_CANCELED, and every path finishes the screen.
 * read_barcode limits camera input to one lookup, and the static waitingForDeviceAck flag links
 * the read to its timeout.
 */
package com.melrarex.android.melrarex.old;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.Toast;

import com.melrarex.android.melrarex.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;

public class BarcodeScannerActivity extends AppCompatActivity {
    private static final int CAMERA_PERMISSION_REQUEST = 123;
    private static final String CORAL_MODULE = "coralapp";
    /**
     * 1000 * 30 = 30000 ms between validate posting the monitor and the monitor checking the flag.
     */
    private static final int REGISTRATION_TIMEOUT_MS = 1000 * 30; // 30 sec
    /**
     * Static, so every instance of this activity shares it. Only an answer, a snapshot or an
     * error, clears it.
     */
    private static boolean waitingForDeviceAck = false;
    private SurfaceView cameraPreview;
    /**
     * Set by the first detection that holds a barcode and never reset, so later frames are ignored
     * and the scanner calls validate at most once per instance.
     */
    private boolean read_barcode = false;
    /**
     * The text last confirmed in the manual dialog, which is also passed straight to validate.
     */
    private String typedDeviceId = "";

    /**
     * Fires REGISTRATION_TIMEOUT_MS after validate starts and finishes the screen only if no
     * answer has arrived. It is never removed from the handler, so it still runs after a
     * completed lookup and relies on the flag being false.
     */
    private final Runnable mNewDeviceAckMonitor = new Runnable() {
        @Override
        public void run() {
            Log.i(CORAL_MODULE, "timeout for device registration ack");
            if (waitingForDeviceAck == true) {
                Log.w(CORAL_MODULE, "Device lookup didn't complete");
                Toast.makeText(getApplicationContext(),
                        "Timeout in device registration. Please check your internet connection and try later...",
                        Toast.LENGTH_LONG).show();
                finish();
            }

        }
    };

    /**
     * Built while the activity is constructed on the main thread, so the timeout runnable runs on
     * the main looper even when validate was called from the detector's thread.
     */
    private final Handler mDeviceAckHandler = new Handler();

    /**
     * Returns true whenever the system reports any active network, without checking its connected
     * state; onCreate uses the result only for a log line.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        cameraPreview = findViewById(R.id.camera_preview);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Without a granted camera permission no detector or camera source is created and no
        // dialog appears, so nothing can be scanned; InitialSetupActivity requests the permission
        // before it launches this screen.
        if (hasCameraPermissions()) {
            createCameraSource();
        } else {
            Log.i(CORAL_MODULE, "don't have camera permissions");
        }

        if (!isConnectedToInternet()) {
            Log.w(CORAL_MODULE, "Not connected to internet");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // navigateUpFromSameTask sets no result, so a launching activity receives RESULT_CANCELED.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasCameraPermissions() {
        int status = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Manual fallback. OK hands the typed text, unchanged and possibly empty, to validate. Cancel
     * finishes without setting a result, which the caller receives as RESULT_CANCELED.
     */
    public void showDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Please enter the pool device id");

        // Set up the input
        final EditText input = new EditText(this);
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                typedDeviceId = input.getText().toString();
                validate(typedDeviceId);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });

        builder.show();
    }

    /**
     * Builds a detector with the builder's default formats and an autofocus camera source that
     * feeds it. The camera is started only once the preview surface exists and is stopped when
     * that surface is destroyed.
     */
    private void createCameraSource() {
        Log.i(CORAL_MODULE, "create camera source...");
        BarcodeDetector det =
                new BarcodeDetector.Builder(this)
                        .build();

        if (det.isOperational()) {
            Log.i(CORAL_MODULE, "Barcode reader is operational");
            final CameraSource cameraSource =
                    new CameraSource
                            .Builder(this, det)
                            .setAutoFocusEnabled(true)
                            .build();

            Log.d(CORAL_MODULE, "creating scanner callback");
            // Starting is deferred to surfaceCreated because CameraSource.start needs a surface
            // holder that is ready to draw into.
            cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    try {
                        Log.d(CORAL_MODULE, "starting camera source");
                        cameraSource.start(cameraPreview.getHolder());
                        Log.d(CORAL_MODULE, "done starting camera source");
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Without a camera the id has to be typed in.
                        showDeviceDialog();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                    Log.d(CORAL_MODULE, "camera surface holder changed");
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    Log.d(CORAL_MODULE, "stoping camera source");
                    cameraSource.stop();
                }
            });

            Log.d(CORAL_MODULE, "setting camera processor");

            det.setProcessor(
                    new Detector.Processor<Barcode>() {
                        @Override
                        public void release() {
                            Log.d(CORAL_MODULE, "camera processor release()");
                        }

                        @Override
                        public void receiveDetections(Detector.Detections<Barcode> detections) {
                            final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                            if (barcodes.size() > 0 && read_barcode == false) {
                                read_barcode = true;

                                Log.i(CORAL_MODULE, "there are barcodes");
                                Barcode barcode = barcodes.valueAt(0);

                                String tentativePoolDeviceID = barcode.displayValue;

                                Log.i(CORAL_MODULE, "first barcode is: " + tentativePoolDeviceID);

                                validate(tentativePoolDeviceID);

                                // This calls the processor's own release above, which only logs;
                                // frames keep arriving, and read_barcode is what blocks further
                                // lookups.
                                release();
                            }
                        }
                    }
            );
        } else {
            Log.w(CORAL_MODULE, "Barcode reader is not operational!");
            showDeviceDialog();
        }
    }

    /**
     * Reads pooldevices/<id>/active once. Firebase rejects path characters such as '.', '#', '$',
     * '[' and ']', so child() throws for ids that contain them, and such an id is refused as a
     * device that does not exist.
     */
    private void validate(final String tentativePoolDevice) {

        Log.i(CORAL_MODULE, "tentative new device id is: " + tentativePoolDevice);

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference databaseReference;
        try {
            databaseReference = firebaseDatabase
                    .getReference()
                    .child("pooldevices")
                    .child(tentativePoolDevice)
                    .child("active");
        } catch (DatabaseException e) {
            Log.i(CORAL_MODULE, "Not a pool device id: " + tentativePoolDevice);
            // This may run on the detector's thread, and a toast needs the UI thread.
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "device does not exist", Toast.LENGTH_LONG).show());
            // The invalid-id path returns before the timeout is armed, so waitingForDeviceAck is
            // left untouched.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        // Whichever callback fires clears the waiting flag first, so the timeout monitor, when it
        // runs later, sees false and does nothing.
        ValueEventListener deviceListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean exists;

                waitingForDeviceAck = false;

                Log.i(CORAL_MODULE, "Got snapshot from device " + tentativePoolDevice);
                Log.i(CORAL_MODULE, dataSnapshot.toString());

                // A missing active node reads as null and counts as no device. Any stored value,
                // including false, counts as an existing device.
                if (dataSnapshot.getValue() == null) {
                    Log.i(CORAL_MODULE, "getValue: null");
                    exists = false;
                } else {
                    Log.i(CORAL_MODULE, "getValue: " + dataSnapshot.getValue().toString());
                    exists = true;
                }

                Intent intent = new Intent();
                if (exists) {
                    Log.i(CORAL_MODULE, "Pool device exists: " + tentativePoolDevice);

                    // commit writes synchronously, so the id is already saved when finish runs and
                    // the caller handles the result.
                    SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences_file), MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(getString(R.string.pref_device_id), tentativePoolDevice);
                    editor.commit();

                    // InitialSetupActivity reads the id from the result under this "barcode" key.
                    intent.putExtra("barcode", tentativePoolDevice);
                    Log.i(CORAL_MODULE, "BARCODE: " + tentativePoolDevice);
                    setResult(RESULT_OK, intent);

                } else {
                    Log.i(CORAL_MODULE, "Pool device does not exist? " + tentativePoolDevice);
                    Toast.makeText(getApplicationContext(), "device does not exist", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED, intent);
                }

                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.i(CORAL_MODULE, "Got error in firebase device active listener");
                waitingForDeviceAck = false;
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        };

        // set timer

        Log.i(CORAL_MODULE, "Subscribing to device's active status");
        // The flag is raised and the timer posted before the read is issued, so an answer arriving
        // at any later time finds the flag set and clears it.
        waitingForDeviceAck = true;
        mDeviceAckHandler.postDelayed(mNewDeviceAckMonitor, REGISTRATION_TIMEOUT_MS);

        // A single-value listener delivers one answer and then detaches, so each validate call
        // gets at most one onDataChange or onCancelled.
        databaseReference.addListenerForSingleValueEvent(deviceListener);
    }
}
