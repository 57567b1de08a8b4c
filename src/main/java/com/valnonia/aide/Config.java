/*
 * Holds constants shared across the app: the server endpoint and ports, the preferences file name,
 * timeouts and intervals in milliseconds, web links and advert settings, plus one mutable static
 * flag.
 */
package com.valnonia.aide;

public class Config {
	/**
	 * Read once when the class loads. The JVM system property aide.server.address overrides the
	 * built-in default, so setting the property later has no effect.
	 */
	public static final String SERVER_ADDRESS = System.getProperty("aide.server.address", "http://json.service.example/json.php");

	public static final int SERVER_PORT = 39875;
	public static final int BROADCAST_PORT = 39876;
	public static final String API_VER = "0.1";

	public static final String PREFERENCES_FILE_NAME = "MeetPortPrefs";
	public static final String CHAT_MSG_PREFIX = "$!";
	public static final String CHAT_MSG_SUFFIX = "!$";
	public static final long RESCAN_TIME_MILLIS = 90000;
	public static final long ASKING_TIMEOUT = 20000;
	public static final long SCANNING_TIMEOUT = 30000;
	public static final int BT_DISCOVERABLE_TIME = 300;
	public static final long WAIT_FOR_WIFI_CONNECT_TIMEOUT = 20000;

	public static final long LOCALIZATION_TIMEOUT = 20000;
	public static final long START_GEOCHAT_TIMEOUT = 30000;
	public static final int BROADCAST_INTERVAL_IN_MILLIS = 2000;
	public static final long GEO_SEARCHING_USERS_MIN_TIME = 3000;
	public static final long PAIRING_MIN_TIME = 5000;

	/**
	 * 1800000 ms equals 30 minutes.
	 */
	public static final long SCANNED_USER_ADD_TO_HISTORY_PERIOD = 1800000;

	public static final String TERMS_AND_CONDITIONS_URL_PL = "http://www.service.example/terms-and-conditions/pl/";
	public static final String TERMS_AND_CONDITIONS_URL_EN = "http://www.service.example/terms-and-conditions/en/";
	public static final String FORGOT_PASSWORD_URL = "http://www.service.example/account-recover-password/pl/";

	public static final long SHOW_FULLSCREEN_AD_AFTER_MILLIS = 25000;
	public static final boolean SHOW_ADVERTS = true;
	/**
	 * Unlike the other members, this field is neither final nor constant. Any code can change it,
	 * and the change is visible app-wide for the life of the process.
	 */
	public static boolean firstUse = true;

	public static final long ADS_VALID_TIME_MILLIS = 2592000000L; // = 30 days

	public static final int[] ADDITIONAL_FEATURES = {
			201,
			386,
			28
	};
}
