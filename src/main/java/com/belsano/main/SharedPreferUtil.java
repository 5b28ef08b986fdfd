/*
 * Static wrappers over one private preferences file named "belsano", with a get and a save
 * overload for each of string sets, strings and ints. Saves use apply, so the file is written in
 * the background while reads right after already see the new value in memory.
 */
package com.belsano.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's own saved values. A set that is read is a copy, so callers edit it and save it back.
 */
class SharedPreferUtil {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("belsano", Context.MODE_PRIVATE);
	}

	protected static Set<String> getSharedValue(Context context, String key, Set<String> defValue) {
		// defValue must not be null when the key may be missing, since the HashSet copy cannot
		// take null.
		return new HashSet<String>(prefs(context).getStringSet(key, defValue));
	}

	protected static String getSharedValue(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	protected static int getSharedValue(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	protected static void saveSharedValue(Context context, String key, Set<String> value) {
		prefs(context).edit().putStringSet(key, new HashSet<String>(value)).apply();
	}

	protected static void saveSharedValue(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	protected static void saveSharedValue(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}
}
