/*
 * Reads and writes single boolean, int, long and String values in one private SharedPreferences
 * file named "prefs", reopening it on each call. Every save uses commit, which writes to disk
 * synchronously on the calling thread; its success result is dropped here. Loads return the given
 * default when the key is absent.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
	public static void saveBoolean(Context context, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean loadBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// All types share one file, so reading a key stored with a different type throws
		// ClassCastException rather than returning the default.
		return prefs.getBoolean(key, defaultValue);
	}

	public static int loadInt(Context context, String key, int defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getInt(key, defaultValue);
	}

	public static String loadString(Context context, String key, String defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// A null default is passed through, so callers get null for a missing key.
		return prefs.getString(key, defaultValue);
	}

	public static void saveInt(Context context, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void saveString(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Passing a null value removes the key instead of storing it.
		editor.putString(key, value);
		editor.commit();
	}

	public static long loadLong(Context context, String key, long defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getLong(key, defaultValue);
	}

	public static void saveLong(Context context, String key, long value) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
}
