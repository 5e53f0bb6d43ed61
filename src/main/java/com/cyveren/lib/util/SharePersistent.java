/*
 * Stores, reads and removes string values in one private SharedPreferences file through an eagerly
 * made singleton. Each call looks the file up again from the context it is given, so callers may
 * pass any context of the app.
 */
package com.cyveren.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String preferences of the app; a missing key reads as "" and never as null.
 */
public class SharePersistent {

	private static final String PREFERENCES_NAME = "cyveren_preferences";
	private static SharePersistent instance = new SharePersistent();

	public static SharePersistent getInstance() {
		return instance;
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getPerference(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public void savePerference(Context context, String key, String value) {
		// commit writes synchronously before returning, so a read right after sees the value; its
		// boolean result is not checked.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public void deletePerference(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
}
