/*
 * Keeps one app-wide link between a pool device's nodes in Firebase Realtime Database and a single
 * CoralObserver. init builds the instance, which reads the saved pool device id, registers this
 * phone under that device and builds one DatabaseReference per watched node. observeChanges then
 * replays the cached image, battery, cloudiness and pool status, and attaches the value listeners.
 * Each listener updates a cache field and forwards the value to the observer, or detaches itself
 * once the observer has been cleared. Outgoing writes (image request, dismiss, mute, upload
 * consent) go to the pool device node keyed by poolDeviceId, tagged with this phone's androidId
 * and a UTC timestamp.
 */
package com.melrarex.android.melrarex.ui.homepage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.melrarex.android.melrarex.R;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;
import com.melrarex.android.melrarex.ui.settings.Settings;
import com.melrarex.android.melrarex.utils.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This repository is the mediator between the DB (in this case, FireBase) and our Observers
 */
public class CoralRepository {

    public static final String TAG = "CCC: " + CoralRepository.class.getSimpleName();
    /**
     * Assigned only inside init under the class lock, so getInstance returns null until init has
     * run once.
     */
    private static CoralRepository sInstance;

    private DatabaseReference imageReadyRef;
    private DatabaseReference batteryUpdateRef;
    private DatabaseReference dismissAckRef;
    private DatabaseReference cloudinessUpdateRef;
    private DatabaseReference poolStatusRef;
    private ValueEventListener poolImageValueListener;
    private ValueEventListener batteryListener;
    private ValueEventListener dismissAckListener;
    private ValueEventListener cloudinessListener;
    private ValueEventListener poolStatusListener;
    private ValueEventListener alarmToEntranceListener;
    /**
     * Countdown for the short delay that follows a pool status of EMPTY; any other known status
     * cancels it.
     */
    private ValueAnimator valueAnimator;
    /**
     * Null whenever no screen is listening; every listener checks this to decide whether to
     * forward a value or to detach itself.
     */
    @Nullable
    private CoralObserver coralObserver;
    private String androidId;
    private String poolDeviceId;
    private DatabaseReference globalImageReadyRef;
    private DatabaseReference alarmToEntranceRef;
    /**
     * Cookie of the last dismiss or mute sent; starts empty, and the ack listener ignores empty
     * cookies, so nothing matches before the first send.
     */
    private String dismissCookie = "";
    /**
     * -1 means no cloudiness value is known, and requestChanges replays it only when it differs
     * from -1.
     */
    private int cloudinessStatus = -1;
    /**
     * Starts as EMPTY and is always replayed by requestChanges, even before any status has
     * arrived.
     */
    private PoolStatus coralStatus = PoolStatus.EMPTY;
    /**
     * Last image URL and battery level seen while an observer was attached; null until then, and
     * replayed to a new observer.
     */
    private String image;
    private String batteryLevel;
    private Handler timeOutHandler;
    /**
     * Power saving window bounds in minutes of the UTC day, or -1 while unknown; both must be set
     * for inPowerSaving to return true.
     */
    private long dayStart;
    private long dayEnd;
    /**
     * Milliseconds an image request may wait for an imgready change before the observer gets a
     * timeout failure.
     */
    private static final int DELAY_TIME_OUT = 20000;
    /**
     * Posted by requestImage and removed when any image ready event arrives; initData replaces it.
     */
    private Runnable timeOutRunnable;
    private DatabaseReference notificationRestrictRef;
    private ValueEventListener notificationRestrictListener;
    private ValueEventListener configListener;
    private DatabaseReference configRef;

    /**
     * Runs once per process, from init. poolDeviceId starts null so the first registerDevice sees
     * no previous device and removes nothing.
     */
    private CoralRepository(Context context) {
        poolDeviceId = null;
        dayStart = -1;
        dayEnd = -1;
        // Handler() binds to the Looper of the constructing thread, so init must be called from a
        // thread that has one; the timeout runnable runs on that thread.
        timeOutHandler = new Handler();
        androidId = PreferenceManager.getInstance().getAndroidId();
        Log.d(TAG, "CoralRepository: androidId = PreferenceManager.getInstance().getAndroidId() " + androidId);
        String savedDeviceId = PreferenceManager.getInstance().getBarcode(
                context.getString(R.string.pref_device_id),
                context.getString(R.string.device_id_not_set));
        // With an empty saved id this only reports a failure, which is dropped because no observer
        // exists yet, and leaves every ref null.
        initData(context, savedDeviceId);
    }

    /**
     * Returns null until init has been called.
     */
    public static CoralRepository getInstance() {
        return sInstance;
    }

    /**
     * Safe to call more than once: the instance is built once, but each call pushes this phone's
     * details to the database again.
     */
    public static void init(Context context) {
        synchronized (CoralRepository.class) {
            if (sInstance == null) {
                sInstance = new CoralRepository(context);
            }
            // Passing the current id means the old and new ids match, so no old entry is removed.
            // Without a pool device id there is nothing to register under.
            if (!TextUtils.isEmpty(sInstance.poolDeviceId)) {
                sInstance.registerDevice(context, sInstance.poolDeviceId);
            }
        }
    }

    /**
     * Get notify on all changes
     */
    public void observeChanges(@NonNull CoralObserver coralObserver) {
        // The observer replaces any previous one; there is a single observer slot.
        this.coralObserver = coralObserver;
        requestChanges(coralObserver);
    }

    /**
     * Request changes from DB.
     */
    private void requestChanges(@NonNull CoralObserver coralObserver) {
        Log.d(TAG, "requestChanges: ");
        // Cached values are replayed first, so a new screen shows the last known data before any
        // database event arrives.
        if (image != null) {
            coralObserver.onPoolImageChange(image);
        }
        if (batteryLevel != null) {
            coralObserver.onBatteryDataChange(batteryLevel);
        }
        if (cloudinessStatus != -1) {
            coralObserver.onVisibilityStatusChange(cloudinessStatus);
        }
        coralObserver.onPoolStatusChange(coralStatus);
        // All refs are set together in setDatabaseRefs, so a null global image ref means no pool
        // device id has ever been set and no ref can be used.
        if (globalImageReadyRef == null) {
            coralObserver.onFailure("Error: poolDeviceId = null");
            return;
        }
        // An observer attached again gets each listener once.
        removeListeners();
        // Both image refs share one listener, so a ready signal on either the pool device node or
        // this phone's node produces a new image URL.
        globalImageReadyRef.addValueEventListener(poolImageValueListener);
        imageReadyRef.addValueEventListener(poolImageValueListener);
        batteryUpdateRef.addValueEventListener(batteryListener);
        dismissAckRef.addValueEventListener(dismissAckListener);
        cloudinessUpdateRef.addValueEventListener(cloudinessListener);
        poolStatusRef.addValueEventListener(poolStatusListener);
        alarmToEntranceRef.addValueEventListener(alarmToEntranceListener);
        notificationRestrictRef.addValueEventListener(notificationRestrictListener);
        configRef.addValueEventListener(configListener);
    }

    /**
     * Does not attach the new listeners; they reach their refs only when requestChanges runs
     * through observeChanges, so after a refresh no events flow until an observer is attached
     * again.
     */
    private void initData(Context context, String newPoolDeviceId) {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        Log.d(TAG, "CoralRepository: poolDeviceId " + newPoolDeviceId);
        // Recreated on each initData, and a request still waiting for the previous one is
        // forgotten. It reports through whichever observer is attached when it fires.
        timeOutHandler.removeCallbacks(timeOutRunnable);
        timeOutRunnable = () -> {
            if (coralObserver != null) {
                coralObserver.onFailure(context.getString(R.string.request_times_out));
            }
        };

        // removeListeners must come before initListeners: it detaches the old listener objects
        // from the old refs, and once the fields hold new objects the old ones could no longer be
        // removed.
        if (!TextUtils.isEmpty(newPoolDeviceId)) {
            // The previous pool device's listeners leave its refs before both are replaced.
            removeListeners();
            initListeners();
            // registerDevice reads poolDeviceId as the old id, then assigns the new one.
            registerDevice(context, newPoolDeviceId);
            // Runs after registerDevice because the refs are built from the poolDeviceId that
            // registerDevice assigns.
            setDatabaseRefs(context);
            String mobileDataPath = context.getString(R.string.mobiledevices) + "/" + androidId + "/";
            // Stamps the session start under this phone's node; setMobileData has just written the
            // same child.
            database.getReference(mobileDataPath + "start").setValue(getDate());
        } else if (coralObserver != null) {
            coralObserver.onFailure("Error: poolDeviceId = null");
        }
    }

    /**
     * The request is a write to the device's getimage node, and the reply is expected as a change
     * on an imgready node watched by poolImageValueListener.
     */
    private void requestImage(String androidId) {
        Log.d(TAG, "requestImage - requesting new image through firebase...");
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference()
                .child("pooldevices").child(poolDeviceId).child("getimage");

        final Map<String, Object> values = new HashMap<>();
        values.put("time", getDate());
        values.put("device", androidId);
        ref.updateChildren(values);
        // If no image ready event removes this within DELAY_TIME_OUT, the observer receives a
        // timeout failure; a second request posts a second copy of the runnable.
        timeOutHandler.postDelayed(timeOutRunnable, DELAY_TIME_OUT);
    }

    public void refreshImage() {
        Log.d(TAG, "refreshImage: ");
        requestImage(androidId);
    }

    /**
     * Sends a dismiss with reason "not a person" and a fresh cookie; the observer hears of it only
     * when the same cookie comes back on this phone's dismissed node.
     */
    public void sendDismiss() {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference()
                .child("pooldevices").child(poolDeviceId).child("dismiss");

        final Map<String, Object> values = new HashMap<>();
        values.put("time", getDate());
        // A new cookie per send means an ack for any earlier dismiss or mute no longer matches.
        dismissCookie = UUID.randomUUID().toString();
        values.put("cookie", dismissCookie);
        values.put("device", androidId);
        values.put("reason", "not a person");

        ref.updateChildren(values);
    }

    /**
     * Same write as sendDismiss to the same dismiss node, differing only in the reason text.
     */
    public void sendMute() {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference()
                .child("pooldevices").child(poolDeviceId).child("dismiss");

        final Map<String, Object> values = new HashMap<>();
        values.put("time", getDate());
        dismissCookie = UUID.randomUUID().toString();
        values.put("cookie", dismissCookie);
        values.put("device", androidId);
        values.put("reason", "fooling around");

        ref.updateChildren(values);
    }

    /**
     * Builds new listener objects each time; removeListeners and requestChanges depend on these
     * fields holding the exact objects that were attached.
     */
    private void initListeners() {
        Log.d(TAG, "initListeners: ");
        // Fires for either image ref; the snapshot content is not read, only the fact that it
        // changed.
        poolImageValueListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d(TAG, "a new image is ready");
                // Any image event, including the first value Firebase delivers on attach, cancels
                // a pending timeout.
                timeOutHandler.removeCallbacks(timeOutRunnable);

                // random query part so the image is not served from cache
                String rand = UUID.randomUUID().toString();
                // A new random query string per event gives each image a distinct URL even though
                // the path is fixed per pool device.
                String poolImgUrl = "https://pool-images.example/coral_" + poolDeviceId + ".jpg?" + rand;
                image = poolImgUrl;
                Log.d(TAG, "onDataChange: poolImgUrl " + poolImgUrl + ", coralObserver != null " + (coralObserver != null));
                // The URL is cached before this check, so it is kept even when there is no
                // observer to receive it.
                if (coralObserver != null) {
                    coralObserver.onPoolImageChange(poolImgUrl);
                } else {
                    // Detaches from both refs because the one listener object is registered on
                    // both.
                    imageReadyRef.removeEventListener(this);
                    globalImageReadyRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: ");
                if (coralObserver != null) {
                    coralObserver.onFailure(databaseError.toString());
                } else {
                    imageReadyRef.removeEventListener(this);
                    globalImageReadyRef.removeEventListener(this);
                }
            }
        };

        // Forwards the battery level as text; a null or empty value reports a failure and leaves
        // the cached level unchanged.
        batteryListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String level = null;
                if (dataSnapshot.getValue() != null) {
                    level = dataSnapshot.getValue().toString();
                }
                Log.d(TAG, "onDataChange: level " + level);
                if (coralObserver != null) {
                    // The cache is updated only while an observer is attached, unlike the image
                    // listener.
                    if (!TextUtils.isEmpty(level)) {
                        batteryLevel = level;
                        coralObserver.onBatteryDataChange(level);
                    } else {
                        coralObserver.onFailure("Error: batteryLevel data is null");
                    }
                } else {
                    batteryUpdateRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: ");
                if (coralObserver != null) {
                    coralObserver.onFailure(databaseError.toString());
                } else {
                    batteryUpdateRef.removeEventListener(this);
                }
            }
        };

        // Reads the cloudiness status as an integer; a missing value becomes -1 and is still
        // forwarded to the observer.
        cloudinessListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // getValue(Integer.class) throws DatabaseException when the stored value
                    // cannot be converted, which the catch below logs, so no update is sent.
                    Integer cloudiness = dataSnapshot.getValue(Integer.class);
                    int cloudinessStatus = cloudiness != null ? cloudiness : -1;
                    Log.d(TAG, "onDataChange: cloudinessStatus" + cloudinessStatus);
                    if (coralObserver != null) {
                        // Assigning -1 here makes requestChanges treat cloudiness as unknown on
                        // the next replay.
                        CoralRepository.this.cloudinessStatus = cloudinessStatus;
                        coralObserver.onVisibilityStatusChange(cloudinessStatus);
                    } else {
                        cloudinessUpdateRef.removeEventListener(this);
                    }
                } catch (DatabaseException e) {
                    Log.e(TAG, "onDataChange: Exception updating cloudiness status", e);
                }
            }

            // Cancellation of the cloudiness read is neither reported to the observer nor used to
            // detach the listener.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Passes a cookie to the observer only when it equals the one this phone last sent, so
        // acks for other phones' or older dismissals are ignored.
        dismissAckListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String cookie = (String) dataSnapshot.getValue();
                Log.d(TAG, "onDataChange: cookie cookie " + cookie);
                Log.d(TAG, "onDataChange: cookie dismissCookie = " + dismissCookie);
                if (coralObserver != null) {
                    // The empty check keeps the initial empty dismissCookie from matching an empty
                    // or missing ack.
                    if (!TextUtils.isEmpty(cookie) && cookie.equals(dismissCookie)) {
                        coralObserver.onDismissDataChange(cookie);
                    }
                } else {
                    dismissAckRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: ");
                if (coralObserver != null) {
                    coralObserver.onFailure(databaseError.toString());
                } else {
                    dismissAckRef.removeEventListener(this);
                }
            }
        };

        // Maps the status text to PoolStatus; for EMPTY it may also start a countdown based on how
        // long ago the status changed.
        poolStatusListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long currentUTCTimeInMillis = calendar.getTimeInMillis();
                Object statusObject = dataSnapshot.child("status").getValue();
                String poolStatus = statusObject != null ? statusObject.toString() : null;
                Object sinceObject = dataSnapshot.child("since").getValue();
                String sinceTime = sinceObject != null ? sinceObject.toString() : null;
                Log.d(TAG, "onDataChange: status " + poolStatus + ", since " + sinceTime);
                // Both status and since must be present; otherwise nothing changes and the
                // observer is not called.
                if (poolStatus != null && sinceTime != null) {
                    switch (poolStatus) {
                        case "LOW":
                            if (valueAnimator != null) {
                                valueAnimator.cancel();
                            }
                            coralStatus = PoolStatus.LOW;
                            break;
                        case "EMPTY":
                            // The since text is converted to epoch millis and compared with the
                            // current time; a result of -1 is not treated as a time.
                            long sinceTimeInMillis = Utils.getSinceDateInMillis(sinceTime);
                            long difference = currentUTCTimeInMillis - sinceTimeInMillis;
                            boolean lessThanDelay = difference <= 30000;
                            Log.d(TAG, "onDataChange: difference " + difference +
                                    " millisec from since <= 30 sec " + lessThanDelay);
                            if (sinceTimeInMillis != -1 && difference <= 30000) {
                                // Runs the countdown for what remains of 30 seconds; for example,
                                // since 12000 ms ago gives 30000 - 12000 = 18000 ms.
                                startDelay(30000 - (int) difference);
                            }
                            coralStatus = PoolStatus.EMPTY;
                            break;
                        case "MEDIUM":
                            if (valueAnimator != null) {
                                valueAnimator.cancel();
                            }
                            coralStatus = PoolStatus.MEDIUM;
                            break;
                        case "HIGH":
                            if (valueAnimator != null) {
                                valueAnimator.cancel();
                            }
                            coralStatus = PoolStatus.HIGH;
                            break;
                        case "PRESENCE":
                            if (valueAnimator != null) {
                                valueAnimator.cancel();
                            }
                            coralStatus = PoolStatus.PRESENCE;
                            break;
                        case "HIGH_SILENT":
                            if (valueAnimator != null) {
                                valueAnimator.cancel();
                            }
                            coralStatus = PoolStatus.HIGH_SILENT;
                            break;
                        // An unrecognised status is shown as EMPTY, but without cancelling a
                        // running countdown or starting a new one.
                        default:
                            coralStatus = PoolStatus.EMPTY;
                            break;
                    }

                    // coralStatus has already been updated at this point, so it changes even when
                    // the listener then detaches itself.
                    if (coralObserver != null) {
                        coralObserver.onPoolStatusChange(coralStatus);
                    } else {
                        poolStatusRef.removeEventListener(this);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: ");
                if (coralObserver != null) {
                    coralObserver.onFailure(databaseError.toString());
                } else {
                    poolStatusRef.removeEventListener(this);
                }
            }
        };

        // Mirrors the pool device's alarm_on_presence setting into the local Settings; it never
        // checks the observer, so it keeps updating Settings after unsubscribe until
        // removeListeners detaches it.
        alarmToEntranceListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange() called with: dataSnapshot = [" + dataSnapshot + "]");
                if (dataSnapshot.getValue() != null) {
                    try {
                        // A non-boolean stored value throws ClassCastException on this cast, and
                        // the catch leaves Settings unchanged.
                        boolean isOn = (boolean) dataSnapshot.getValue();
                        Settings settings = PreferenceManager.getInstance().getSettings();
                        settings.setAlarmToEntrance(isOn);
                        PreferenceManager.getInstance().saveSettings(settings);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        Log.d(TAG, "onDataChange: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError.getDetails());
            }
        };

        // Same pattern as the alarm listener, for the notification_restrict setting.
        notificationRestrictListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange() called with: dataSnapshot = [" + dataSnapshot + "]");
                if (dataSnapshot.getValue() != null) {
                    try {
                        boolean isOn = (boolean) dataSnapshot.getValue();
                        Settings settings = PreferenceManager.getInstance().getSettings();
                        settings.setNotificationRestrict(isOn);
                        PreferenceManager.getInstance().saveSettings(settings);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        Log.d(TAG, "onDataChange: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError.getDetails());
            }
        };
        // Loads day_start and day_end from the device config, first as whole hours and, if that
        // read throws, again as time strings.
        configListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d(TAG, "config data change called with: dataSnapshot = [" + dataSnapshot + "]");
                if (dataSnapshot.getValue() != null) {
                    // day_start/day_end may be stored as hours or as time strings
                    try {
                        // Integer hours are converted to minutes inside setPowerSavingTimeFromInt,
                        // so both paths leave dayStart and dayEnd in minutes of the day.
                        setPowerSavingTimeFromInt(dataSnapshot);
                        inPowerSaving();
                    } catch (DatabaseException | ClassCastException e) {
                        e.printStackTrace();
                        // Used when the Long read throws, that is when a bound is stored in a form
                        // that is not a whole number.
                        setPowerSavingTimeFromString(dataSnapshot);
                        inPowerSaving();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError.getDetails());
            }
        };
    }


    /**
     * Does nothing without an observer, since the countdown exists only to drive observer
     * callbacks.
     */
    private void startDelay(int millisToStart) {
        if (coralObserver == null) return;
        coralObserver.onDelayProgressStart();
        // Counts from 0 up to millisToStart over millisToStart milliseconds, so the animated value
        // equals the elapsed milliseconds.
        valueAnimator = ValueAnimator.ofInt(0, millisToStart);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "onAnimationEnd: status changed and delay progress gone");
                if (coralObserver != null) {
                    coralObserver.onDelayProgressEnd();
                }
            }
        });
        // The duration equals the end value, so with a linear interpolator the value tracks real
        // elapsed time.
        valueAnimator.setDuration(millisToStart).addUpdateListener(animation ->
        {
            if (coralObserver != null) {
                // Reports the remaining milliseconds; for 18000, halfway through the animated
                // value is 9000 and 9000 is reported.
                coralObserver.onDelayProgressUpdate(millisToStart - (Integer) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    /**
     * Every timestamp written to the database uses this UTC pattern with milliseconds; the English
     * locale keeps the digits ASCII.
     */
    private String getDate() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Order matters: clearOldData needs the previous id, and the two writes that follow use the
     * new one.
     */
    private void registerDevice(Context context, String deviceId) {
        Log.d(TAG, "registerDevice: ");
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        // Captured before overwriting so clearOldData can compare the previous and new pool
        // device.
        String oldDeviceId = poolDeviceId;
        poolDeviceId = deviceId;
        // Removes this phone's entry from the previous device only when the id actually changed.
        clearOldData(context, deviceId, oldDeviceId);
        setMobileData(context, deviceId, pushToken);
        setPoolDeviceData(pushToken);
    }

    /**
     * Deletes pooldevices/<old>/mobiledevices/<androidId>; an empty old id or the same id leaves
     * everything in place.
     */
    private void clearOldData(Context context, String newDeviceId, String oldDeviceId) {
        // If the value of the pool device has changed,
        // remove the old reference in the map from the pool device
        if (!TextUtils.isEmpty(oldDeviceId) && !oldDeviceId.equals(newDeviceId)) {
            final FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference old_ref = database.getReference().child(context.getString(R.string.pooldevices))
                    .child(oldDeviceId)
                    .child(context.getString(R.string.mobiledevices))
                    .child(androidId);
            old_ref.removeValue();
        }
    }

    /**
     * Registers this phone under the pool device with its push token; updateChildren merges into
     * the node and leaves other children in place.
     */
    private void setPoolDeviceData(String pushToken) {
        Map<String, Object> mobiledevice = new HashMap<>();
        mobiledevice.put("pushtoken", pushToken);
        mobiledevice.put("type", "android");

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref =
                database.getReference().child("pooldevices")
                        .child(poolDeviceId)
                        .child("mobiledevices")
                        .child(androidId);
        // Written under the poolDeviceId that registerDevice has just assigned.
        ref.updateChildren(mobiledevice);

        // Terms acceptance is published once: the flag is set only in the completion callback
        // below, so until that write completes a later registration would publish again.
        if (PreferenceManager.getInstance().areTermsAccepted() &&
                !PreferenceManager.getInstance().hasTermsAcceptanceBeenPublished()) {
            Log.d(TAG, "##### Terms were approved...");
            DatabaseReference poolDeviceRef = database.getReference().child("pooldevices").child(poolDeviceId);
            // The approval time is written only after the approver write completes, inside its
            // callback.
            poolDeviceRef.child("last_terms_approver").setValue(androidId, (databaseError, databaseReference) -> {
                Log.d(TAG, "updated successfully last_approver");
                PreferenceManager.getInstance().termsAcceptancePublished();
                poolDeviceRef.child("last_terms_approved_time").setValue(getDate());
            });
        }
    }

    /**
     * Writes each field under mobiledevices/<androidId> as its own setValue, so each is a separate
     * write.
     */
    private void setMobileData(Context context, String deviceId, String pushToken) {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference(context.getString(R.string.mobiledevices))
                .child(androidId);
        ref.child("pushtoken").setValue(pushToken);
        ref.child("manufacturer").setValue(Build.MANUFACTURER);
        ref.child("model").setValue(Build.MODEL);
        ref.child("pooldevice").setValue(deviceId);
        ref.child("app_version").setValue("1.11");
        ref.child("os_sdk").setValue(Build.VERSION.SDK_INT);
        ref.child("os_release").setValue(Build.VERSION.RELEASE);
        ref.child("type").setValue("android");
        // getPhoneName returns the empty string, so the stored name is always empty.
        ref.child("name").setValue(getPhoneName());
        // Runs before setPoolDeviceData's callback marks the terms as published, so both this node
        // and the pool device node get the approval time.
        if (PreferenceManager.getInstance().areTermsAccepted() &&
                !PreferenceManager.getInstance().hasTermsAcceptanceBeenPublished()) {
            ref.child("last_terms_approved_time").setValue(getDate());
        }
        ref.child("start").setValue(getDate());
    }

    public String getPhoneName() {
        return "";
    }

    /**
     * Needs both poolDeviceId and androidId set; most refs hang under the pool device, and
     * imgready and dismissed hang under this phone.
     */
    private void setDatabaseRefs(Context context) {
        Log.d(TAG, "setDatabaseRefs: ");
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Image ready signal addressed to every phone of the pool device; the next ref is the one
        // addressed to this phone only.
        globalImageReadyRef = database.getReference().child(context.getString(R.string.pooldevices))
                .child(poolDeviceId)
                .child(context.getString(R.string.imgready));
        imageReadyRef = database.getReference().child(context.getString(R.string.mobiledevices))
                .child(androidId)
                .child(context.getString(R.string.imgready));
        batteryUpdateRef = database.getReference().child(context.getString(R.string.pooldevices))
                .child(poolDeviceId)
                .child(context.getString(R.string.status))
                .child(context.getString(R.string.battery))
                .child(context.getString(R.string.level));
        cloudinessUpdateRef = database.getReference().child(context.getString(R.string.pooldevices))
                .child(poolDeviceId)
                .child(context.getString(R.string.status))
                .child(context.getString(R.string.cloudiness))
                .child(context.getString(R.string.status));
        poolStatusRef = database.getReference().child(context.getString(R.string.pooldevices))
                .child(poolDeviceId)
                .child(context.getString(R.string.status))
                .child(context.getString(R.string.pool_status));
        dismissAckRef = database.getReference().child(context.getString(R.string.mobiledevices))
                .child(androidId)
                .child(context.getString(R.string.dismissed));
        alarmToEntranceRef = database.getReference().child(context.getString(R.string.pooldevices))
                .child(poolDeviceId)
                .child("settings")
                .child("alarm_on_presence");
        notificationRestrictRef = database.getReference().child(context.getString(R.string.pooldevices))
                .child(poolDeviceId)
                .child("settings")
                .child("notification_restrict");
        configRef = database.getReference().child(context.getString(R.string.pooldevices))
                .child(poolDeviceId)
                .child("config");
    }

    /**
     * Detaches every listener from its ref; one that is not attached is passed over.
     */
    private void removeListeners() {
        // All refs are assigned together, so a null global image ref means nothing was ever
        // attached; this holds on the first initData.
        if (globalImageReadyRef == null) {
            return;
        }
        // Removes the objects currently in the listener fields, which is why initData calls this
        // before initListeners replaces them.
        globalImageReadyRef.removeEventListener(poolImageValueListener);
        imageReadyRef.removeEventListener(poolImageValueListener);
        batteryUpdateRef.removeEventListener(batteryListener);
        dismissAckRef.removeEventListener(dismissAckListener);
        cloudinessUpdateRef.removeEventListener(cloudinessListener);
        poolStatusRef.removeEventListener(poolStatusListener);
        alarmToEntranceRef.removeEventListener(alarmToEntranceListener);
        notificationRestrictRef.removeEventListener(notificationRestrictListener);
        configRef.removeEventListener(configListener);
    }

    /**
     * Unsubscribe from changes.
     */
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        // Only drops the observer. Firebase listeners stay attached until their next event finds
        // it null, or until observeChanges attaches them again.
        coralObserver = null;
    }

    /**
     * Re-initialize the data fetch on new device ID.
     */
    public void refresh(Context context) {
        // Reads the pool device id saved in preferences again, so a new scan takes effect without
        // recreating the singleton.
        String newPoolDeviceId = PreferenceManager.getInstance().getBarcode(
                context.getString(R.string.pref_device_id),
                context.getString(R.string.device_id_not_set));
        Log.d(TAG, "CoralRepository: newPoolDeviceId " + newPoolDeviceId);

        // With the same id as before, nothing is cleared in the database, but the listeners are
        // still rebuilt and left detached.
        if (!TextUtils.isEmpty(newPoolDeviceId)) {
            initData(context, newPoolDeviceId);
        } else if (coralObserver != null) {
            coralObserver.onFailure("Error: poolDeviceId = null");
        }
    }

    /**
     * Parses day_start and day_end as time strings into minutes of the day; a missing bound
     * becomes -1.
     */
    private void setPowerSavingTimeFromString(@NonNull DataSnapshot dataSnapshot) {
        String dayStartStr = dataSnapshot.child("day_start").getValue(String.class);
        Log.d(TAG, "setPowerSavingTimeFromString: dayStart " + dayStartStr);
        dayStart = dayStartStr != null ? Utils.getMinutesFromTime(dayStartStr) : -1;
        String dayEndStr = dataSnapshot.child("day_end").getValue(String.class);
        dayEnd = dayEndStr != null ? Utils.getMinutesFromTime(dayEndStr) : -1;
        Log.d(TAG, "setPowerSavingTimeFromString: dayEnd " + dayEndStr);
        Log.d(TAG, "setPowerSavingTimeFromString(): in minutes dayStart = " + dayStart + ", dayEnd " + dayEnd);
    }

    /**
     * A stored value that cannot be converted to Long throws DatabaseException, which
     * configListener catches to fall back to string parsing.
     */
    private void setPowerSavingTimeFromInt(@NonNull DataSnapshot dataSnapshot)
            throws DatabaseException {
        Long dayStartLong = dataSnapshot.child("day_start").getValue(Long.class);
        Log.d(TAG, "setPowerSavingTimeFromString: dayStart " + dayStartLong);
        dayStart = dayStartLong != null ? dayStartLong : -1;
        Long dayEndLong = dataSnapshot.child("day_end").getValue(Long.class);
        Log.d(TAG, "setPowerSavingTimeFromString: dayStart " + dayEndLong);
        dayEnd = dayEndLong != null ? dayEndLong : -1;

        // Hours become minutes of the day so they can be compared with utcMinutes, for example 20
        // becomes 1200. A missing bound stays -1.
        dayStart = dayStart != -1 ? dayStart * 60 : -1; // convert to minutes
        dayEnd = dayEnd != -1 ? dayEnd * 60 : -1; // convert to minutes

        Log.d(TAG, "pool device dayStart in minutes is " + dayStart);
        Log.d(TAG, "pool device dayEnd in minutes is " + dayEnd);
    }

    /**
     * Returns true when the current UTC minute is at or after dayEnd, or before dayStart; for
     * example, with dayStart 480 and dayEnd 1200, 21:30 (1290) and 06:00 (360) are in power saving
     * and 12:00 (720) is not.
     */
    public boolean inPowerSaving() {
        boolean inPowerSaving = false;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Log.d(TAG, "inPowerSaving: now time " + calendar.get(Calendar.HOUR_OF_DAY) +
                ":" + calendar.get(Calendar.MINUTE));
        int utcMinutes = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
        // Both bounds must be known; while either is -1, such as before any config arrives, the
        // result is false.
        if (dayEnd != -1 && dayStart != -1 && (utcMinutes >= dayEnd || utcMinutes < dayStart)) {
            inPowerSaving = true;
        }
        Log.d(TAG, "inPowerSaving Current UTC in minutes is: " + utcMinutes +
                " dayEnd: " + dayEnd + ", dayStart: " + dayStart + ", powersaving? " + inPowerSaving);
        return inPowerSaving;
    }

    /**
     * Records this phone's choice with a timestamp under its own node; only consent is copied to
     * the pool device settings.
     */
    public void sendUserApprovedImagesUpload(boolean image_uploading_is_allowed) {
        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mobileRef = database.getReference()
                .child("mobiledevices")
                .child(androidId);
        final Map<String, Object> values = new HashMap<>();
        values.put("allow_uploading_images", image_uploading_is_allowed);
        values.put("allow_uploading_images_time", getDate());
        mobileRef.updateChildren(values);
        // Withdrawing consent is written only to this phone's node; the pool device's
        // allow_uploading_images is never set to false here.
        if (image_uploading_is_allowed) {
            DatabaseReference poolRef = database.getReference()
                    .child("pooldevices")
                    .child(poolDeviceId)
                    .child("settings");
            final Map<String, Object> values1 = new HashMap<>();
            values1.put("allow_uploading_images", true);
            poolRef.updateChildren(values1);
        }
    }

}
