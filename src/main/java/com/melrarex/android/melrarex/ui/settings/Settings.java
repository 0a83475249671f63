/*
 * Holds the notification and alarm preferences: two switches, plus a start time and an end time
 * each split into hour and minute. The copy constructor and the value-based equals and hashCode
 * let a screen keep an original, edit a copy, and tell whether anything changed. toJson turns the
 * whole object into the string that gets stored. Setters take any int, with no range check.
 */
package com.melrarex.android.melrarex.ui.settings;

import com.google.gson.Gson;

import java.util.Objects;

/**
 * The user's settings, stored by PreferenceManager as JSON. Hours and minutes of -1 mean unset.
 */
public class Settings {

	private boolean alarmToEntrance;
	private boolean notificationRestrict;
	/**
	 * -1 can mean unset because a valid hour or minute is never negative; a new Settings() starts
	 * with all four times unset.
	 */
	private int startTimeHour = -1;
	private int startTimeMinute = -1;
	private int endTimeHour = -1;
	private int endTimeMinute = -1;

	public Settings() {
	}

	/**
	 * Copies every field, so the copy and the original compare equal until one of them is changed.
	 */
	public Settings(Settings other) {
		alarmToEntrance = other.alarmToEntrance;
		notificationRestrict = other.notificationRestrict;
		startTimeHour = other.startTimeHour;
		startTimeMinute = other.startTimeMinute;
		endTimeHour = other.endTimeHour;
		endTimeMinute = other.endTimeMinute;
	}

	/**
	 * Gson names the JSON keys after the fields, so renaming a field changes the stored keys. The
	 * key here is notificationRestrict, not the getter's notificationRestricted.
	 */
	public String toJson() {
		return new Gson().toJson(this);
	}

	public boolean isAlarmToEntrance() {
		return alarmToEntrance;
	}

	public void setAlarmToEntrance(boolean alarmToEntrance) {
		this.alarmToEntrance = alarmToEntrance;
	}

	public boolean isNotificationRestricted() {
		return notificationRestrict;
	}

	public void setNotificationRestrict(boolean notificationRestrict) {
		this.notificationRestrict = notificationRestrict;
	}

	public int getStartTimeHour() {
		return startTimeHour;
	}

	public void setStartTimeHour(int startTimeHour) {
		this.startTimeHour = startTimeHour;
	}

	public int getStartTimeMinute() {
		return startTimeMinute;
	}

	public void setStartTimeMinute(int startTimeMinute) {
		this.startTimeMinute = startTimeMinute;
	}

	public int getEndTimeHour() {
		return endTimeHour;
	}

	public void setEndTimeHour(int endTimeHour) {
		this.endTimeHour = endTimeHour;
	}

	public int getEndTimeMinute() {
		return endTimeMinute;
	}

	public void setEndTimeMinute(int endTimeMinute) {
		this.endTimeMinute = endTimeMinute;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// instanceof is used rather than a class check, so a subclass instance with the same six
		// values counts as equal.
		if (!(o instanceof Settings)) return false;
		Settings other = (Settings) o;
		return alarmToEntrance == other.alarmToEntrance
				&& notificationRestrict == other.notificationRestrict
				&& startTimeHour == other.startTimeHour
				&& startTimeMinute == other.startTimeMinute
				&& endTimeHour == other.endTimeHour
				&& endTimeMinute == other.endTimeMinute;
	}

	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal objects always share a hash.
		return Objects.hash(alarmToEntrance, notificationRestrict, startTimeHour, startTimeMinute,
				endTimeHour, endTimeMinute);
	}
}
