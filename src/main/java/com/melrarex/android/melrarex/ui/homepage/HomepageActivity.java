/*
 * The main screen shows a pool image, an alert banner, a visibility level and the battery level,
 * all fed by CoralRepository through the coralObserver callbacks. onCreate sets up the drawer and
 * views. setViews creates the repository and subscribes to it only when the device is online, so
 * the refresh and new-intent paths check it for null. The floating buttons request a new image,
 * send a mute, or send a dismiss once the user answers a sum. While a stored preference flag is
 * set, a caution dialog and then a visibility-check dialog are shown. onDestroy unsubscribes.
 */
package com.melrarex.android.melrarex.ui.homepage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrarex.android.melrarex.R;
import com.melrarex.android.melrarex.ui.PrivacyPolicyActivity;
import com.melrarex.android.melrarex.ui.TermsOfUseActivity;
import com.melrarex.android.melrarex.ui.about.AboutActivity;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;
import com.melrarex.android.melrarex.ui.settings.SettingsActivity;
import com.melrarex.android.melrarex.utils.Utils;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Random;

public class HomepageActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener
{
    public static final String TAG = "CCC: " + HomepageActivity.class.getSimpleName();
    private PhotoView poolImageView;

    private FloatingActionButton fab;
    private FloatingActionButton fabMute;
    private FloatingActionButton fabDismiss;
    private ProgressBar progressBar, delayProgressBar;
    private TextView tvBatteryPercentages, tvAlert, tvVisibilityStatus;
    private LinearLayout llVisibilityStatus;

    private DrawerLayout drawer;
    private ImageView ivNoSignals, ivBattery;
    private CoralRepository repository;
    private TextView tvAppVersion;

    /**
     * Created with no arguments while the activity is being built on the main thread, so posted
     * battery retries run on the UI thread.
     */
    private Handler batteryHandler = new Handler();
    /**
     * Holds the latest battery retry task so that it can be removed before it is posted again.
     */
    private Runnable batteryRunnable;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of this screen in
     * the task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HomepageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);

        Log.d(TAG, "onCreate: ");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setDrawerWithNavView(toolbar);

        // setViews must run before the preference check, because it is what assigns repository.
        // The upload consent is sent before the caution dialog opens. getNewImage then asks for
        // the first image, and does nothing if the device was offline.
        setViews();

        if (PreferenceManager.getInstance().isVisivilityCheckDialogVisible()) {
            if (repository != null) {
                repository.sendUserApprovedImagesUpload(PreferenceManager.getInstance()
                        .isImageUploadAccepted());
            }

            showCautionDialog();

        }
        getNewImage();

    }

    /**
     * When this instance receives a new intent, it refreshes the repository and registers the
     * observer again. This is skipped when the device was offline at creation and repository is
     * still null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: ");
        if (coralObserver != null && repository != null) {
            repository.refresh(this);
            repository.observeChanges(coralObserver);
        }
    }

    private void setViews() {
        poolImageView = findViewById(R.id.iv_pool);
        progressBar = findViewById(R.id.pb_main);
        delayProgressBar = findViewById(R.id.ten_sec_pb);
        fab = findViewById(R.id.fab);
        fabDismiss = findViewById(R.id.fab_dismiss);
        fabMute = findViewById(R.id.fab_mute);
        tvAlert = findViewById(R.id.tv_alarm);
        tvVisibilityStatus = findViewById(R.id.tv_visibility);
        llVisibilityStatus = findViewById(R.id.ll_visibility_status);
        tvVisibilityStatus.setTextColor(getResources().getColor(R.color.green));
        ivNoSignals = findViewById(R.id.iv_no_signal);
        tvAppVersion = findViewById(R.id.tv_bottom_nav_menu_app_version);
        tvAppVersion.setText(String.format(getString(R.string.app_version),
                "1.11"));

        findViewById(R.id.home_page_content_container).setBackgroundColor(Color.WHITE);

        // The main button asks for a new image, the mute button sends a mute, and the dismiss
        // button opens the confirmation dialog.
        fab.setOnClickListener(view -> getNewImage());
        fabMute.setOnClickListener(view -> sendMute());
        fabDismiss.setOnClickListener(view -> createIgnoreAlertDialogIfNeed());

        // Dismiss starts hidden. It is shown later by showAlertViews or by delay progress updates.
        fabDismiss.setVisibility(View.GONE);

        // The starting orientation is applied here, and onConfigurationChanged handles later
        // changes.
        setVisibilityAppVersionInDrawer(getResources().getConfiguration().orientation);

        // Offline, the no-signal layout is shown and repository stays null. The spinner is made
        // visible only on the online path.
        if (Utils.isOnline(getApplicationContext())) {
            progressBar.setVisibility(View.VISIBLE);
            CoralRepository.init(getApplicationContext());
            repository = CoralRepository.getInstance();
            repository.observeChanges(coralObserver);
        } else {
            setConnectionLayoutVisible(false);
        }
    }

    /**
     * The spinner shown here is hidden again by the Picasso callbacks in onPoolImageChange or by
     * onFailure.
     */
    private void getNewImage() {
        if (repository != null) {
            progressBar.setVisibility(View.VISIBLE);
            repository.refreshImage();
        }
    }

    private void setDrawerWithNavView(Toolbar toolbar) {
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string
                .navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Switches between the main content and the no-signal layout. In landscape the no-signal icon
     * is set to CENTER, so it is drawn unscaled.
     */
    private void setConnectionLayoutVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.iv_pool).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_visibility_status).setVisibility(View.VISIBLE);
            fabDismiss.setVisibility(View.VISIBLE);
            fabMute.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            findViewById(R.id.no_signal_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.iv_pool).setVisibility(View.GONE);
            findViewById(R.id.ll_visibility_status).setVisibility(View.GONE);
            fabDismiss.setVisibility(View.GONE);
            fabMute.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            findViewById(R.id.no_signal_layout).setVisibility(View.VISIBLE);
            if (this.getResources().getConfiguration().orientation == Configuration
                    .ORIENTATION_LANDSCAPE) {
                ivNoSignals.setScaleType(ImageView.ScaleType.CENTER);
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setVisibilityAppVersionInDrawer(newConfig.orientation);
    }

    /**
     * Only portrait and landscape are handled. Any other orientation value leaves the version
     * label as it was.
     */
    private void setVisibilityAppVersionInDrawer(int screenOrientation) {
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            tvAppVersion.setVisibility(View.VISIBLE);
        } else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            tvAppVersion.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        if (repository != null) {
            repository.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_homepage_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The battery views live in the menu item's action view, so they stay null until this method
     * runs. That is why onBatteryDataChange retries. Each time the menu is prepared, the views are
     * bound again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem battery = menu.findItem(R.id.menu_battery);
        View actionView = battery.getActionView();
        tvBatteryPercentages = actionView.findViewById(R.id.tv_percenages);
        ivBattery = actionView.findViewById(R.id.battery_icon);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Choosing the homepage entry only closes the drawer. Returning true marks the item as
        // handled.
        if (id == R.id.nav_homepage) {
        } else if (id == R.id.nav_settings) {
            SettingsActivity.start(this);

        } else if (id == R.id.nav_private_police) {
            PrivacyPolicyActivity.start(this);

        } else if (id == R.id.nav_terms) {
            TermsOfUseActivity.start(this);
        } else if (id == R.id.nav_about_up) {
            AboutActivity.start(this);
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void sendMute() {
        repository.sendMute();
    }

    @SuppressLint("InflateParams")
    private void createIgnoreAlertDialogIfNeed() {
        AppCompatDialog ignoreDismissDialog = new AppCompatDialog(this, R.style
                .CustomAlertDialog);
        ignoreDismissDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        View dismissView = getLayoutInflater().inflate(R.layout.layout_dialog_ignore_dismiss, null);
        dismissView.findViewById(R.id.btn_abort_dismiss)
                .setOnClickListener(v -> ignoreDismissDialog.dismiss());
        dismissView.findViewById(R.id.btn_do_dismiss)
                .setOnClickListener(v -> showMathDialog(ignoreDismissDialog, dismissView));
        ignoreDismissDialog.setContentView(dismissView);
        ignoreDismissDialog.show();
    }

    /**
     * Hides the confirm buttons, reveals the sum panel and focuses the answer field. The keyboard
     * request is posted 200 ms later and is skipped if the input service is unavailable.
     */
    private void showMathDialog(AppCompatDialog ignoreDismissDialog, View dismissView) {
        final int digit1;
        final int digit2;

        dismissView.findViewById(R.id.ll_ignore_buttons).setVisibility(View.GONE);
        dismissView.findViewById(R.id.rl_math_dialog).setVisibility(View.VISIBLE);
        TextView tvMathQuestion = dismissView.findViewById(R.id.tv_math_question);

        final AppCompatEditText etAnswer = dismissView.findViewById(R.id.et_math);

        etAnswer.requestFocus();

        etAnswer.postDelayed(() -> {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                return;
            }
            inputMethodManager.showSoftInput(etAnswer, InputMethodManager.SHOW_IMPLICIT);
        }, 200);

        // digit1 falls in 3..8 and digit2 in 11..18, so the sum falls in 14..26 and always has
        // exactly two digits. For example, 5 + 12 gives 17.
        digit1 = 3 + new Random().nextInt(6); // [3..8]
        digit2 = 11 + new Random().nextInt(8); // [11..18]

        tvMathQuestion.setText(String.format(Locale.getDefault(),
                getString(R.string.math_questions), digit1, digit2));

        // The answer is checked only once it is two characters long. A match sends the dismiss and
        // closes the dialog after 200 ms. A mismatch or unparsable input, such as "1-", clears the
        // field after 200 ms. Clearing it calls this watcher again with length 0, which does
        // nothing.
        etAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 2) {
                    try {
                        if (Integer.parseInt(editable.toString()) == (digit1 + digit2)) {
                            etAnswer.postDelayed(() -> {
                                repository.sendDismiss();
                                ignoreDismissDialog.dismiss();
                            }, 200);
                        } else {
                            etAnswer.postDelayed(() -> etAnswer.setText(""), 200);

                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        etAnswer.postDelayed(() -> etAnswer.setText(""), 200);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence
                                                  charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });
    }

    @SuppressLint("InflateParams")
    private void showCautionDialog() {
        AppCompatDialog cautionDialog = new AppCompatDialog(this, R.style.CustomAlertDialog);

        cautionDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        View cautionView = getLayoutInflater().inflate(R.layout.layout_caution_dialog,
                null);
        cautionView.findViewById(R.id.btn_visibility_check_ok)
                .setOnClickListener(v -> {
                    cautionDialog.dismiss();
                    showVisibilityCheckDialog();
                });
        cautionDialog.setContentView(cautionView);
        cautionDialog.setCancelable(false);
        cautionDialog.setCanceledOnTouchOutside(false);
        cautionDialog.show();

    }

    @SuppressLint("InflateParams")
    private void showVisibilityCheckDialog() {
        // The flag is cleared only when this second dialog appears. If the app closes while the
        // caution dialog is up, both dialogs show again on the next launch.
        PreferenceManager.getInstance().saveVisibilityCheckDialogVisible(false);
        AppCompatDialog visibilityCheckDialog = new AppCompatDialog(this, R.style.CustomAlertDialog);

        visibilityCheckDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        View visibilityCheckView = getLayoutInflater().inflate(R.layout
                .layout_dialog_visibility_check, null);
        visibilityCheckView.findViewById(R.id.btn_visibility_check_ok)
                .setOnClickListener(v -> visibilityCheckDialog.dismiss());
        visibilityCheckDialog.setContentView(visibilityCheckView);
        visibilityCheckDialog.show();
    }

    /**
     * This field initializer runs when the activity is constructed, before onCreate, so setViews
     * can register it.
     */
    private CoralObserver coralObserver = new CoralObserver() {
        @Override
        public void onPoolImageChange(@NonNull String image) {
            Log.d(TAG, "onPoolImageChange: poolImageUrl " + image);
            // NO_CACHE and NO_STORE skip reading and writing Picasso's memory cache, so a refresh
            // fetches the image again even if the URL is the same.
            Picasso.with(HomepageActivity.this).load(image).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy
                    .NO_STORE).into(poolImageView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    Log.d(TAG, "success loading new image");
                }

                @Override
                public void onError() {
                    Log.d(TAG, "Picasso onError: ");
                    // On a load error, a lost connection switches to the no-signal layout, while
                    // an online error shows the timeout toast. The spinner is hidden in both
                    // cases.
                    if (!Utils.isOnline(getApplicationContext())) {
                        setConnectionLayoutVisible(false);
                        Log.d(TAG, "onError: isOnline = false");
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R
                                .string.request_times_out), Toast.LENGTH_LONG).show();
                    }

                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onBatteryDataChange(@NonNull String batteryStatus) {
            Log.d(TAG, "onBatteryDataChange: batteryStatus " + batteryStatus);
            // Each call replaces the field with a task bound to the newest status. If the menu
            // views are not yet bound, the task reposts itself every 1000 ms until they are.
            // removeCallbacks clears any pending copy first, so retries do not pile up.
            batteryRunnable = () -> {
                if (ivBattery == null || tvBatteryPercentages == null) {
                    batteryHandler.removeCallbacks(batteryRunnable);
                    batteryHandler.postDelayed(batteryRunnable, 1000);
                } else {
                    setBatteryView(batteryStatus);
                }
            };
            if (ivBattery == null || tvBatteryPercentages == null) {
                batteryHandler.postDelayed(batteryRunnable, 1000);
            } else {
                setBatteryView(batteryStatus);
            }
        }

        @Override
        public void onDismissDataChange(@NonNull String dismissState) {
            Log.d(TAG, "onDismissDataChange: dismissState + " + dismissState);
        }

        @Override
        public void onVisibilityStatusChange(int visibility) {
            Log.d(TAG, "onVisibilityStatusChange: visibilityStatus " + visibility);
            // 0 hides the status row, and 1 to 3 show rising cloud levels. Any other value leaves
            // the row as it was.
            switch (visibility) {
                case 0:
                    llVisibilityStatus.setVisibility(View.GONE);
                    break;
                case 1:
                    llVisibilityStatus.setVisibility(View.VISIBLE);
                    tvVisibilityStatus.setText(R.string.status_cloudy);
                    break;
                case 2:
                    llVisibilityStatus.setVisibility(View.VISIBLE);
                    tvVisibilityStatus.setText(R.string.status_very_cloudy);
                    break;
                case 3:
                    llVisibilityStatus.setVisibility(View.VISIBLE);
                    tvVisibilityStatus.setText(R.string.status_obstructed);
                    break;
            }
        }

        @Override
        public void onPoolStatusChange(@NonNull PoolStatus poolStatus) {
            Log.d(TAG, "onPoolStatusChange: poolStatus " + poolStatus);
            // Each alert level gets its own text and translucent background. HIGH_SILENT shows the
            // same banner as HIGH.
            if (poolStatus == PoolStatus.EMPTY) {
                hideAlertViews();
            } else if (poolStatus == PoolStatus.PRESENCE) {
                showAlertViews(getString(R.string.presence_detected), R.color.white_opacity_30);

            } else if (poolStatus == PoolStatus.LOW) {
                showAlertViews(getString(R.string.suspicious), R.color
                        .yellow_opacity_30);
            } else if (poolStatus == PoolStatus.MEDIUM) {
                showAlertViews(getString(R.string.drowning_alert), R.color
                        .orange_opacity_30);
            } else if (poolStatus == PoolStatus.HIGH || poolStatus == PoolStatus.HIGH_SILENT) {
                showAlertViews(getString(R.string.serious_drowning_alert), R.color
                        .red_opacity_30);
            }
        }

        @Override
        public void onFailure(@NonNull String responseMessage) {
            Log.d(TAG, "onFailure: " + responseMessage);
            // A timeout is recognised by comparing the message with the request_times_out string.
            // In power saving mode it gets a toast, and otherwise a retry dialog. Any other
            // message is shown as given in a toast.
            if (responseMessage.equals(getString(R.string.request_times_out))) {
                if (CoralRepository.getInstance().inPowerSaving()) {
                    Toast.makeText(getApplicationContext(), R.string.power_save_request_times_out,
                            Toast.LENGTH_LONG).show();
                } else {
                    showAlertRequestTimeOut();
                }
            } else {
                Toast.makeText(getApplicationContext(), responseMessage, Toast.LENGTH_LONG).show();
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onDelayProgressStart() {
            if (delayProgressBar == null) {
                return;
            }
            delayProgressBar.setVisibility(View.VISIBLE);
        }

        // Forces the bar and the dismiss button visible on every update, so they appear even if
        // onDelayProgressStart was not received.
        @Override
        public void onDelayProgressUpdate(int progress) {
            if (delayProgressBar == null) {
                return;
            }
            if (delayProgressBar.getVisibility() != View.VISIBLE) {
                delayProgressBar.setVisibility(View.VISIBLE);
            }
            if (fabDismiss.getVisibility() != View.VISIBLE) {
                fabDismiss.setVisibility(View.VISIBLE);
            }
            delayProgressBar.setProgress(progress);
        }

        @Override
        public void onDelayProgressEnd() {
            // The end hides both the bar and the dismiss button, and does nothing if either view
            // is missing.
            if (delayProgressBar == null || fabDismiss == null) {
                return;
            }
            delayProgressBar.setVisibility(View.GONE);
            fabDismiss.setVisibility(View.GONE);
        }
    };

    private void showAlertRequestTimeOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        builder.setTitle("Request timed out");
        builder.setMessage("Please try again later");
        // Retry asks for a new image again through the same guarded getNewImage path.
        builder.setPositiveButton("Retry", (dialog, which) -> {
            getNewImage();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Shows the banner with the given color resource, together with the mute and dismiss buttons.
     */
    private void showAlertViews(@NonNull String text, @ColorRes int colorId) {
        tvAlert.setVisibility(View.VISIBLE);
        tvAlert.setText(text);
        tvAlert.setBackgroundColor(ContextCompat.getColor(this, colorId));
        fabMute.setVisibility(View.VISIBLE);
        fabDismiss.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the banner and hides mute. The dismiss button is left visible until
     * onDelayProgressEnd hides it.
     */
    private void hideAlertViews() {
        tvAlert.setText("");
        tvAlert.setVisibility(View.GONE);
        fabMute.setVisibility(View.GONE);
    }

    /**
     * Parses the trimmed status as a float and rounds it to pick an icon. For example, "57.6"
     * rounds to 58, which picks index 4. The text shows the original string plus "%". A value
     * outside 0..100 leaves the icon and text unchanged. An unparsable value, including an empty
     * string, hides the text.
     */
    private void setBatteryView(String batteryStatus) {
        try {
            if (tvBatteryPercentages != null) {
                tvBatteryPercentages.setVisibility(View.VISIBLE);
            }
            float batteryPercentagesFloat = Float.parseFloat(batteryStatus.trim());
            int batteryCharge = getIconByBatteryCharge(Math.round(batteryPercentagesFloat));
            if (batteryCharge != -1) {
                if (ivBattery != null) {
                    ivBattery.setImageResource(batteryCharge);
                }
                String batteryStatusText = batteryStatus + "%";
                if (tvBatteryPercentages != null) tvBatteryPercentages.setText(batteryStatusText);
                Log.d(TAG, "setBatteryView: success");
            }

        } catch (NumberFormatException e) {
            if (tvBatteryPercentages != null) tvBatteryPercentages.setVisibility(View.GONE);
            Log.d(TAG, "setBatteryView: unsuccess " + e.toString());
        }
    }

    /**
     * Looks up the drawable at the computed index of battery_icons. It returns -1 when the charge
     * is out of range or the array entry has no resource. The typed array is recycled before
     * returning.
     */
    private int getIconByBatteryCharge(int batteryCharge) {
        int index = getIcon(batteryCharge);

        TypedArray imgs = getResources().obtainTypedArray(R.array.battery_icons);
        int resource = index != -1 ? imgs.getResourceId(index, -1) : -1;
        imgs.recycle();

        if (index != -1) {
            return resource;
        } else {
            return -1;
        }
    }

    @SuppressWarnings("magicnumber")
    private int getIcon(int batteryCharge) {
        if (batteryCharge < 0 || batteryCharge > 100) {
            return -1;
        }
        if (batteryCharge < 20) {
            return 0;
        }
        if (batteryCharge == 100) {
            return 8;
        }
        return (batteryCharge / 10) - 1; //0-based
    }
}
