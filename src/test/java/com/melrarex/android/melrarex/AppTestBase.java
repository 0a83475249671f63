/*
 * Sets up and tears down the phone that every app test runs on, and gives the tests short helpers.
 * Before each test it installs the device id, a connection, and a Picasso that answers the pool's
 * picture host. After each test it nulls the app's singletons by reflection, so the next test's
 * getInstance calls build fresh ones. The helpers drive the Robolectric main looper, read and
 * write the Firebase database, click views, and follow or launch activities. openHomepage and
 * openConnectScreen bring a test straight to a screen.
 */
package com.melrarex.android.melrarex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.gms.vision.CameraSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melrarex.android.melrarex.ui.homepage.CoralRepository;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;
import com.melrarex.android.melrarex.ui.introducing.IntroducingActivity;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone as the app finds it: an Android id and a network. The stand-ins play the pool device
 * and the server; each test starts a new process, so the app's singletons and the in-memory
 * database are dropped after it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestBase {
    /**
     * Written as the Android id, so this is also the key the phone appears under in the database.
     */
    protected static final String PHONE = "phone-1";
    protected static final String POOL = "pool-1";

    protected Application app;
    /** The picture addresses that the stand-in image server was asked for. */
    protected final List<String> servedImages = new CopyOnWriteArrayList<>();

    @Before
    public void setUpPhone() {
        // Runs before any activity is built, so the app reads this id from its first start.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, PHONE);
        app = RuntimeEnvironment.getApplication();
        // setOnline uses app, so it must come after the assignment above.
        setOnline(true);
        serveImages();
    }

    @After
    public void endProcess() throws Exception {
        // Nulling each static field makes the next getInstance create a new object instead of
        // carrying this test's state into the next test.
        setStatic(PreferenceManager.class, "sInstance");
        setStatic(CoralRepository.class, "sInstance");
        setStatic(FirebaseDatabase.class, "instance");
        setStatic(Picasso.class, "singleton");
        // Clears the barcode set on CameraSource so none carries over to the next test.
        CameraSource.setBarcodeInView(null);
    }

    /**
     * getDeclaredField throws NoSuchFieldException if the field is renamed, and set(null, null)
     * works only on a static field.
     */
    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the phone look offline; true installs a connected Wi‑Fi
        // network instead.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    protected void savePoolDevice(String pool) {
        // The key comes from the pref_device_id string resource, the same one savedPool reads.
        PreferenceManager.getInstance().saveBarcode(app.getString(R.string.pref_device_id), pool);
    }

    protected String savedPool() {
        // The second argument is the default returned when no pool device has been saved.
        return PreferenceManager.getInstance().getBarcode(app.getString(R.string.pref_device_id), "");
    }

    /** Plays the server that the pictures come from: every picture is a small bitmap. */
    private void serveImages() {
        // Picasso accepts a singleton only once, so this runs before the app asks for Picasso, and
        // endProcess nulls it again.
        Picasso.setSingletonInstance(new Picasso.Builder(app).addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                // Requests for any other host fall through to Picasso's built-in handlers.
                return "pool-images.example".equals(data.uri.getHost());
            }

            @Override
            public Result load(Request request, int networkPolicy) {
                // Recorded before answering, so a test can clear the list and then wait for the
                // next request.
                servedImages.add(request.uri.toString());
                // An 8×8 bitmap is enough to give an ImageView a drawable; LoadedFrom.NETWORK
                // reports it as a download.
                return new Result(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        }).build());
    }

    protected static void idle() {
        // Runs every task that is due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances the looper clock by millis and runs each task that falls due, so timeouts and
        // countdowns are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs a few queued tasks only: idling would play a running animation to its end. */
    protected static void runTasks(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Lets the main looper's clock run while other threads (Picasso's) work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds: 10 seconds of looper time and about 2 seconds of real sleep. The
        // sleep gives Picasso's threads time to post their results.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idleFor(50);
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static void write(String path, Object value) {
        // The idle that follows lets the write settle and runs any listeners it triggers before
        // the helper returns.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    protected static Object read(String path) {
        // A one-element array, because the anonymous listener can assign only through an
        // effectively final reference.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener runs during this idle; if it never runs, or the node holds nothing, null is
        // returned.
        idle();
        return value[0];
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    protected Intent nextStarted(Class<? extends Activity> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Takes the next started intent. It fails with a NullPointerException when nothing was
        // started, and with the assert when the target class differs.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity that the app started last, as Android would. */
    protected <T extends Activity> T follow(Class<T> expected) {
        // Builds the activity with the very intent the app sent, so its extras reach the new
        // activity.
        return Robolectric.buildActivity(expected, nextStarted(expected)).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        // setup() takes the activity through create, start and resume; idle then runs whatever
        // that posted.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller.get();
    }

    /** The homepage of a phone with a saved pool device, past its first-run dialogs. */
    protected HomepageActivity openHomepage() {
        return buildHomepage().get();
    }

    /** As openHomepage, with the controller that plays the homepage's lifecycle. */
    protected ActivityController<HomepageActivity> buildHomepage() {
        // Both preferences are saved before setup, so the homepage finds them when it is created.
        savePoolDevice(POOL);
        PreferenceManager.getInstance().saveVisibilityCheckDialogVisible(false);
        ActivityController<HomepageActivity> controller = Robolectric.buildActivity(HomepageActivity.class).setup();
        idle();
        return controller;
    }

    /** Welcome, then the terms with all four switches on and agreed, to the connect screen. */
    protected static IntroducingActivity openConnectScreen() {
        IntroducingActivity intro = launch(IntroducingActivity.class);
        click(intro, R.id.btn_welcome_next);
        // Each click toggles a switch, so this assumes all four start off.
        for (int id : new int[]{R.id.sc_term_of_use, R.id.sc_adult_supervision, R.id.sc_safety_devices, R.id.sc_degraded}) {
            click(intro, id);
        }
        click(intro, R.id.btn_terms_agree);
        return intro;
    }

    /** Plays the system: the preview surface is ready, so the camera may start. */
    protected static void createSurface(SurfaceView view) {
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Calls each callback registered on the view's fake holder, as the system would once the
        // surface is ready; the idle then lets posted work run.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
    }
}
