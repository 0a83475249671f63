/*
 * Drives the action buttons and the navigation drawer of a homepage that shows an alarm. Each test
 * opens the homepage with a HIGH status written for the pool, presses a control, and checks what
 * was written to the pool's database node or which screen was started. Dismissing goes through a
 * confirm dialog and a sum question that must be answered correctly before anything is written.
 */
package com.melrarex.android.melrarex;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.melrarex.android.melrarex.ui.PrivacyPolicyActivity;
import com.melrarex.android.melrarex.ui.TermsOfUseActivity;
import com.melrarex.android.melrarex.ui.about.AboutActivity;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;
import com.melrarex.android.melrarex.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomepageActionsTest extends AppTestBase {
    private static final String DISMISS_PATH = "pooldevices/" + POOL + "/dismiss";

    private HomepageActivity openHomepageWithAlert() {
        // The status is written after the homepage opens, so it arrives through the homepage's
        // live listener.
        HomepageActivity homepage = openHomepage();
        write("pooldevices/" + POOL + "/status/pool_status/status", "HIGH");
        write("pooldevices/" + POOL + "/status/pool_status/since", "2026-12-17T10:00:00.000000");
        return homepage;
    }

    @Test
    public void muteSendsFoolingAround() {
        HomepageActivity homepage = openHomepageWithAlert();

        click(homepage, R.id.fab_mute);

        // The dismiss node is read back as a map of its child values.
        Map<?, ?> dismiss = (Map<?, ?>) read(DISMISS_PATH);
        assertEquals("fooling around", dismiss.get("reason"));
        assertEquals(PHONE, dismiss.get("device"));
        // The cookie is checked only for being non-empty, because its value is not fixed.
        assertFalse(dismiss.get("cookie").toString().isEmpty());
        assertNotNull(dismiss.get("time"));
    }

    @Test
    public void dismissAsksForASumAndSendsNotAPerson() {
        HomepageActivity homepage = openHomepageWithAlert();
        click(homepage, R.id.fab_dismiss);
        // This first dialog is aborted to show that leaving it closes it without asking the
        // question.
        Dialog aborted = ShadowDialog.getLatestDialog();
        aborted.findViewById(R.id.btn_abort_dismiss).performClick();
        assertFalse(aborted.isShowing());

        click(homepage, R.id.fab_dismiss);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_do_dismiss).performClick();
        assertFalse(visible(dialog.findViewById(R.id.ll_ignore_buttons)));
        assertTrue(visible(dialog.findViewById(R.id.rl_math_dialog)));
        // Splitting on runs of non-digits yields the two operands, so "7 + 5 = ?" gives 7 and 5.
        // This needs the text to start with a digit; otherwise index 0 would be an empty string.
        String[] question = ((TextView) dialog.findViewById(R.id.tv_math_question)).getText().toString().split("\\D+");
        int sum = Integer.parseInt(question[0]) + Integer.parseInt(question[1]);
        EditText answer = dialog.findViewById(R.id.et_math);

        // Types 20, or 21 when the sum is 20, so the answer is always wrong.
        answer.setText(String.valueOf(sum == 20 ? 21 : 20));
        // 200 ms of looper time lets any delayed check of the typed answer run.
        idleFor(200);
        // A wrong answer empties the field and writes nothing.
        assertEquals("", answer.getText().toString());
        assertNull(read(DISMISS_PATH));
        answer.setText(String.valueOf(sum));
        idleFor(200);

        assertFalse(dialog.isShowing());
        assertEquals("not a person", ((Map<?, ?>) read(DISMISS_PATH)).get("reason"));
    }

    @Test
    public void refreshAsksForNewPicture() {
        HomepageActivity homepage = openHomepageWithAlert();
        write("pooldevices/" + POOL + "/getimage", null);

        click(homepage, R.id.fab);

        assertEquals(PHONE, read("pooldevices/" + POOL + "/getimage/device"));
        assertTrue(visible(homepage.findViewById(R.id.pb_main)));
    }

    @Test
    public void drawerOpensScreensAndShowsVersion() {
        HomepageActivity homepage = openHomepageWithAlert();
        NavigationView navigation = homepage.findViewById(R.id.nav_view);
        DrawerLayout drawer = homepage.findViewById(R.id.drawer_layout);
        TextView version = homepage.findViewById(R.id.tv_bottom_nav_menu_app_version);
        assertEquals("Version 1.11", version.getText().toString());
        assertTrue(visible(version));
        // The two arrays run in parallel: the item at index i must open the screen at index i.
        int[] items = {R.id.nav_settings, R.id.nav_private_police, R.id.nav_terms, R.id.nav_about_up};
        Class<?>[] screens = {SettingsActivity.class, PrivacyPolicyActivity.class, TermsOfUseActivity.class, AboutActivity.class};

        for (int i = 0; i < items.length; i++) {
            // The drawer is reopened each round, because choosing an item closes it.
            drawer.openDrawer(GravityCompat.START);
            navigation.getMenu().performIdentifierAction(items[i], 0);
            idle();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        // Choosing the homepage item while on the homepage starts no activity.
        navigation.getMenu().performIdentifierAction(R.id.nav_homepage, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void versionIsHiddenInLandscape() {
        // Qualifiers are set before the homepage is built, so it inflates its landscape resources.
        RuntimeEnvironment.setQualifiers("land");

        HomepageActivity homepage = openHomepageWithAlert();

        assertFalse(visible(homepage.findViewById(R.id.tv_bottom_nav_menu_app_version)));
    }
}
