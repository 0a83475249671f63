/*
 * Robolectric tests that drive IntroducingActivity through its welcome, terms and connect screens.
 * They check that agreeing needs every terms switch, that the agreement text opens the terms and
 * privacy screens, and that back steps backward through the screens. The scan tests seed
 * pooldevices/<POOL>/active first. A good scan must then save the pool and start HomepageActivity,
 * while a bad one must show a barcode_invalid toast and start nothing. Terms and upload flags are
 * read back through the PreferenceManager singleton.
 */
package com.melrarex.android.melrarex;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.melrarex.android.melrarex.ui.BarcodeScannerActivityNew;
import com.melrarex.android.melrarex.ui.PrivacyPolicyActivity;
import com.melrarex.android.melrarex.ui.TermsOfUseActivity;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;
import com.melrarex.android.melrarex.ui.introducing.IntroducingActivity;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroductionTest extends AppTestBase {

    @Test
    public void termsAreAgreedOnlyWithAllFourSwitches() {
        IntroducingActivity intro = launch(IntroducingActivity.class);
        // The welcome screen's next button leads to the terms screen, where all the switches below
        // live.
        click(intro, R.id.btn_welcome_next);
        int[] switches = {R.id.sc_term_of_use, R.id.sc_adult_supervision, R.id.sc_safety_devices, R.id.sc_degraded};

        // The agree button is checked before each click, so it must still be disabled after one,
        // two and three switches and enable only after the fourth.
        for (int id : switches) {
            assertFalse(intro.findViewById(R.id.btn_terms_agree).isEnabled());
            click(intro, id);
        }
        assertTrue(intro.findViewById(R.id.btn_terms_agree).isEnabled());
        // Turning any one switch off disables agreement again; it is turned back on so the click
        // on agree below can succeed.
        click(intro, R.id.sc_safety_devices);
        assertFalse(intro.findViewById(R.id.btn_terms_agree).isEnabled());
        click(intro, R.id.sc_safety_devices);
        // The upload checkbox toggles its own preference independently of the switches.
        click(intro, R.id.cb_allow_to_upload);
        assertTrue(PreferenceManager.getInstance().isImageUploadAccepted());
        click(intro, R.id.cb_allow_to_upload);
        assertFalse(PreferenceManager.getInstance().isImageUploadAccepted());
        // Ticking switches alone records nothing; acceptance is stored only when agree is clicked.
        assertFalse(PreferenceManager.getInstance().areTermsAccepted());

        click(intro, R.id.btn_terms_agree);

        assertTrue(PreferenceManager.getInstance().areTermsAccepted());
        assertFalse(PreferenceManager.getInstance().TermsAcceptedTime().isEmpty());
        // Finding btn_scan shows that agreeing moved on to the connect screen.
        assertNotNull(intro.findViewById(R.id.btn_scan));
    }

    @Test
    public void agreementTextLinksToTermsAndPrivacyPolicy() {
        IntroducingActivity intro = launch(IntroducingActivity.class);
        click(intro, R.id.btn_welcome_next);
        TextView agreement = intro.findViewById(R.id.tv_term_of_use);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The agreement text must hold exactly two clickable spans, in text order: terms first,
        // then privacy policy.
        assertEquals(2, links.length);

        assertEquals(app.getString(R.string.terms_of_use), text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Span order decides the target: the first span starts TermsOfUseActivity and the second
        // starts PrivacyPolicyActivity.
        links[0].onClick(agreement);
        nextStarted(TermsOfUseActivity.class);
        links[1].onClick(agreement);
        nextStarted(PrivacyPolicyActivity.class);
    }

    @Test
    public void backStepsBackThroughTheScreens() {
        IntroducingActivity intro = openConnectScreen();

        // Back from the connect screen shows the terms screen, and back again shows the welcome
        // screen.
        click(intro, R.id.tv_back);
        assertNotNull(intro.findViewById(R.id.btn_terms_agree));
        click(intro, R.id.tv_back);
        assertNotNull(intro.findViewById(R.id.btn_welcome_next));
        // System back on the welcome screen finishes the activity instead of stepping further.
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void refusedCameraPermissionShowsToast() {
        IntroducingActivity intro = openConnectScreen();

        click(intro, R.id.btn_scan);

        // Camera permission is not granted here, so tapping scan must first ask for it.
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.needs_permission), ShadowToast.getTextOfLatestToast());
        // One queued entry is discarded first; the assert after it then shows that a denial queues
        // no further activity, so the scanner is not opened.
        shadowOf(intro).getNextStartedActivityForResult();
        assertNull(shadowOf(intro).getNextStartedActivityForResult());
    }

    @Test
    public void scannedActiveDeviceIsSavedAndOpensHomepage() {
        // Permission is granted, the fake camera sees the POOL barcode, and the database marks
        // POOL active with the number 1.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraSource.setBarcodeInView(POOL);
        write("pooldevices/" + POOL + "/active", 1);
        IntroducingActivity intro = openConnectScreen();

        click(intro, R.id.btn_scan);
        ShadowActivity.IntentForResult scan = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivityNew.class.getName(), scan.intent.getComponent().getClassName());
        BarcodeScannerActivityNew scanner = Robolectric.buildActivity(BarcodeScannerActivityNew.class, scan.intent).setup().get();
        // Creating the preview surface lets the scanner read the barcode and finish with
        // RESULT_OK.
        createSurface((SurfaceView) scanner.findViewById(R.id.camera_preview));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result is handed to the intro screen by hand; idle then lets the database
        // check complete.
        shadowOf(intro).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        idle();

        assertEquals(POOL, savedPool());
        nextStarted(HomepageActivity.class);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void onlyActiveOneConnects() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        IntroducingActivity intro = openConnectScreen();
        // a stored active value, or a barcode that no database key can hold
        Object[][] notActive = {{0L, POOL}, {2L, POOL}, {true, POOL}, {"1 ", POOL}, {"on", POOL}, {1L, "pool.1"}};

        for (Object[] active : notActive) {
            write("pooldevices/" + POOL + "/active", active[0]);
            // The toast record is reset each round, so the assert checks only this round's toast.
            ShadowToast.reset();
            click(intro, R.id.btn_scan);
            nextStarted(BarcodeScannerActivityNew.class);
            // The scanner's result is faked with a barcode extra instead of running the camera.
            shadowOf(intro).receiveResult(shadowOf(intro).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtra("barcode", (String) active[1]));
            idle();

            assertEquals(app.getString(R.string.barcode_invalid), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(intro.isFinishing());
        }
        // After all six rejections the connect screen is still shown.
        assertNotNull(intro.findViewById(R.id.btn_scan));
    }
}
