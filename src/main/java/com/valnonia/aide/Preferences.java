/*
 * Persists user settings and login credentials as key-value pairs in the private shared
 * preferences file named by Config.PREFERENCES_FILE_NAME. Each setter writes one key, or two for
 * the login pair. Each getter returns a fixed default when the key is absent, so callers get null,
 * an empty string, 5 or a localized string rather than an error.
 */
package com.valnonia.aide;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every accessor reopens the same preferences file by name. Each setter uses commit(), which
 * writes synchronously and blocks the calling thread until the write finishes.
 */
public class Preferences {

	/**
	 * The key strings below are what is stored on the device; renaming one makes values saved
	 * under the old name unreadable through this class.
	 */
	private static final String KEY_BLUETOOTH_DEVICE_NAME = "btDeviceName";

	private static final String KEY_LOGGED_IN = "loggedIn";

	private static final String KEY_MINIMUM_COMPATIBILITY = "minimumCompatibility";

	private static final String KEY_LANGUAGE = "language";

	private static final String KEY_RINGTONE = "ringtone";
	
	private static final String KEY_PASSWORD = "passwd";
	
	private static final String KEY_LOGIN = "login";

	/**
	 * Used only to open the preferences file and, in getLanguage, to read a string resource.
	 */
	private final Context context;

	public Preferences(Context context) {
		this.context = context;
	}

	public void setLoggedIn(String loggedIn) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_LOGGED_IN, loggedIn);
		editor.commit();
	}

	public String getLoggedIn() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Returns null if setLoggedIn has never been called.
		return settings.getString(KEY_LOGGED_IN, null);
	}
	
	public void setBluetoothDeviceName(String bluetoothDeviceName) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_BLUETOOTH_DEVICE_NAME, bluetoothDeviceName);
		editor.commit();
	}

	public String getBluetoothDeviceName() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString(KEY_BLUETOOTH_DEVICE_NAME, null);
	}
	
	public void setMinimumCompatibility(int minimumCompatibility) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_MINIMUM_COMPATIBILITY, minimumCompatibility);
		editor.commit();
	}
	
	public int getMinimumCompatibility() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Falls back to 5 when nothing has been stored.
		return settings.getInt(KEY_MINIMUM_COMPATIBILITY, 5);
	}

	public void setLanguage(String language) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_LANGUAGE, language);
		editor.commit();
	}

	public String getLanguage() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// The default is read from the app's string resources on each call, so it follows the
		// current resource configuration rather than a stored value.
		return settings.getString(KEY_LANGUAGE, context.getString(R.string.polish));
	}
	
	public void setRingtone(String ringtone) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_RINGTONE, ringtone);
		editor.commit();
	}

	public String getRingtone() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString(KEY_RINGTONE, null);
	}
	
	public void setLoginPassword(String login, String password) {
		// Login and password go into one editor and one commit, so both values are written
		// together or neither is.
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_LOGIN, login);
		editor.putString(KEY_PASSWORD, password);
		editor.commit();
	}
	
	public String getLogin() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to an empty string, not null, so callers can test for emptiness to detect a
		// missing login; getPassword follows the same rule.
		return settings.getString(KEY_LOGIN, "");
	}
	
	public String getPassword() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getString(KEY_PASSWORD, "");
	}


}
