/*
 * Runs the app from its launch screen inside Robolectric on a fresh simulated phone and captures
 * what the user would end up seeing. The test first plants a device id and a connected Wi‑Fi
 * network. It then builds StartActivity through its lifecycle and keeps building each activity the
 * previous one asked to start until none is queued. After draining the main looper, it renders the
 * decor view of the last screen into a bitmap and writes it as a PNG, printing the screen names
 * along the way.
 */
package com.melrarex.android.melrarex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on a new phone, with Robolectric as the phone: gives the device what a phone has
 * before the app starts (an Android id and a network), launches StartActivity, follows the screens
 * it starts, then prints the one showing and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Written before any activity is built, so the app finds an id on its first read.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the connectivity manager reports none, so this CONNECTED Wi‑Fi
        // info makes the phone look online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("Started " + screen.getClass().getSimpleName());
        // Each built activity may queue another start, and the loop takes them one by one. So
        // screen ends as the last activity started, or as StartActivity itself if nothing was
        // started.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Only explicit intents carry a component here; asSubclass throws ClassCastException
            // if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("Started " + type.getSimpleName());
        }
        shadowOf(Looper.getMainLooper()).idle();

        View window = screen.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of zero, so the decor view must already
        // have a size after setup().
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        // FileOutputStream throws if the target directory does not exist; try-with-resources
        // closes the stream even when compress fails.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + screen.getClass().getSimpleName() + ", drawn to " + file.getAbsolutePath());
    }
}
