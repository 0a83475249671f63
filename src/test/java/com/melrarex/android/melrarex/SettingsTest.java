/*
 * Tests for SettingsActivity. The alarm and notification switches and the start and end times are
 * saved both locally and under pooldevices/<POOL>/settings when the screen pauses. Without a pool
 * device nothing goes to the database. Changes written on the pool side reach the local settings
 * while the homepage is open, and the time shown survives reopening and recreation with a picker
 * open.
 */
package com.melrarex.android.melrarex;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.TextView;

import com.melrarex.android.melrarex.ui.settings.PreferenceManager;
import com.melrarex.android.melrarex.ui.settings.Settings;
import com.melrarex.android.melrarex.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {
    private static final String SETTINGS_PATH = "pooldevices/" + POOL + "/settings/";

    /**
     * Clicks a time field, sets the newest TimePickerDialog, confirms it, and idles so the choice
     * is applied. The click must have opened a picker, or the cast fails.
     */
    private static void pickTime(SettingsActivity settings, int id, int hour, int minute) {
        click(settings, id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void switchesAndTimesAreSavedOnLeaving() {
        savePoolDevice(POOL);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        // Before either switch is turned on, tapping the start time opens no picker.
        click(settings, R.id.tv_time_start);
        assertNull(ShadowDialog.getLatestDialog());
        click(settings, R.id.sc_alarm);
        click(settings, R.id.sc_notification);
        pickTime(settings, R.id.tv_time_start, 7, 5);
        pickTime(settings, R.id.tv_time_end, 21, 30);
        // 7:05 shows as 07:05 am and 21:30 as 9:30 pm, so the two fields pad the hour differently.
        assertEquals("07:05 am", ((TextView) settings.findViewById(R.id.tv_time_start)).getText().toString());
        assertEquals("9:30 pm", ((TextView) settings.findViewById(R.id.tv_time_end)).getText().toString());
        // Pausing triggers the save; idling lets the database write finish before it is read.
        controller.pause();
        idle();

        Settings saved = PreferenceManager.getInstance().getSettings();
        assertTrue(saved.isAlarmToEntrance());
        assertTrue(saved.isNotificationRestricted());
        assertEquals(7, saved.getStartTimeHour());
        assertEquals(5, saved.getStartTimeMinute());
        assertEquals(21, saved.getEndTimeHour());
        assertEquals(30, saved.getEndTimeMinute());
        assertEquals(true, read(SETTINGS_PATH + "alarm_on_presence"));
        assertEquals(true, read(SETTINGS_PATH + "notification_restrict"));

        // A new activity loads the saved end time and can reopen its picker.
        ActivityController<SettingsActivity> reopened = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("9:30 pm", ((TextView) reopened.get().findViewById(R.id.tv_time_end)).getText().toString());
        click(reopened.get(), R.id.tv_time_end);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // turned while the end time's picker is open
        reopened.recreate();
        idle();
        // After recreation, the newest dialog is the end-time picker. Setting 22:15 changes only
        // the end field, to 10:15 pm, and the start keeps 07:05 am.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 15);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:05 am", ((TextView) reopened.get().findViewById(R.id.tv_time_start)).getText().toString());
        assertEquals("10:15 pm", ((TextView) reopened.get().findViewById(R.id.tv_time_end)).getText().toString());
    }

    @Test
    public void withoutPoolDeviceNothingIsSent() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();

        click(controller.get(), R.id.sc_alarm);
        controller.pause();

        // The choice is still saved locally, but no pooldevices node is created.
        assertTrue(PreferenceManager.getInstance().getSettings().isAlarmToEntrance());
        assertNull(read("pooldevices"));
    }

    @Test
    public void changesMadeOnThePoolDeviceReachLocalSettings() {
        // The homepage is opened so the pool's settings are being listened to.
        openHomepage();

        write(SETTINGS_PATH + "alarm_on_presence", true);
        write(SETTINGS_PATH + "notification_restrict", true);
        assertTrue(PreferenceManager.getInstance().getSettings().isAlarmToEntrance());
        assertTrue(PreferenceManager.getInstance().getSettings().isNotificationRestricted());

        // A non-boolean value such as "yes" leaves the alarm on, while false turns the restriction
        // off.
        write(SETTINGS_PATH + "alarm_on_presence", "yes");
        write(SETTINGS_PATH + "notification_restrict", false);
        assertTrue(PreferenceManager.getInstance().getSettings().isAlarmToEntrance());
        assertFalse(PreferenceManager.getInstance().getSettings().isNotificationRestricted());
    }
}
