/*
 * Covers the homepage's first start for a saved pool device: registering the phone, publishing the
 * terms and upload approval, and getting a picture. Tests save preferences, launch the homepage,
 * then read back the paths it wrote under mobiledevices and pooldevices. The pool device's side is
 * played by writing to its node and by the Picasso handler from AppTestBase. A picture request
 * goes out as a getimage node naming the phone. It ends either in a picture or, after a timeout,
 * in a retry dialog or a toast.
 */
package com.melrarex.android.melrarex;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;
import com.melrarex.android.melrarex.ui.settings.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomepagePictureTest extends AppTestBase {
    private static final String POOL_PATH = "pooldevices/" + POOL + "/";
    private static final String PHONE_PATH = "mobiledevices/" + PHONE + "/";

    @Test
    public void registersPhoneAndShowsPictureWhenReady() throws Exception {
        savePoolDevice(POOL);
        PreferenceManager.getInstance().saveTermsAccepted(true);
        PreferenceManager.getInstance().saveVisibilityCheckDialogVisible(false);
        // The push token is read before launch, so the values written under both paths can be
        // compared with it.
        String token = FirebaseInstanceId.getInstance().getToken();

        HomepageActivity homepage = launch(HomepageActivity.class);

        assertEquals(POOL, read(PHONE_PATH + "pooldevice"));
        assertEquals(token, read(PHONE_PATH + "pushtoken"));
        assertEquals("android", read(PHONE_PATH + "type"));
        assertNotNull(read(PHONE_PATH + "last_terms_approved_time"));
        assertEquals(token, read(POOL_PATH + "mobiledevices/" + PHONE + "/pushtoken"));
        assertEquals(PHONE, read(POOL_PATH + "last_terms_approver"));
        assertNotNull(read(POOL_PATH + "last_terms_approved_time"));
        assertTrue(PreferenceManager.getInstance().hasTermsAcceptanceBeenPublished());
        // The homepage asks for a picture as soon as it opens.
        assertEquals(PHONE, read(POOL_PATH + "getimage/device"));

        // the pool device answers the request
        servedImages.clear();
        // Writing imgready plays the pool device announcing that a new picture is ready.
        write(POOL_PATH + "imgready", "2026-12-17 10:00:00.000");
        // Picasso loads on its own threads, so the test waits for both the request and the
        // drawable instead of idling once.
        waitFor(() -> !servedImages.isEmpty() && ((ImageView) homepage.findViewById(R.id.iv_pool)).getDrawable() != null);
        // The requested address names this pool's picture file and carries a query after it.
        assertTrue(servedImages.get(0).startsWith("https://pool-images.example/coral_" + POOL + ".jpg?"));
        // The progress bar hides only once the picture is in.
        waitFor(() -> !visible(homepage.findViewById(R.id.pb_main)));
    }

    @Test
    public void termsApprovalIsPublishedOnce() {
        savePoolDevice(POOL);
        PreferenceManager.getInstance().saveTermsAccepted(true);
        // Marks the approval as already sent, so the launch must write neither approval path.
        PreferenceManager.getInstance().termsAcceptancePublished();
        PreferenceManager.getInstance().saveVisibilityCheckDialogVisible(false);

        launch(HomepageActivity.class);

        assertNull(read(POOL_PATH + "last_terms_approver"));
        assertNull(read(PHONE_PATH + "last_terms_approved_time"));
    }

    @Test
    public void unansweredRequestOffersRetryOrInPowerSavingOnlyToasts() {
        // day_start and day_end as hours and as "h:m"; the pool device sleeps outside [start, end)
        Object[][] configs = {{0L, 0L, true}, {0L, 24L, false}, {"0:00", "0:00", true}, {"0:00", "24:00", false}};
        // Opened once; all four configurations are tried against the same homepage.
        HomepageActivity homepage = openHomepage();

        for (Object[] config : configs) {
            Map<String, Object> window = new HashMap<>();
            window.put("day_start", config[0]);
            window.put("day_end", config[1]);
            // Hours may be numbers or "h:m" strings. With start 0 and end 0 the window is empty,
            // so the device always sleeps; 0 to 24 covers the whole day, so it never does.
            write(POOL_PATH + "config", window);
            // Reset each round, so the latest toast and dialog belong to this click.
            ShadowToast.reset();
            ShadowDialog.reset();

            click(homepage, R.id.fab);
            // 20 seconds of looper time lets the picture request time out without an answer.
            idleFor(20000);

            boolean powerSaving = (Boolean) config[2];
            assertEquals(powerSaving ? app.getString(R.string.power_save_request_times_out) : null,
                    ShadowToast.getTextOfLatestToast());
            assertEquals(!powerSaving, ShadowDialog.getLatestDialog() instanceof AlertDialog);
            if (!powerSaving) {
                // The old request is cleared, so the device read below can only come from the
                // retry.
                write(POOL_PATH + "getimage", null);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
                idle();
                assertEquals(PHONE, read(POOL_PATH + "getimage/device"));
            }
        }
    }

    @Test
    public void offlinePhoneShowsNoSignalLayout() {
        setOnline(false);

        HomepageActivity homepage = openHomepage();

        assertTrue(visible(homepage.findViewById(R.id.no_signal_layout)));
        assertFalse(visible(homepage.findViewById(R.id.iv_pool)));
        assertFalse(visible(homepage.findViewById(R.id.fab)));
        // Nothing is registered under mobiledevices while the phone is offline.
        assertNull(read("mobiledevices"));
    }

    @Test
    public void firstRunShowsCautionThenVisibilityCheckAndSendsUploadApproval() {
        savePoolDevice(POOL);
        // Stored as accepted before launch, so the homepage publishes it on both paths when it
        // starts.
        PreferenceManager.getInstance().saveImageUploadAcceptance(true);

        HomepageActivity homepage = launch(HomepageActivity.class);

        assertEquals(true, read(PHONE_PATH + "allow_uploading_images"));
        assertEquals(true, read(POOL_PATH + "settings/allow_uploading_images"));
        // The visibility-check flag was not saved as false, so the caution dialog opens on this
        // first start.
        Dialog caution = ShadowDialog.getLatestDialog();
        assertTrue(caution.isShowing());
        caution.findViewById(R.id.btn_visibility_check_ok).performClick();
        idle();
        Dialog check = ShadowDialog.getLatestDialog();
        assertFalse(caution.isShowing());
        assertTrue(check.isShowing());
        // The flag is cleared as soon as the caution is confirmed, before the check dialog closes.
        assertFalse(PreferenceManager.getInstance().isVisivilityCheckDialogVisible());
        check.findViewById(R.id.btn_visibility_check_ok).performClick();
        assertFalse(check.isShowing());

        ShadowDialog.reset();
        // A second launch reads the cleared flag and shows no dialog, and it does not finish the
        // first homepage.
        launch(HomepageActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(homepage.isFinishing());
    }
}
