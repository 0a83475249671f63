/*
 * Shows a TimePickerDialog for the start or end time and hands the chosen time to its host
 * activity through TimePickerFragmentListener. The host has to implement that interface, since
 * onCreateDialog asks it which time is being edited.
 */
package com.melrarex.android.melrarex.ui.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

public class TimePickerFragment extends AppCompatDialogFragment implements TimePickerDialog.OnTimeSetListener {

	interface TimePickerFragmentListener {
		void onTimeSet(TimePicker view, int hourOfDay, int minute);

		boolean isStartTimeEdit();
	}

	private TimePickerFragmentListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof TimePickerFragmentListener) {
			listener = (TimePickerFragmentListener) context;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int hour;
		int minute;
		// The initial time comes from the persisted Settings, not from the host's unsaved edits.
		// An unset -1 hour or minute opens the picker at 0, so with nothing stored it shows
		// midnight.
		Settings globalSettings = PreferenceManager.getInstance().getSettings();

		if(this.listener.isStartTimeEdit()) {
			hour = globalSettings.getStartTimeHour();
			minute = globalSettings.getStartTimeMinute();
		} else {
			hour = globalSettings.getEndTimeHour();
			minute = globalSettings.getEndTimeMinute();
		}

		if(hour==-1){
			hour = 0;
		}
		if(minute==-1){
			minute = 0;
		}

		// The 24-hour or am/pm layout follows the device's clock setting.
		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (listener != null) {
			listener.onTimeSet(view, hourOfDay, minute);
		}
	}
}
