/*
 * Shows the stored Settings as two switches and two time labels, lets the user pick start and end
 * times through TimePickerFragment, and persists changes when the screen pauses. onCreate loads
 * the saved Settings as a baseline, and edits go into a separate copy. onPause copies the switch
 * states into that copy, pushes both switch values to Firebase under the stored device id, and
 * saves the copy only if it differs from the baseline. Time picks arrive through onTimeSet, which
 * relies on the isTimeStartEdit flag set in onClick.
 */
package com.melrarex.android.melrarex.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melrarex.android.melrarex.R;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class SettingsActivity extends AppCompatActivity implements TimePickerFragment.TimePickerFragmentListener, View
		.OnClickListener {


	public static void start(Context caller) {
		caller.startActivity(new Intent(caller, SettingsActivity.class));
	}

	private PreferenceManager preferenceManager;
	private Settings currentSettings;

	private SwitchCompat scAlarmToEntrance;
	private SwitchCompat scNotification;

	private TextView tvTimeStart;
	private TextView tvTimeEnd;

	private static final String TIME_START_EDIT = "isTimeStartEdit";
	/**
	 * Tells the picker callback which field to fill. onClick sets it and the picker reads it; it
	 * is kept across recreation, as the open picker is.
	 */
	private boolean isTimeStartEdit = true;
	/**
	 * Snapshot of the stored settings taken at creation and only read here; onPause compares
	 * currentSettings against it to skip needless saves.
	 */
	private Settings globalSettings;
	/**
	 * Barcode stored under the pref_device_id key, or the device_id_not_set text when none is
	 * stored; in that second case the Firebase writes are skipped.
	 */
	private String poolDeviceId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before any picker callback can arrive, so a picker reopened after rotation
		// still fills the field it was opened for.
		if (savedInstanceState != null) {
			isTimeStartEdit = savedInstanceState.getBoolean(TIME_START_EDIT);
		}

		setContentView(R.layout.activity_settings_new);
		setToolbar();

		preferenceManager = PreferenceManager.getInstance();

		globalSettings = preferenceManager.getSettings();
		currentSettings = new Settings(globalSettings);
		setViewsAccordingToSettings();

		poolDeviceId = preferenceManager.getBarcode(getString(R.string.pref_device_id), getString(R.string
				.device_id_not_set));
	}


	private void setViewsAccordingToSettings() {
		scAlarmToEntrance = findViewById(R.id.sc_alarm);
		scNotification = findViewById(R.id.sc_notification);

		tvTimeStart = findViewById(R.id.tv_time_start);
		tvTimeEnd = findViewById(R.id.tv_time_end);

		scAlarmToEntrance.setChecked(globalSettings.isAlarmToEntrance());
		scNotification.setChecked(globalSettings.isNotificationRestricted());
		// An hour of -1 marks an unset time; the label then keeps whatever text the layout gives
		// it.
		if(globalSettings.getStartTimeHour()!=-1) {
			String timeString = getTimeString(globalSettings.getStartTimeHour(), globalSettings.getStartTimeMinute());
			tvTimeStart.setText(timeString);
		}
		if(globalSettings.getEndTimeHour()!=-1) {
			String timeString = getTimeString(globalSettings.getEndTimeHour(), globalSettings.getEndTimeMinute());
			tvTimeEnd.setText(timeString);
		}
	}

	private void setToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(view -> finish());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Both switch values are written to Firebase on every pause, whether or not they changed,
		// while the local save below happens only when something differs.
		currentSettings.setAlarmToEntrance(scAlarmToEntrance.isChecked());
		if(scAlarmToEntrance.isChecked()) {
			sendAlarmToEntranceValueToFirebase(true);
		} else {
			sendAlarmToEntranceValueToFirebase(false);
		}

		currentSettings.setNotificationRestrict(scNotification.isChecked());
		if(scNotification.isChecked()) {
			sendNotificationRestrictValueToFirebase(true);
		} else {
			sendNotificationRestrictValueToFirebase(false);
		}

		// Relies on Settings.equals to detect edits, including times chosen in onTimeSet.
		if (!currentSettings.equals(globalSettings)) {
			preferenceManager.saveSettings(currentSettings);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(TIME_START_EDIT, isTimeStartEdit);
	}

	private void sendAlarmToEntranceValueToFirebase(boolean alarmEntrance) {
		if(!poolDeviceId.equals(getString(R.string.device_id_not_set))) {
			DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
			// Writes to the pooldevices string, then poolDeviceId, then
			// settings/alarm_on_presence; setValue replaces only that leaf and leaves sibling
			// settings untouched.
			DatabaseReference poolRef = mDatabase.child(this.getString(R.string.pooldevices)).child(poolDeviceId);

			poolRef.child("settings").child("alarm_on_presence").setValue(alarmEntrance);
		}
	}

	private void sendNotificationRestrictValueToFirebase(boolean notificationRestrict) {
		if(!poolDeviceId.equals(getString(R.string.device_id_not_set))) {
			DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
			DatabaseReference poolRef = mDatabase.child(this.getString(R.string.pooldevices)).child(poolDeviceId);

			poolRef.child("settings").child("notification_restrict").setValue(notificationRestrict);
		}
	}

	private void showTimePickerFor() {
		android.support.v4.app.DialogFragment dialogFragment = new TimePickerFragment();
		dialogFragment.show(getSupportFragmentManager(), "TimePicker");
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
		// Keeps the -1 unset marker from reaching the labels or currentSettings.
		if(hourOfDay != -1 && minute != -1) {
			String timeString = getTimeString(hourOfDay, minute);
			if (isTimeStartEdit) {
				tvTimeStart.setText(timeString);
				currentSettings.setStartTimeHour(hourOfDay);
				currentSettings.setStartTimeMinute(minute);
			} else {
				tvTimeEnd.setText(timeString);
				currentSettings.setEndTimeHour(hourOfDay);
				currentSettings.setEndTimeMinute(minute);
			}
		}
	}

	@NonNull
	private String getTimeString(int hourOfDay, int minute) {
		// Formats as a 12-hour clock. 9:05 gives 09:05 am, and 14:30 gives 2:30 pm, because hours
		// above 12 are reduced mod 12 and not padded. 12:00 gives 12:00 pm, and 0:07 gives 00:07
		// am.
		String hour = hourOfDay >= 10 ? String.valueOf(hourOfDay) : "0" + hourOfDay;
		String minuteString = minute < 10 ? "0"+minute : String.valueOf(minute);
		return (hourOfDay > 12 ? hourOfDay%12 : hour) + ":" + minuteString + " "
				+ (hourOfDay >= 12 ? "pm" : "am");
	}

	@Override
	public boolean isStartTimeEdit() {
		return isTimeStartEdit;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The time fields react only while the notification switch is on. show commits its
		// transaction asynchronously, so isTimeStartEdit is already set when the picker builds its
		// dialog and calls isStartTimeEdit.
		if(scNotification.isChecked()) {
			if (id == R.id.tv_time_start) {
				showTimePickerFor();
				isTimeStartEdit = true;
			} else if (id == R.id.tv_time_end) {
				showTimePickerFor();
				isTimeStartEdit = false;
			}
		}
	}
}
