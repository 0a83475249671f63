/*
 * Stand-in for Firebase Instance ID's service: an Android service whose onTokenRefresh() the push
 * service calls when this install's token changes. The push service itself is not rebuilt.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
