/*
 * Shows the latest image from one configured pool device and lets the user dismiss an alert from
 * it, exchanging requests, signals and acknowledgements through Firebase Realtime Database nodes.
 * onCreate reads the pool device id from shared preferences, builds the listeners, and then either
 * opens the introduction screen or registers this phone under that device. Getting an image takes
 * two steps: requestImage writes a getimage node, and when an imgready node changes after the
 * listener's first snapshot, getImage reloads the JPEG through Picasso into the PhotoView. The
 * flags isAnimFabUp and isAnimDismiss are shared by the click handlers and the animation end
 * actions, so a press during a running dismiss animation is ignored. A preference-change listener
 * registers the phone again whenever the stored device id changes.
 */
package com.melrarex.android.melrarex.old;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrarex.android.melrarex.R;
import com.melrarex.android.melrarex.ui.introducing.IntroducingActivity;
import com.melrarex.android.melrarex.ui.settings.SettingsActivity;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The Loader callbacks only serve loadImage, which fetches a text body over HTTP and logs it; the
 * image itself is loaded by getImage.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<String> {

    private FirebaseDatabase database;
    /**
     * Set together in registerDevice and null until the first registration, which is why
     * removeListeners checks only imageReadyRef.
     */
    private DatabaseReference imageReadyRef;
    private DatabaseReference globalImageReadyRef;
    private DatabaseReference batteryUpdateRef;
    private DatabaseReference dismissAckRef;
    /**
     * Loader id shared by loadImage's getLoader, initLoader and restartLoader calls, so the same
     * AsyncTaskLoader is reused rather than a second one being created.
     */
    private static final int CORAL_IMG_LOADER = 22;

    /**
     * Milliseconds before mHideSpinner runs, so 10000 is 10 seconds.
     */
    private static final int IMG_LOAD_TIMEOUT = 10000;

    private ProgressBar imageRefreshProgressBar;

    private static final String CORAL_MODULE = "coralapp/main";
    private PhotoView poolImageView;
    private SharedPreferences settings;
    /**
     * True while the two dismiss option buttons are popped up; showDismissFabs and hideDismissFabs
     * flip it and return early when it already holds the target value.
     */
    boolean isAnimFabUp = false;
    /**
     * Set by each click handler before an animation starts and cleared only in the end actions of
     * popupView and popdownView, so clicks in between are dropped.
     */
    boolean isAnimDismiss = false;
    /**
     * True from requestImage until Picasso reports success or error or the timeout runnable runs;
     * while set, requestImage only shows a toast.
     */
    private boolean waitingforimage = false;
    /**
     * A single flag on the activity rather than one per ref, so it is cleared by the first
     * snapshot newImageListener receives from either imgready node.
     */
    private boolean firstImageSnapshot = true;

    /**
     * Random UUID written with the latest dismiss; dismissAckListener compares the acknowledgement
     * node with it.
     */
    String dismissCookie = "";

    ValueEventListener dismissAckListener;

    View fab_dismiss_layout;
    View dismiss_justFoolingAround_layout;
    View dismiss_notAPerson_layout;

    Button dismissFoolingAround_btn;
    Button dismissNotAPerson_btn;

    FloatingActionButton dismiss_fab;

    private ValueEventListener newImageListener;
    private ValueEventListener batteryListener;

    /**
     * Current pool device id, or the device_id_not_set string when none is stored; registerDevice
     * is the only place that changes it after onCreate.
     */
    private String pooldevice;
    private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;

    /**
     * Key for this phone under mobiledevices and under each pool device's mobiledevices list.
     */
    String android_id;

    TextView batteryLevelText;

    /**
     * Tells hideDismissFabs which option button, if any, gets the longer positive popdown; NONE
     * collapses both with the plain animation.
     */
    private enum DismissType {
        NONE,
        NOT_A_PERSON,
        JUST_FOOLING_AROUND
    }

    /**
     * Listeners are built before any ref uses them, the dismiss acknowledgement listener is
     * attached independently of the pool device, and the preference listener is attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        poolImageView = findViewById(R.id.poolImageView);

        dismiss_fab = findViewById(R.id.fab_dismiss);
        fab_dismiss_layout = findViewById(R.id.fab_dismiss_layout);

        dismissFoolingAround_btn = findViewById(R.id.fab_dismiss_JFA);
        dismiss_justFoolingAround_layout = findViewById(R.id.dismiss_JFA_layout);
        dismissNotAPerson_btn = findViewById(R.id.fab_dismiss_NAP);
        dismiss_notAPerson_layout = findViewById(R.id.dismiss_NAP_layout);

        imageRefreshProgressBar = findViewById(R.id.image_reload_progressbar);
        imageRefreshProgressBar.setIndeterminate(true);
        // Hidden until requestImage shows it for a pending image.
        imageRefreshProgressBar.setVisibility(View.GONE);

        batteryLevelText = findViewById(R.id.batteryLevelText);

        database = FirebaseDatabase.getInstance();

        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        //Settings
        settings = getSharedPreferences(getString(R.string.preferences_file), Context.MODE_PRIVATE);
        // Falls back to the device_id_not_set string, which the rest of the activity treats as "no
        // pool device".
        pooldevice = settings.getString(getString(R.string.pref_device_id),getString(R.string.device_id_not_set));

        Log.i (CORAL_MODULE, "onCreate, device id is: " + pooldevice);

        //Setup firebase listeners
        newImageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i (CORAL_MODULE, "Got snapshot");
                // The first snapshot is the current value, not a new image
                if (!firstImageSnapshot) {
                    getImage();
                } else {
                    firstImageSnapshot = false;
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                Log.i (CORAL_MODULE, "Got error in firebase listener");
            }
        };

        // Shows the level with a percent sign appended, so 87 is shown as "87%". A missing level
        // leaves the text as it is.
        batteryListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    Log.i (CORAL_MODULE, "Got no battery level");
                    return;
                }
                // toString works for whatever type the level node holds, number or string.
                String value = dataSnapshot.getValue().toString();
                value += "%";
                Log.i (CORAL_MODULE, "Got battery update to " + value);

                batteryLevelText.setText(value);

            }
            @Override
            public void onCancelled(DatabaseError error) {
                Log.i (CORAL_MODULE, "Got error in firebase listener");
            }
        };

        // Listens on mobiledevices/<android_id>/dismissed; only a value equal to the latest cookie
        // plays animateAck on the main button layout, and anything else, including null, is only
        // logged.
        dismissAckListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.i (CORAL_MODULE, "Got data in dismiss ack firebase listener");
                String content = (String) dataSnapshot.getValue();
                Log.i(CORAL_MODULE, "" + content);

                if (content!=null && content.equals(dismissCookie)) {
                    Log.i(CORAL_MODULE, "dismiss ACK");
                    animateAck(fab_dismiss_layout);
                } else {
                    Log.i(CORAL_MODULE, "dismiss NACK. Expected:");
                    Log.i(CORAL_MODULE, dismissCookie);
                }

            }
            @Override
            public void onCancelled(DatabaseError error) {
                Log.i (CORAL_MODULE, "Got error in dismiss ack firebase listener");
            }
        };

        // Attached once for the activity's life, not moved on device changes, and removed in
        // onDestroy.
        dismissAckRef = database.getReference().child("mobiledevices").child(android_id).child("dismissed");
        dismissAckRef.addValueEventListener(dismissAckListener);


        // The main button toggles the option buttons: it collapses them if they are up and pops
        // them up otherwise, pulsing itself in both cases.
        dismiss_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isAnimDismiss stays true until the pop animation's end action clears it.
                if (isAnimDismiss) {
                    Log.i(CORAL_MODULE, "Dismiss animation in progress, cannot activate dismiss");
                    return;
                }

                isAnimDismiss = true;
                Log.i(CORAL_MODULE, "Dismiss animation starting");

                if (isAnimFabUp) {
                    animatePress(fab_dismiss_layout);
                    hideDismissFabs(DismissType.NONE);
                } else {
                    animatePress(fab_dismiss_layout);
                    showDismissFabs();
                }
            }
        });

        // Sends a "fooling around" dismiss, then collapses the options with the positive animation
        // on this button.
        dismissFoolingAround_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAnimDismiss) {
                    Log.i(CORAL_MODULE, "Dismiss animation in progress, cannot activate dismiss");
                    return;
                }

                isAnimDismiss = true;

                sendDismiss(true);
                hideDismissFabs(DismissType.JUST_FOOLING_AROUND);
            }
        });

        // Sends a "not a person" dismiss, then collapses the options with the positive animation
        // on this button.
        dismissNotAPerson_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAnimDismiss) {
                    Log.i(CORAL_MODULE, "Dismiss animation in progress, cannot activate dismiss");
                    return;
                }

                isAnimDismiss = true;

                sendDismiss(false);
                hideDismissFabs(DismissType.NOT_A_PERSON);
            }
        });

        //No pool device configured yet: show the welcome screen
        if (pooldevice.equals(getString(R.string.device_id_not_set))) {
            Intent intent = new Intent(MainActivity.this, IntroducingActivity.class);
            startActivity(intent);
        } else {
            setTitle(pooldevice);
            // Here new and old ids are equal, since pooldevice was just read, so registerDevice
            // removes nothing and only writes and listens.
            registerDevice(pooldevice);

            String mobileDevicePath = "mobiledevices/" + android_id + "/";

            //App Start time
            DatabaseReference dbstart = database.getReference(mobileDevicePath + "start");
            // The UTC start time is written after registerDevice has written its own locally
            // formatted value to the same start node.
            dbstart.setValue(getDate());
        }

        settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                //get pooldevice once changed
                if (getString(R.string.pref_device_id).equals(key)) {
                    Log.i (CORAL_MODULE, "pool device has changed...");
                    // Reads through the settings field, which is the same preferences file the
                    // listener is registered on.
                    String newPooldevice = settings.getString(getString(R.string.pref_device_id),getString(R.string.device_id_not_set));
                    update_pool_device_id (newPooldevice);
                }
            }
        };

        // Unregistered in onDestroy.
        settings.registerOnSharedPreferenceChangeListener(settingsListener);

    }

    /**
     * Reads the whole response body as one string with a Scanner whose delimiter "\\A" matches
     * only at the start of input, so next() returns everything; an empty body gives null, and the
     * connection is disconnected in the finally block even when reading throws.
     */
    public static String getResponseFromHttpUrl(String uri) throws IOException {
        URL url = null;
        Uri builtUri = Uri.parse(uri);
        try {
            url = new URL(builtUri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            InputStream in = urlConnection.getInputStream();

            Scanner scanner = new Scanner(in);
            scanner.useDelimiter("\\A");

            boolean hasInput = scanner.hasNext();
            if (hasInput) {
                return scanner.next();
            } else {
                return null;
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Does nothing for the not-set id. Otherwise, with old "A" and new "B", it removes
     * pooldevices/A/mobiledevices/<android_id>, writes the push token, manufacturer, model, pool
     * device and type under mobiledevices/<android_id>, adds the token and type under
     * pooldevices/B/mobiledevices/<android_id>, and moves the three listeners to B's nodes. With
     * old and new both "B" nothing is removed.
     */
    private void registerDevice(String newPooldevice) {
        String oldPooldevice = this.pooldevice;
        Log.d(CORAL_MODULE, "Registering device " + newPooldevice + " from " + oldPooldevice + " ?");
        if (newPooldevice.equals(getString(R.string.device_id_not_set))) {
            return;
        }
        this.pooldevice = newPooldevice;

        // Should deregister?
        Log.d(CORAL_MODULE, "Need to unregister device from " + oldPooldevice + " to " + newPooldevice);
        if (!oldPooldevice.equals(getString(R.string.device_id_not_set)) && !oldPooldevice.equals(newPooldevice))  {
            Log.d(CORAL_MODULE, "Unregistering device");

            DatabaseReference databaseReference = database.getReference();

            DatabaseReference dr = databaseReference.child("pooldevices").child(oldPooldevice).child("mobiledevices").child(android_id);
            Log.d(CORAL_MODULE, "Unregistering device " + oldPooldevice + " from " + databaseReference.toString());
            dr.removeValue();
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(CORAL_MODULE, "Firebase push token: " + token);

        String globalDevicePath = "mobiledevices/" + android_id + "/";

        //push token
        DatabaseReference dbpushtoken = database.getReference(globalDevicePath + "pushtoken");
        dbpushtoken.setValue(token);

        DatabaseReference dbmanuf = database.getReference(globalDevicePath + "manufacturer");
        dbmanuf.setValue(Build.MANUFACTURER);

        DatabaseReference dbmodel = database.getReference(globalDevicePath + "model");
        dbmodel.setValue(Build.MODEL);

        DatabaseReference dbpd = database.getReference(globalDevicePath + "pooldevice");
        dbpd.setValue(newPooldevice);

        DatabaseReference dbtype = database.getReference(globalDevicePath + "type");
        dbtype.setValue("android");



        String poolGlobalPath = "pooldevices/" + newPooldevice + "/";

        Map<String, Object> device2Register = new HashMap<>();
        device2Register.put("pushtoken", token);
        device2Register.put("type", "android");

        DatabaseReference dbdevice = database.getReference(poolGlobalPath + "mobiledevices/" + android_id);
        // updateChildren merges these two keys into the node and leaves its other children in
        // place.
        dbdevice.updateChildren(device2Register);

        Date date = new Date();
        // Device-default local format, unlike getDate's UTC pattern.
        String strDate = DateFormat.getDateTimeInstance().format(date);
        Log.d(CORAL_MODULE, strDate);

        //App Start time
        DatabaseReference dbstart = database.getReference(globalDevicePath + "start");
        dbstart.setValue(strDate);
        // The listeners move from the previous pool's refs to the new ones.
        removeListeners();
        //listen to db change
        imageReadyRef = database.getReference().child("mobiledevices").child(android_id).child("imgready");
        // The same listener object watches the per-phone and per-pool imgready nodes, so a change
        // on either reloads the image.
        imageReadyRef.addValueEventListener(newImageListener);

        globalImageReadyRef = database.getReference().child("pooldevices").child(newPooldevice).child("imgready");
        globalImageReadyRef.addValueEventListener(newImageListener);

        batteryUpdateRef = database.getReference().child("pooldevices").child(newPooldevice).child("status").child("battery").child("level");
        batteryUpdateRef.addValueEventListener(batteryListener);

    }

    /**
     * Checking imageReadyRef alone is enough because registerDevice assigns all three refs
     * together; before the first registration there is nothing to remove.
     */
    private void removeListeners() {
        if (imageReadyRef != null) {
            imageReadyRef.removeEventListener(newImageListener);
            globalImageReadyRef.removeEventListener(newImageListener);
            batteryUpdateRef.removeEventListener(batteryListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes every listener the activity added, which also requires dismissAckRef, always set
        // in onCreate.
        removeListeners();
        dismissAckRef.removeEventListener(dismissAckListener);
        settings.unregisterOnSharedPreferenceChangeListener(settingsListener);
        super.onDestroy();
    }

    /**
     * Reloads the current image from the server on each resume without writing a new request, and
     * skips it while no device is set.
     */
    @Override
    protected void onResume() {
        Log.i (CORAL_MODULE, "on Resume...");

        //make sure there is a valid pool device
        if (!pooldevice.equals(getString(R.string.device_id_not_set))) {
            getImage();
        }

        super.onResume();
    }

    /**
     * Two 300 ms phases, 600 ms in all, that grow, fade and tilt the view and then restore it;
     * isAnimDismiss is not touched here.
     */
    public void animatePress(final View animLayout) {
        animLayout.animate().scaleX(1.4f).scaleY(1.4f).alpha(0.3f).rotation(30).rotationX(30).setDuration(300)
                .withEndAction(new Runnable() {
                    public void run() {
                        //and now do the reverse animation
                        animLayout.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).rotation(0).rotationX(0).setDuration(300).withEndAction(new Runnable() {
                            public void run() {
                                Log.i(CORAL_MODULE, "Dismiss main button anim is over");
                            }
                        });
                    }
                });
    }

    /**
     * Pops a hidden option button up-left by offsets derived from the main button's measured size.
     * With a 100 px button, long_dist gives Y factor -1.5 and X factor 1/-1.5 ≈ -0.667, so it
     * moves by -150 and about -66.7; short gives -0.5 and -2, so it moves by -50 and -200.
     */
    public void popupView(final View fab, boolean long_dist) {
        fab.setVisibility(View.VISIBLE);

        float offsetFactorY;
        if (long_dist) {
            offsetFactorY = -1.5f;
        } else {
            offsetFactorY = -0.5f;
        }

        // X factor is the reciprocal of the Y factor, so the shorter jump goes further sideways.
        float offsetFactorX = 1/offsetFactorY;

        float newYBy = offsetFactorY * dismiss_fab.getMeasuredHeight();
        float newXBy = offsetFactorX * dismiss_fab.getMeasuredWidth();

        //jump straight up...
        fab.animate().alpha(1f)
                .scaleX(1.8f).scaleY(1.8f)
                .yBy(newYBy)
                .xBy(newXBy)
                .setDuration(300).withEndAction(new Runnable() {
            public void run() {
                //and now shrink it to the non hidden size
                fab.animate().scaleX(1.4f).scaleY(1.4f).setDuration(300).withEndAction(new Runnable() {
                    public void run() {
                        Log.i(CORAL_MODULE, "Dismiss popup anim is over");
                        // Clears the guard for the whole toggle; both popups share the same 600
                        // ms, so whichever finishes first re-enables clicks.
                        isAnimDismiss = false;
                    }
                });
            }
        });
    }

    /**
     * Moves a button back down-right by the same amounts popupView used, since the factors are the
     * same values with the opposite sign, so the view returns to its start position before it is
     * made invisible.
     */
    public void popdownView(final View fab, boolean isPositive, boolean long_dist) {
        float offsetFactorY;
        if (long_dist) {
            offsetFactorY = 1.5f;
        } else {
            offsetFactorY = 0.5f;
        }

        float offsetFactorX = 1/offsetFactorY;

        final float newYBy = offsetFactorY * dismiss_fab.getMeasuredHeight();
        final float newXBy = offsetFactorX * dismiss_fab.getMeasuredWidth();

        // Positive means "this option was chosen": a 200 ms grow to 1.8 and half alpha before the
        // 200 ms shrink and move, 400 ms in all, against 200 ms for the plain branch.
        if (isPositive) {
            //jump straight down...
            fab.animate().scaleX(1.8f).scaleY(1.8f).alpha(0.5f)
                    .setDuration(200).withEndAction(new Runnable() {
                public void run() {
                    fab.animate().scaleX(0.4f).scaleY(0.4f)
                            .yBy(newYBy)
                            .xBy(newXBy)
                            .alpha(0f)
                            .setDuration(200).withEndAction(new Runnable() {
                        public void run() {
                            fab.setVisibility(View.INVISIBLE);
                            Log.i(CORAL_MODULE, "Dismiss popdown (positive) anim is over");
                            isAnimDismiss = false;
                        }
                    });
                }
            });
        } else {
            //jump straight down...
            fab.animate().scaleX(0.4f).scaleY(0.4f)
                    .yBy(newYBy)
                    .xBy(newXBy)
                    .alpha(0f)
                    .setDuration(200).withEndAction(new Runnable() {
                public void run() {
                    fab.setVisibility(View.INVISIBLE);
                    Log.i(CORAL_MODULE, "Dismiss popdown anim is over");
                    isAnimDismiss = false;
                }
            });
        }
    }

    /**
     * Shrinks the view to 0.6 and back over 600 ms to show that the acknowledgement matched; it
     * uses no flags, so it can overlap other animations.
     */
    public void animateAck(final View animView) {
        animView.animate().scaleX(0.6f).scaleY(0.6f).setDuration(300)
                .withEndAction(new Runnable() {
                    public void run() {
                        animView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300);
                    }
                });
    }

    /**
     * Long distance for the fooling-around button and short for the not-a-person button, matching
     * showDismissFabs so the offsets cancel out. Only the type passed gets the positive animation.
     */
    public void hideDismissFabs(DismissType type) {
        if (!isAnimFabUp) {
            return;
        }

        isAnimFabUp = false;
        boolean type_positive_notAPerson = false;
        boolean type_positive_JFA = false;

        if (type == DismissType.NOT_A_PERSON) {
            type_positive_notAPerson = true;
        }

        if (type == DismissType.JUST_FOOLING_AROUND) {
            type_positive_JFA = true;
        }

        popdownView(dismiss_justFoolingAround_layout, type_positive_JFA, true);
        popdownView(dismiss_notAPerson_layout, type_positive_notAPerson, false);

        // Main button returns to full opacity as the options collapse.
        dismiss_fab
                .animate()
                .alpha(1f)
                .setDuration(300);
    }

    public void showDismissFabs() {
        if (isAnimFabUp) {
            return;
        }
        isAnimFabUp = true;

        popupView(dismiss_justFoolingAround_layout, true);
        popupView(dismiss_notAPerson_layout, false);

        // Main button dims to 0.3 while the options are shown.
        dismiss_fab
                .animate()
                .alpha(.3f)
                .setDuration(300);
    }

    //Current UTC date/time as a timestamp string.
    private String getDate() {
        // Pattern yyyy-MM-dd HH:mm:ss.SSS in UTC, so stored times do not depend on the phone's
        // zone.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    /**
     * registerDevice runs first so that pooldevice already holds the new id when requestImage
     * writes the getimage request. For the not-set id registerDevice returns early and the request
     * still goes to the previous device.
     */
    private void update_pool_device_id(String newPoolDeviceId) {
        Log.i (CORAL_MODULE, "Update pool device from " + this.pooldevice + " to " + newPoolDeviceId);

        registerDevice(newPoolDeviceId);
        setTitle(newPoolDeviceId);

        requestImage();
    }

    /**
     * Writes time, cookie, device and reason to pooldevices/<pooldevice>/dismiss with
     * updateChildren. The new cookie replaces the old one before the write, so an acknowledgement
     * for an earlier dismiss no longer matches.
     */
    private void sendDismiss(boolean justFoolingAround) {
        DatabaseReference databaseReference = database.getReference();

        DatabaseReference dismissRef = databaseReference.child("pooldevices").child(this.pooldevice).child("dismiss");

        Map<String, Object> dismiss = new HashMap<String, Object>();
        dismiss.put("time", getDate());
        dismissCookie = UUID.randomUUID().toString();
        dismiss.put("cookie", dismissCookie);
        dismiss.put("device", Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID));
        if (justFoolingAround) {
            dismiss.put("reason", "fooling around");
        } else {
            dismiss.put("reason", "not a person");
        }

        dismissRef.updateChildren(dismiss);
    }



    private void requestImage() {
        if (waitingforimage) {
            Toast.makeText(getApplicationContext(), "Please wait for image to load", Toast.LENGTH_LONG).show();
            Log.i (CORAL_MODULE, "Already waiting for image. Aborting");
            return;
        }
        // The flag and progress bar are set before the request is written, so a second tap in the
        // meantime is refused.
        waitingforimage = true;
        imageRefreshProgressBar.setVisibility(View.VISIBLE);
        // The timeout is not cancelled when the image arrives, only when a new request starts. The
        // runnable still hides the bar after 10 s, but it shows the timeout toast only if no load
        // has finished by then.
        mHideHandler.removeCallbacks(mHideSpinner);
        mHideHandler.postDelayed(mHideSpinner, IMG_LOAD_TIMEOUT);

        DatabaseReference databaseReference = database.getReference();

        // The request carries the time and this phone's ANDROID_ID; the image itself arrives
        // later, through the imgready listener and getImage.
        DatabaseReference curdeviceRef = databaseReference.child("pooldevices").child(pooldevice).child("getimage");

        Map<String, Object> imageRequest = new HashMap<String, Object>();
        imageRequest.put("time", getDate());
        imageRequest.put("device", Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID));
        curdeviceRef.updateChildren(imageRequest);
    }


    /**
     * Created with the activity on the main thread, so mHideSpinner runs on the UI thread and may
     * touch views.
     */
    private final Handler mHideHandler = new Handler();

    /**
     * Hides the progress bar on every run and shows the timeout toast only if the flag is still
     * set.
     */
    private final Runnable mHideSpinner = new Runnable() {
        @Override
        public void run() {
            imageRefreshProgressBar.setVisibility(View.GONE);
            if (waitingforimage) {
                Toast.makeText(getApplicationContext(), "image load timeout", Toast.LENGTH_LONG).show();
                waitingforimage = false;
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * A fresh random UUID as query string gives a different URL each time, and the NO_CACHE and
     * NO_STORE memory policies make Picasso neither read nor keep a cached copy. Both callbacks
     * hide the progress bar and clear waitingforimage.
     */
    private void getImage() {

        String cacheBuster = UUID.randomUUID().toString();

        String picurl = "http://pool-images.example/" + "coral_" + pooldevice + ".jpg?" + cacheBuster;

        Log.d(CORAL_MODULE, "loading: " + picurl);


        Picasso.with(this)
                .load(picurl)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(poolImageView, new com.squareup.picasso.Callback() {
                    public void onSuccess() {
                        Log.d(CORAL_MODULE, "Picasso load: Success loading");
                        imageRefreshProgressBar.setVisibility(View.GONE);
                        waitingforimage = false;
                    }

                    public void onError() {
                        Log.d(CORAL_MODULE, "Picasso load: Error loading");
                        imageRefreshProgressBar.setVisibility(View.GONE);
                        waitingforimage = false;
                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Writes an image request, then falls through to the default handling result.
            case R.id.action_refresh_pic:
                requestImage();
                return super.onOptionsItemSelected(item);

            case R.id.action_settings:
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                return true;

            default:
                Log.d(CORAL_MODULE, "***** Other pressed");
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Passes the URL under the key "abc", which loadInBackground reads. initLoader is used the
     * first time and restartLoader afterwards, so later calls run again with the new arguments
     * instead of returning the earlier result.
     */
    private void loadImage() {
        String url = "http://icanhazip.com/";

        Bundle queryBundle = new Bundle();
        queryBundle.putString("abc", url);

        LoaderManager loadMan = getSupportLoaderManager();
        Loader<String> imgLoader = loadMan.getLoader(CORAL_IMG_LOADER);


        Log.d(CORAL_MODULE, "Initializing load manager");
        if (imgLoader == null) {
            loadMan.initLoader(CORAL_IMG_LOADER, queryBundle, this);
        } else {
            loadMan.restartLoader(CORAL_IMG_LOADER, queryBundle, this);
        }
    }

    /**
     * onStartLoading forces a load only when arguments were given; loadInBackground runs on a
     * worker thread and returns null for a null or empty URL or when getResponseFromHttpUrl throws
     * IOException.
     */
    @Override
    public Loader<String> onCreateLoader(int id, final Bundle args) {
        return new AsyncTaskLoader<String>(this) {

            @Override
            protected void onStartLoading() {
                Log.d(CORAL_MODULE, "onStartLoading()...");
                super.onStartLoading();
                if (args == null) {
                    return;
                }

                forceLoad();
            }

            @Override
            public String loadInBackground() {
                String queryUrlString = args.getString("abc");
                Log.d(CORAL_MODULE, "loadInBackground(): " + queryUrlString);

                if (queryUrlString == null || TextUtils.isEmpty(queryUrlString))
                    return null;

                String itemInfoResult = null;

                try {
                    itemInfoResult = getResponseFromHttpUrl(queryUrlString);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return itemInfoResult;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        Log.d(CORAL_MODULE, "onLoadFinished()...");
        if (data == null || data.equals("")) {
            Log.d(CORAL_MODULE, "data is null/empty");
        } else {
            Log.d(CORAL_MODULE, "data loaded " + data);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        Log.d(CORAL_MODULE, "onLoaderReset()...");
    }


}
