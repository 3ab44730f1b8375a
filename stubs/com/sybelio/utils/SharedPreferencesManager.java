package com.sybelio.utils;

import android.content.Context;

/**
 * Stand-in for the host app's preferences helper: reads the app's SharedPreferences.
 */
public class SharedPreferencesManager {

	public static String getString(String file, String key, String defaultValue) {
		return ContextProvider.getApplicationContext().getSharedPreferences(file, Context.MODE_PRIVATE)
				.getString(key, defaultValue);
	}
}
