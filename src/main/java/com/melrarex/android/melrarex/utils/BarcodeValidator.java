/*
 * Checks whether the Firebase Realtime Database holds an "active" child under "pooldevices" for a
 * given barcode, and reports the answer through a callback. The constructor resolves that path
 * once. validate then posts a 30-second timeout on a Handler and starts a single-value read.
 * Whichever ends first (data, cancellation or timeout) reports: the read callbacks cancel the
 * timeout, and the timeout detaches the read listener. release clears the callback, so anything
 * arriving later is dropped.
 */
package com.melrarex.android.melrarex.utils;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class BarcodeValidator {
    public static final String TAG = BarcodeValidator.class.getSimpleName();
    private static final String POOL_DEVICES = "pooldevices";
    private static final String STATE = "active";
    private static final String EXISTANCE = "Pool device exists: ";
    private static final int REGISTRATION_TIMEOUT_MS = 30000;

    public enum BarcodeError {
        TIMEOUT,
        NONEXISTANCE,
        FIREBASE
    }

    public interface OnValidationCompletedListener {
        void onComplete(boolean exists, BarcodeError error);
    }

    /**
     * Built with the constructing thread's Looper, so the timeout runs on that thread.
     */
    private final Handler mDeviceAckHandler = new Handler();

    // Fires when the database did not answer within the timeout
    private final Runnable mNewDeviceAckMonitor = new Runnable() {
        public void run() {
            // Detaching the read listener stops a late answer from reporting after TIMEOUT has
            // already been sent.
            poolDeviceNode.removeEventListener(deviceExistsListener);
            if (validationListener != null) {
                validationListener.onComplete(false, BarcodeError.TIMEOUT);
            }
        }
    };

    private boolean isFireBaseInstantiated;
    private DatabaseReference poolDeviceNode;
    @Nullable
    private OnValidationCompletedListener validationListener;
    private String barcode;

    public BarcodeValidator(@NonNull String barcode) {
        this.barcode = barcode;
        setupFirebase();
    }

    public void validate(@NonNull OnValidationCompletedListener validationListener) {
        this.validationListener = validationListener;
        if(isFireBaseInstantiated) {
            // The timeout is posted before the read starts, so whichever read callback fires can
            // cancel it.
            mDeviceAckHandler.postDelayed(mNewDeviceAckMonitor, REGISTRATION_TIMEOUT_MS);
            poolDeviceNode.addListenerForSingleValueEvent(deviceExistsListener);
        } else {
            // Reported synchronously, before validate returns, and no timeout is posted.
            validationListener.onComplete(false, BarcodeError.FIREBASE);
        }
    }

    private ValueEventListener deviceExistsListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {

            mDeviceAckHandler.removeCallbacks(mNewDeviceAckMonitor);
            // Only a missing node gives null; any stored value, even false, counts as existing.
            if (snapshot.getValue() != null) {
                if (validationListener != null) {
                    validationListener.onComplete(true, null);
                }
            } else {
                if (validationListener != null) {
                    validationListener.onComplete(false, BarcodeError.NONEXISTANCE);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d(TAG, "onCancelled: ");
            mDeviceAckHandler.removeCallbacks(mNewDeviceAckMonitor);
            if (validationListener != null) {
                validationListener.onComplete(false, BarcodeError.FIREBASE);
            }
        }
    };

    private void setupFirebase() {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        // child throws DatabaseException for keys Firebase rejects, such as a barcode containing
        // '.', '#', '$', '[' or ']'; the flag then stays false and validate reports FIREBASE.
        try {
            poolDeviceNode = reference
                    .child(POOL_DEVICES)
                    .child(barcode)
                    .child(STATE);
            isFireBaseInstantiated = true;
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            isFireBaseInstantiated = false;
        }
    }

    public void release() {
        // Only the callback is cleared; a pending timeout or read still fires, but its null check
        // then reports nothing.
        validationListener = null;
    }
}
