/*
 * Keeps the app's persisted state in one private SharedPreferences file. That state is a Settings
 * object stored as a Gson JSON string, barcode strings under caller-chosen keys, a device id, and
 * flags for terms acceptance, image upload and dialog visibility. init creates the single instance
 * and getInstance hands it out, returning null until init has run. Each setter writes through
 * apply, so reads from the same instance see the new value at once while the disk write finishes
 * in the background.
 */
package com.melrarex.android.melrarex.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melrarex.android.melrarex.CoralApplication;
import com.google.gson.Gson;

import java.util.Date;

public class PreferenceManager {

	/**
	 * Key of the JSON-encoded Settings entry; the file itself is named by PREFERENCES_FILE.
	 */
	private static final String PREFERENCES = "settings";
	private static final String ARE_TERMS_ACCEPTED = "are terms accepted";
	private static final String MUTE_ALERT = "don't show text again";
	private static final String VISIBILITY_CHECK_DIALOG = "visibility check dialog";
	private static final String DROWING_IGNORE_DIALOG = "ignore dialog visibility";
	private static final String ANDROID_ID = "android id";
	private static final String TERMS_ACCEPTANCE_PUBLISHED = "terms acceptance published";
	private static final String TERMS_ACCEPTED_TIME = "terms accepted time";
	private static final String IMAGE_UPLOAD_ACCEPTANCE = "allow to upload images";
	public static final String TAG = "CCC: " + PreferenceManager.class.getSimpleName();

	private static PreferenceManager sInstance;

	private final SharedPreferences sharedPreferences;
	public static final String PREFERENCES_FILE = "coralPrefs";


	private PreferenceManager(Context context) {
		sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context
				.MODE_PRIVATE);
	}

	/**
	 * Locks on the class so concurrent callers create only one instance. sInstance must be
	 * assigned before getAndroidId runs, because that method saves through sInstance rather than
	 * through this.
	 */
	public static void init(@NonNull CoralApplication context) {
		synchronized (PreferenceManager.class) {
			if (sInstance == null) {
				sInstance = new PreferenceManager(context);
				sInstance.getAndroidId();
			}
		}
	}

	private void saveAndroidId(String deviceId) {
		sharedPreferences.edit().putString(ANDROID_ID, deviceId).apply();
	}

	@NonNull
	public String getAndroidId() {
		// A stored id wins. Otherwise the id from CoralApplication is fetched once and persisted,
		// so later calls read it from the file instead of asking CoralApplication again.
		String androidId = sharedPreferences.getString(ANDROID_ID, null);
		if(androidId == null) {
			androidId = CoralApplication.getDeviceID();
			sInstance.saveAndroidId(androidId);
		}
		return androidId;
	}
	public static PreferenceManager getInstance() {
		return sInstance;
	}


	public void saveSettings(@NonNull Settings settings) {
		sharedPreferences.edit().putString(PREFERENCES, settings.toJson()).apply();
	}

	/**
	 * An absent entry yields the empty string, which Gson parses to null, so a first run gets a
	 * fresh default Settings rather than null.
	 */
	public Settings getSettings() {
		return fromJson(sharedPreferences.getString(PREFERENCES, ""));
	}

	@NonNull
	private static Settings fromJson(@NonNull String json) {
		Settings settings = new Gson().fromJson(json, Settings.class);
		if (settings == null) {
			return new Settings();
		}
		return settings;
	}

	public void saveBarcode(@NonNull String key, @NonNull String barcode) {
		sharedPreferences.edit().putString(key, barcode).apply();
	}

	/**
	 * Returns defaultBarcode when the key is absent; callers detect the unset case by comparing
	 * the result with the default they passed, as SettingsActivity does.
	 */
	@Nullable
	public String getBarcode(@NonNull String key, @NonNull String defaultBarcode) {
		return sharedPreferences.getString(key, defaultBarcode);
	}


	/**
	 * All keys go into one editor and are committed with a single apply, so the removals take
	 * effect together.
	 */
	public void remove(@NonNull String... preferenceKeys) {
		SharedPreferences.Editor editor = this.sharedPreferences.edit();
		for (String preferenceKey : preferenceKeys) {
			editor.remove(preferenceKey);
		}
		editor.apply();
	}

	public void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
		sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	public void saveImageUploadAcceptance(boolean isAccepted) {
		sharedPreferences.edit().putBoolean(IMAGE_UPLOAD_ACCEPTANCE, isAccepted).apply();
	}

	public boolean isImageUploadAccepted() {
		return sharedPreferences.getBoolean(IMAGE_UPLOAD_ACCEPTANCE, false);
	}
	////////// TERMS ACCEPTANCE ////////////////////////
	public void saveTermsAccepted(boolean areTermsApproved) {
		Log.d(TAG,"Terms accepted: "+areTermsApproved);
		sharedPreferences.edit().putBoolean(ARE_TERMS_ACCEPTED, areTermsApproved).apply();
	}

	public void termsAcceptancePublished() {
		Log.d(TAG,"Terms acceptance published");
		sharedPreferences.edit().putBoolean(TERMS_ACCEPTANCE_PUBLISHED, true).apply();
	}

	public Boolean hasTermsAcceptanceBeenPublished() {
		return sharedPreferences.getBoolean(TERMS_ACCEPTANCE_PUBLISHED, false);
	}

	public void saveTermsAcceptedTime(Date acceptedTime) {
		// Stored as Date.toString text rather than a timestamp, so TermsAcceptedTime returns that
		// text, or the empty string if nothing was saved.
		sharedPreferences.edit().putString(TERMS_ACCEPTED_TIME, acceptedTime.toString()).apply();
	}

	public String TermsAcceptedTime() {
		return sharedPreferences.getString(TERMS_ACCEPTED_TIME, "");
	}
	public boolean areTermsAccepted() {
		return sharedPreferences.getBoolean(ARE_TERMS_ACCEPTED, false);
	}


	public void saveMuteAlertTextVisibility(boolean isVisible) {
		sharedPreferences.edit().putBoolean(MUTE_ALERT, isVisible).apply();
	}

	/**
	 * The three dialog-visibility flags default to true, so each dialog or text shows until its
	 * flag is explicitly saved as false.
	 */
	public boolean isMuteAlertTextVisible() {
		return sharedPreferences.getBoolean(MUTE_ALERT, true);
	}

	public void saveIgnoreAlertDialogVisibility(boolean isVisible) {
		sharedPreferences.edit().putBoolean(DROWING_IGNORE_DIALOG, isVisible).apply();
	}

	public boolean isIgnoreAlertDialogVisible() {
		return sharedPreferences.getBoolean(DROWING_IGNORE_DIALOG, true);
	}

	public void saveVisibilityCheckDialogVisible(boolean isVisible) {
		sharedPreferences.edit().putBoolean(VISIBILITY_CHECK_DIALOG, isVisible).apply();
	}

	public boolean isVisivilityCheckDialogVisible() {
		return sharedPreferences.getBoolean(VISIBILITY_CHECK_DIALOG, true);
	}

}
