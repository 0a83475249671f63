/*
 * Reads the stored device barcode and picks the first screen: the splash flow while the value
 * still equals the not-set marker, the homepage otherwise, then finishes itself.
 */
package com.melrarex.android.melrarex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.melrarex.android.melrarex.ui.SplashActivity;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        String barcode = PreferenceManager.getInstance().getBarcode(getString(R.string.pref_device_id), getString(R.string.device_id_not_set));
        // An empty value starts neither screen and skips finish, so this activity stays up showing
        // activity_start.
        if (!TextUtils.isEmpty(barcode)) {
            if (barcode.equals(getString(R.string.device_id_not_set))) {
                SplashActivity.start(this);
            } else {
                HomepageActivity.start(this);
            }

            this.finish();
        }
    }
}
