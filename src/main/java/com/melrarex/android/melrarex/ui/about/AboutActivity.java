package com.melrarex.android.melrarex.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melrarex.android.melrarex.R;

/**
 * Its layout lists IconWithTextView items, each given its icon and text as attributes.
 */
public class AboutActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
