package com.valnonia.aide;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every accessor reopens the same preferences file by name. Mode 0 is Context.MODE_PRIVATE. Each
 * setter uses commit(), which writes synchronously and blocks the calling thread until the write
 * finishes.
 */
public class Preferences {

	private static final String KEY_BLUETOOTH_DEVICE_NAME = "btDeviceName";

	private static final String KEY_LOGGED_IN = "loggedIn";

	private static final String KEY_MINIMUM_COMPATIBILITY = "minimumCompatibility";

	private static final String KEY_LANGUAGE = "language";

	private static final String KEY_RINGTONE = "ringtone";
	
	private static final String KEY_PASSWORD = "passwd";
	
	private static final String KEY_LOGIN = "login";

	private final Context context;

	public Preferences(Context context) {
		this.context = context;
	}

	public void setLoggedIn(String loggedIn) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_LOGGED_IN, loggedIn);
		editor.commit();
	}

	public String getLoggedIn() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		// Returns null when nothing was ever stored.
		String loggedIn = settings.getString(KEY_LOGGED_IN, null);
		return loggedIn;
	}
	
	public void setBluetoothDeviceName(String bluetoothDeviceName) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_BLUETOOTH_DEVICE_NAME, bluetoothDeviceName);
		editor.commit();
	}

	public String getBluetoothDeviceName() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		String bluetoothDeviceName = settings.getString(KEY_BLUETOOTH_DEVICE_NAME, null);
		return bluetoothDeviceName;
	}
	
	public void setMinimumCompatibility(int minimumCompatibility) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_MINIMUM_COMPATIBILITY, minimumCompatibility);
		editor.commit();
	}
	
	public int getMinimumCompatibility() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		// Returns 5 when the value was never stored.
		int minimumCompatibility = settings.getInt(KEY_MINIMUM_COMPATIBILITY, 5);
		return minimumCompatibility;
	}

	public void setLanguage(String language) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_LANGUAGE, language);
		editor.commit();
	}

	public String getLanguage() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		// The default is read from the string resources, so it follows the current resource
		// configuration rather than a fixed value.
		String language = settings.getString(KEY_LANGUAGE, context.getString(R.string.polish));
		return language;
	}
	
	public void setRingtone(String ringtone) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_RINGTONE, ringtone);
		editor.commit();
	}

	public String getRingtone() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		String ringtone = settings.getString(KEY_RINGTONE, null);
		return ringtone;
	}
	
	/**
	 * Both values go through one editor and one commit, so they are applied together.
	 */
	public void setLoginPassword(String login, String password) {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_LOGIN, login);
		editor.putString(KEY_PASSWORD, password);
		editor.commit();
	}
	
	public String getLogin() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		// Returns an empty string when unset, unlike the null returned by the other string
		// getters. getPassword behaves the same way.
		String login = settings.getString(KEY_LOGIN, "");
		return login;
	}
	
	public String getPassword() {
		SharedPreferences settings = context.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0);
		String password = settings.getString(KEY_PASSWORD, "");
		return password;
	}


}
