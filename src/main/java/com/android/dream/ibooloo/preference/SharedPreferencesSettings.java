package com.android.dream.ibooloo.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one private SharedPreferences file. The static counter and
 * pause_time are shared by RootActivity and RootTabActivity for the lock prompt: counter is the
 * number of resumed activities, pause_time the time of the last pause.
 */
public class SharedPreferencesSettings {
	private static final String PREFERENCE_NAME = "settings";

	public static final String PREFERENCE_KEY_USER_EMAIL = "user_email";
	public static final String PREFERENCE_KEY_USER_PASSWORD = "user_password";
	/** The local lock password; "" when none is set. */
	public static final String PREFERENCE_PASSWORD = "lock_password";
	/** 1 once the first-use steps are done, else 0. */
	public static final String PREFERENCE_KEY_IS_FIRST_USE = "is_first_use";

	public static int counter = 0;
	public static long pause_time = 0;

	private SharedPreferences mSharedPreferences;

	public SharedPreferencesSettings(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	public int getPreferenceValue(String key, int defValue) {
		return mSharedPreferences.getInt(key, defValue);
	}

	public void setPreferenceValue(String key, int value) {
		mSharedPreferences.edit().putInt(key, value).commit();
	}

	public String getPreferenceValue(String key, String defValue) {
		return mSharedPreferences.getString(key, defValue);
	}

	public void setPreferenceValue(String key, String value) {
		mSharedPreferences.edit().putString(key, value).commit();
	}
}
