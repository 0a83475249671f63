/*
 * Shows the privacy policy from a static layout; start() opens it with an explicit intent from any
 * given Context.
 */
package com.melrarex.android.melrarex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melrarex.android.melrarex.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds all the content; the activity keeps no state of its own.
        setContentView(R.layout.activity_privacy_policy);
    }
}
