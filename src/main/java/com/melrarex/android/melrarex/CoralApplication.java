/*
 * Records the platform ANDROID_ID and the application context when the process starts and hands
 * them out through static getters. Both stay null until onCreate runs, and PreferenceManager is
 * initialised before the context is stored, so getAppContext still returns null during that init.
 */
package com.melrarex.android.melrarex;

import android.content.Context;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;

import com.melrarex.android.melrarex.ui.settings.PreferenceManager;

public class CoralApplication extends MultiDexApplication {

    private static String deviceId;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        PreferenceManager.init(this);

        CoralApplication.appContext = getApplicationContext();

    }

    public static String getDeviceID() {
        return deviceId;
    }

    public static Context getAppContext() {
        return CoralApplication.appContext;
    }
}
