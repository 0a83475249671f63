/*
 * Tests where the app goes at start. A new phone goes StartActivity, then SplashActivity, then
 * IntroducingActivity, and PHONE is stored as its Android id. A phone with a saved pool device
 * goes straight to HomepageActivity.
 */
package com.melrarex.android.melrarex;

import com.melrarex.android.melrarex.ui.SplashActivity;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;
import com.melrarex.android.melrarex.ui.introducing.IntroducingActivity;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {

    @Test
    public void newPhoneGoesThroughSplashToIntroduction() {
        StartActivity start = launch(StartActivity.class);

        assertEquals(PHONE, PreferenceManager.getInstance().getAndroidId());
        // StartActivity and SplashActivity each finish after starting the next screen, so back
        // cannot return to them.
        assertTrue(start.isFinishing());
        SplashActivity splash = follow(SplashActivity.class);
        assertTrue(splash.isFinishing());
        follow(IntroducingActivity.class);
    }

    @Test
    public void phoneWithPoolDeviceOpensHomepage() {
        savePoolDevice(POOL);

        launch(StartActivity.class);

        nextStarted(HomepageActivity.class);
    }
}
