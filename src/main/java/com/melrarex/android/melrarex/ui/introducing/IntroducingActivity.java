/*
 * Runs the first-launch introduction as three fragments shown in turn in one container, then
 * checks a scanned device barcode against Firebase before opening the homepage. A stack of
 * fragment ids records the path, and its top is the screen shown: onNextClick reads it to choose
 * the next step and onBackPressed unwinds it. From the connect step, camera permission is checked
 * or requested and the scanner is started for a result. A returned barcode is looked up under the
 * pool-devices node, and only an active value of 1 saves it and leaves for the homepage.
 */
package com.melrarex.android.melrarex.ui.introducing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.melrarex.android.melrarex.R;
import com.melrarex.android.melrarex.ui.BarcodeScannerActivityNew;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;
import com.melrarex.android.melrarex.ui.sign.SignInWithCodeActivity;
import com.melrarex.android.melrarex.utils.PermissionUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Stack;

/**
 * Introducing Activity.
 * <p>
 * Manage Terms Of Use.
 * <p>
 * Provide Fragments for Welcome screen, Terms Of Use, and connecting to device actions.
 */
public class IntroducingActivity extends AppCompatActivity {
    public static final String TAG = IntroducingActivity.class.getSimpleName();
    private static final int FRAGMENT_WELCOME = 0;
    private static final int FRAGMENT_TERMS = 1;
    private static final int FRAGMENT_CONNECT = 2;

    /**
     * Used for both the scanner and the code sign-in activity, so either result arrives in the
     * same onActivityResult branch.
     */
    private static final int SCANNER_INTENT = 123;

    /**
     * History of shown fragment ids, with the current one on top; every fragment switch goes
     * through setToFragment(int), which pushes before replacing.
     */
    private Stack<Integer> stack;

    public static void start(Context context) {
        Intent starter = new Intent(context, IntroducingActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introducing);
        stack = new Stack<>();
        setToFragment(FRAGMENT_WELCOME);
    }

    /**
     * Replaces the container's fragment without using the fragment manager's back stack; back
     * navigation relies on the id stack instead.
     */
    private void setToFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_container, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Drops the current id, then pops the previous one too because setToFragment(int) pushes
        // it again. For example, [0,1,2] pops 2 and 1, and re-pushing 1 gives [0,1] with the terms
        // screen shown. From [0] the stack empties and the default back behaviour runs.
        stack.pop();
        if (!stack.isEmpty()) setToFragment(stack.pop());
        else super.onBackPressed();
    }

    private void setToFragment(int fragmentId) {
        stack.push(fragmentId);
        switch (fragmentId) {
            case FRAGMENT_WELCOME:
                setToFragment(WelcomeFragment.newInstance());
                break;
            case FRAGMENT_TERMS:
                setToFragment(TermsDisclaimersFragment.newInstance());
                break;
            case FRAGMENT_CONNECT:
                setToFragment(ConnectToDeviceFragment.newInstance());
                break;
        }
    }

    public void onNextClick() {
        Log.d(TAG, "CCC: onNextClick()");
        switch (stack.peek()) {
            case FRAGMENT_WELCOME:
                Log.d(TAG, "CCC: WELCOME Fragment");
                setToFragment(FRAGMENT_TERMS);
                break;
            case FRAGMENT_TERMS:
                Log.d(TAG, "CCC: TERMS Fragment");
                setToFragment(FRAGMENT_CONNECT);
                break;
            case FRAGMENT_CONNECT:
                Log.d(TAG, "CCC: CONNECT Fragment");
                // Without permission, a dialog is requested and nothing starts here;
                // onRequestPermissionsResult launches the scanner once the user grants it.
                boolean permissionsGranted = getCameraPermissions();
                if (permissionsGranted) {
                    Intent intent = new Intent(this, BarcodeScannerActivityNew.class);
                    // NO_HISTORY keeps the scanner out of the back stack once the user leaves it.
                    intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivityForResult(intent, SCANNER_INTENT);
                }
                break;
        }
    }

    private static final int CAMERA_PERMISSION_REQUEST = 123;

    /**
     * Returns true only when the camera is already allowed; otherwise it shows the system
     * permission dialog and returns false.
     */
    private boolean getCameraPermissions() {
        boolean hasPermission = PermissionUtils.isCameraPermissionGranted(this);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * From Android system to let us know that the user has responded to the permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // Walks the two parallel arrays so each result is matched to its permission name; only
            // the camera entry acts, starting the scanner or showing a toast.
            for (int ii = 0; ii < permissions.length; ii++) {
                String perm = permissions[ii];
                int grantResult = grantResults[ii];
                if (perm.equals(Manifest.permission.CAMERA)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(this, BarcodeScannerActivityNew.class);
                        intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivityForResult(intent, SCANNER_INTENT);
                    } else {
                        Toast.makeText(this.getApplicationContext(), R.string.needs_permission, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes only show a toast. For the scanner code, results other than OK or
        // RESULT_FIRST_USER, such as a cancel, are ignored.
        if (requestCode == SCANNER_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String barcode = data.getStringExtra("barcode");
                    if (barcode != null) {
                        try {
                            checkPoolDeviceAvailability(barcode);
                        } catch (DatabaseException e) {
                            // No pool device has a barcode that cannot be a key.
                            Toast.makeText(this.getApplicationContext(), R.string.barcode_invalid, Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(this.getApplicationContext(), R.string.null_data, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this.getApplicationContext(), R.string.cannot_read_barcode, Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_FIRST_USER) {
                // Code sign-in is started under the same request code, so its result comes back
                // through this method.
                Log.d(TAG, "onActivityResult: RESULT_FIRST_USER");
                Intent intent = new Intent(this, SignInWithCodeActivity.class);
                startActivityForResult(intent, SCANNER_INTENT);
            }
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.unknown, Toast.LENGTH_LONG).show();
        }
    }

    private void checkPoolDeviceAvailability(String barcode) {
        // Reads pooldevices/<barcode>/active once; the listener is dropped after the first value
        // or cancellation.
        FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.pooldevices))
                .child(barcode)
                .child("active")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String value = null;
                        if (dataSnapshot.getValue() != null) {
                            value = dataSnapshot.getValue().toString();
                        }
                        // A missing node gives null and ends here without any toast.
                        if (value == null) return;
                        try {
                            // The value is turned into text first, so a stored number 1 parses as
                            // "1"; text such as "true" or "1.0" throws and is reported as invalid.
                            int active = Integer.parseInt(value);
                            if (active == 1) {
                                Toast.makeText(getApplicationContext(), R.string.barcode_valide,
                                        Toast.LENGTH_LONG).show();
                                // The barcode is saved under the device-id preference key before
                                // the homepage opens, and finish() closes the introduction so back
                                // does not return to it.
                                PreferenceManager.getInstance().saveBarcode(getString(R.string.pref_device_id), barcode);
                                HomepageActivity.start(IntroducingActivity.this);
                                finish();
                            } else
                                Toast.makeText(getApplicationContext(), R.string.barcode_invalid,
                                        Toast.LENGTH_LONG).show();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.barcode_invalid,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The read was refused or failed; only a toast is shown and the connect
                        // screen stays up.
                        Toast.makeText(getApplicationContext(), R.string.barcode_check_failed,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
