/*
 * Screen where the user types a code into three fields managed by PasswordManager, which returns
 * the validated code to the calling activity. onCreate binds the progress overlay and error text,
 * sets up the toolbar, and wires the manager and its visibility switcher. As validation runs, the
 * manager calls validationStarted and then isValid on this activity.
 */
package com.melrarex.android.melrarex.ui.sign;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CheckableImageButton;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrarex.android.melrarex.R;

public class SignInWithCodeActivity extends AppCompatActivity implements PasswordManager.OnPasswordValidationListener {

    public static final String TAG = "SignInWithCode";

    /**
     * The progress overlay is visible from validationStarted until isValid.
     */
    private FrameLayout flProgressBar;
    private ProgressBar progressBar;
    private TextView tvIncorrectCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");

        setContentView(R.layout.activity_signin_with_code);

        flProgressBar = findViewById(R.id.fl_progressBar);
        progressBar = findViewById(R.id.progressBar);
        tvIncorrectCode = findViewById(R.id.tv_incorrect_code);

        setToolbar();
        setPasswordManager();
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow finishes the screen without setting a result.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setPasswordManager() {
        TextInputEditText firstEditText = findViewById(R.id.et_first);
        TextInputEditText secondEditText = findViewById(R.id.et_second);
        TextInputEditText thirdEditText = findViewById(R.id.et_third);
        CheckableImageButton ivShowPass = findViewById(R.id.iv_pass_visability_switcher);
        PasswordManager passwordManager = new PasswordManager(firstEditText, secondEditText, thirdEditText, ivShowPass, this);
        // The manager itself handles taps on the switcher to mask or reveal the code.
        ivShowPass.setOnClickListener(passwordManager);
    }

    @Override
    public void validationStarted() {
        Log.d(TAG, "validationStarted: ");
        flProgressBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void isValid(String barcode) {
        Log.d(TAG, "isValid: ");
        flProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // A non-null code means validation succeeded; it is returned to the caller with RESULT_OK
        // under the extra key barcode.
        if (barcode != null) {
            Intent intent = new Intent();
            intent.putExtra("barcode", barcode);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // On failure the manager clears the fields right after this call. The error text shows
            // for 3000 ms and then hides again.
            tvIncorrectCode.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                tvIncorrectCode.setVisibility(View.GONE);
            }, 3000);
        }
    }

}
