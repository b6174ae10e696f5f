package com.talrofen.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The shared config: values that outlive the app, kept in the app's SharedPreferences.
 * init must run once (MainActivity.onCreate) before any value is read or written.
 */
public class BaseAppConfig
{
	private static final String PREFERENCES_NAME = "sharedConfig";
	private static SharedPreferences preferences;

	public static void init (Context context) {
		// The application context keeps the preferences from holding on to an activity.
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getSharedConfigString (String key) {
		// An absent key reads as the empty string.
		return getSharedConfigString(key, "");
	}

	public static String getSharedConfigString (String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public static void setSharedConfigString (String key, String value) {
		// commit writes synchronously and blocks the calling thread until the value is stored.
		preferences.edit().putString(key, value).commit();
	}

	public static void removeSharedConfig (String key) {
		preferences.edit().remove(key).commit();
	}

	public static boolean getSharedConfigBoolean (String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public static void setSharedConfigBoolean (String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public static long getSharedConfigLong (String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public static void setSharedConfigLong (String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	// Amazon devices (Kindle Fire) get Amazon's store and messaging, all others Google's
	public static boolean isPlatformAmazon () {
		// Case is ignored, so "AMAZON" matches too.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
