package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.rules.IniFile;

/**
 * Reads and writes the app's default shared preferences, the same store that
 * MainBase.getCommentsVisibility reads.
 */
public class PreferenceHelper {

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getIntPref(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void putIntPref(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).apply();
	}

	public static boolean getBoolPref(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void putBoolPref(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static String getStringPref(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void putStringPref(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}

	/**
	 * A receiver runs before any config is loaded, so this reads tb1.dat itself. Protection
	 * resumes only when a config exists and the parent has not stopped the service: a missing
	 * "ServiceStoppedManually" counts as stopped, as in MainBase.isServiceStoppedManually.
	 */
	public static boolean shouldServiceStartAfterBoot(Context context) {
		IniFile config = new IniFile();
		if (!PeriodicDbBase.readTb1(context, config)) return false;
		return !config.getBoolean("AndroidConfig", "ServiceStoppedManually", true);
	}
}
