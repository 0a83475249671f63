/*
 * Writes each refreshed messaging token to the realtime database under this phone's entry, but
 * only once a pool device barcode has been stored; until then a refreshed token is not written
 * anywhere.
 */
package com.melrarex.android.melrarex.old;

import android.text.TextUtils;

import com.melrarex.android.melrarex.R;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CoralFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "CoralFirebaseInstance";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {

        String barcode = PreferenceManager.getInstance().getBarcode(getString(R.string.pref_device_id), getString(R.string.device_id_not_set));

        // An empty value and the not-set marker both mean setup is unfinished, and neither writes
        // a token.
        if (!TextUtils.isEmpty(barcode) && !barcode.equals(getString(R.string.device_id_not_set))) {

            String androidDeviceID = PreferenceManager.getInstance().getAndroidId();

            // The mobiledevices string is used as a prefix as is, with no separator added, so an
            // android id of abc gives the path <prefix>abc/pushtoken.
            String path = getString(R.string.mobiledevices) + androidDeviceID + "/";

            // write to database
            FirebaseDatabase.getInstance().getReference(path + "pushtoken").setValue(token);

        }
    }


}
