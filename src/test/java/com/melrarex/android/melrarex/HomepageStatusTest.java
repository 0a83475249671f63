/*
 * Feeds pool status values into the database and checks how the homepage shows them. Battery level
 * shows as an icon and a percent, cloudiness as a text indicator, and alerts in colours with mute
 * and dismiss buttons; a recent empty status starts a countdown. Writes settle through idle, but
 * sendPoolStatusAndStep runs only a few tasks, so a running countdown can be seen mid-way. Later
 * tests check that a destroyed homepage no longer listens, and that switching the pool device
 * moves the listeners to the new one.
 */
package com.melrarex.android.melrarex;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomepageStatusTest extends AppTestBase {
    private static final String STATUS_PATH = "pooldevices/" + POOL + "/status/";

    private static String since(long millisAgo) {
        // The quoted 999 is appended after the milliseconds to make six fractional digits, so
        // 10:00:00.123 becomes 10:00:00.123999.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'999'");
        // UTC keeps the text consistent with System.currentTimeMillis whatever the machine's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - millisAgo));
    }

    private static Map<String, Object> poolStatus(String status, long millisAgo) {
        Map<String, Object> poolStatus = new HashMap<>();
        poolStatus.put("status", status);
        poolStatus.put("since", since(millisAgo));
        return poolStatus;
    }

    @Test
    public void batteryLevelPicksIconAndPercent() throws Exception {
        HomepageActivity homepage = openHomepage();
        // level written, icon index expected (-1: icon and text stay as they were)
        Object[][] levels = {{57L, 4}, {0L, 0}, {19L, 0}, {20L, 1}, {99L, 8}, {100L, 8}, {101L, -1}, {-1L, -1}, {"12.6", 0}};
        // Carries the last text that should be shown, because rows marked -1 must leave the
        // previous text in place.
        String shown = null;

        // Row by row: 57 gives icon 4 and "57%". After 100 shows "100%", the rows 101 and -1 leave
        // "100%" and the icon is not checked. The string "12.6" gives icon 0 and "12.6%".
        for (Object[] level : levels) {
            write(STATUS_PATH + "battery/level", level[0]);
            idleFor(1000);
            TextView percent = homepage.findViewById(R.id.tv_percenages);
            ImageView icon = homepage.findViewById(R.id.battery_icon);
            int index = (Integer) level[1];
            if (index != -1) {
                // level[0] is printed as written, so the Long 57 expects "57%" and the string
                // "12.6" expects "12.6%".
                shown = level[0] + "%";
                // The expected icon is read from the battery_icons array at that index and
                // compared with the resource the drawable came from.
                assertEquals(app.getResources().obtainTypedArray(R.array.battery_icons).getResourceId(index, 0),
                        shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
            assertEquals(shown, percent.getText().toString());
            assertTrue(visible(percent));
        }
        // A text that is not a number hides the percent altogether.
        write(STATUS_PATH + "battery/level", "unknown");
        idleFor(1000);
        assertFalse(visible(homepage.findViewById(R.id.tv_percenages)));
    }

    @Test
    public void cloudinessCodesShowIndicator() {
        HomepageActivity homepage = openHomepage();
        TextView indicator = homepage.findViewById(R.id.tv_visibility);
        // Indexed by status code; entry 0 is never read, because code 0 hides the indicator.
        int[] texts = {0, R.string.status_cloudy, R.string.status_very_cloudy, R.string.status_obstructed};

        // Counting down from 3 ends on 0, so the last write in the loop hides the indicator.
        for (int code = 3; code >= 0; code--) {
            write(STATUS_PATH + "cloudiness/status", code);
            assertEquals(code != 0, visible(homepage.findViewById(R.id.ll_visibility_status)));
            if (code != 0) {
                assertEquals(app.getString(texts[code]), indicator.getText().toString());
            }
        }
        write(STATUS_PATH + "cloudiness/status", 2);
        // The unknown code 7 leaves the text from code 2 in place.
        write(STATUS_PATH + "cloudiness/status", 7);
        assertEquals(app.getString(R.string.status_very_cloudy), indicator.getText().toString());
    }

    @Test
    public void poolStatusShowsAlertsInTheirColours() {
        HomepageActivity homepage = openHomepage();
        TextView alert = homepage.findViewById(R.id.tv_alarm);
        Object[][] alerts = {
                {"PRESENCE", R.string.presence_detected, R.color.white_opacity_30},
                {"LOW", R.string.suspicious, R.color.yellow_opacity_30},
                {"MEDIUM", R.string.drowning_alert, R.color.orange_opacity_30},
                {"HIGH", R.string.serious_drowning_alert, R.color.red_opacity_30},
                {"HIGH_SILENT", R.string.serious_drowning_alert, R.color.red_opacity_30}};

        for (Object[] expected : alerts) {
            // Each round first writes an EMPTY status a minute old, so the alert and the mute
            // button are hidden before the next status arrives.
            write(STATUS_PATH + "pool_status", poolStatus("EMPTY", 60000));
            assertFalse(visible(alert));
            assertFalse(visible(homepage.findViewById(R.id.fab_mute)));

            write(STATUS_PATH + "pool_status", poolStatus((String) expected[0], 0));

            assertTrue(visible(alert));
            assertEquals(app.getString((Integer) expected[1]), alert.getText().toString());
            assertEquals(app.getColor((Integer) expected[2]), ((ColorDrawable) alert.getBackground()).getColor());
            assertTrue(visible(homepage.findViewById(R.id.fab_mute)));
            assertTrue(visible(homepage.findViewById(R.id.fab_dismiss)));
        }
    }

    /** Writes the status and runs a few tasks, so that a running countdown is seen mid-way. */
    private static void sendPoolStatusAndStep(String status, long millisAgo) {
        // Unlike write, no full idle follows here, because one would run the countdown to its end.
        FirebaseDatabase.getInstance().getReference(STATUS_PATH + "pool_status").setValue(poolStatus(status, millisAgo));
        runTasks(10);
    }

    @Test
    public void recentEmptyRunsCountdownUntilThirtySecondsOrAnAlert() {
        HomepageActivity homepage = openHomepage();
        ProgressBar countdown = homepage.findViewById(R.id.ten_sec_pb);

        // Empty for 40 seconds is past the 30-second window, so no countdown appears.
        sendPoolStatusAndStep("EMPTY", 40000);
        assertFalse(visible(countdown));

        sendPoolStatusAndStep("EMPTY", 10000);
        assertTrue(visible(countdown));
        assertTrue(visible(homepage.findViewById(R.id.fab_dismiss)));
        // Empty 10 seconds ago leaves about 20 seconds, shown as progress in milliseconds between
        // 19000 and 20000.
        assertTrue(countdown.getProgress() > 19000 && countdown.getProgress() <= 20000);
        // A full idle runs the countdown out, which hides it together with the dismiss button.
        idle();
        assertFalse(visible(countdown));
        assertFalse(visible(homepage.findViewById(R.id.fab_dismiss)));

        sendPoolStatusAndStep("EMPTY", 5000);
        assertTrue(visible(countdown));
        // An alert arriving during the countdown stops it.
        sendPoolStatusAndStep("HIGH_SILENT", 0);
        assertFalse(visible(countdown));
    }

    @Test
    public void reopenedHomepageGetsEachUpdateOnce() {
        // Written before any homepage exists, so each homepage receives the value when it attaches
        // its listener.
        write(STATUS_PATH + "battery/level", 57);
        // The first homepage goes through its whole lifecycle to destroyed before the second one
        // launches.
        buildHomepage().pause().stop().destroy();
        launch(HomepageActivity.class);

        ShadowToast.reset();
        write(STATUS_PATH + "battery/level", null);
        // A single toast for removing the level means only the live homepage reacted; a listener
        // left by the destroyed one would add a second toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void homepageFollowsPoolDeviceChangedWhileAPictureIsAwaited() {
        ActivityController<HomepageActivity> controller = buildHomepage();
        HomepageActivity homepage = controller.get();
        // Leaves a picture request pending with the first pool device.
        click(homepage, R.id.fab);
        write("pooldevices/pool-2/status/battery/level", 50);

        savePoolDevice("pool-2");
        // The new intent, with pool-2 now saved, makes the homepage switch devices.
        controller.newIntent(new Intent(app, HomepageActivity.class));
        idle();

        // The phone's entry is removed from the former pool device and created under pool-2.
        assertNull(read("pooldevices/" + POOL + "/mobiledevices/" + PHONE));
        assertEquals("android", read("pooldevices/pool-2/mobiledevices/" + PHONE + "/type"));
        write(STATUS_PATH + "battery/level", 10);
        idleFor(1000);
        // The former device's battery write is ignored; the value shown is still pool-2's.
        assertEquals("50%", ((TextView) homepage.findViewById(R.id.tv_percenages)).getText().toString());
        // the request to the former pool device times out unseen
        ShadowDialog.reset();
        idleFor(20000);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
