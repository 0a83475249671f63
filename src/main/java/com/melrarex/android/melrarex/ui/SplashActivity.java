package com.melrarex.android.melrarex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melrarex.android.melrarex.ui.introducing.IntroducingActivity;

/**
 * Shown to a phone with no pool device; goes straight on to the introduction.
 */
public class SplashActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SplashActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntroducingActivity.start(this);
        finish();
    }
}
