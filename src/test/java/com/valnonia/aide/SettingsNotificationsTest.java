/*
 * Robolectric tests for a logged-in user: settings that are saved and applied after the app
 * restarts, the connection indicator colours as the Bluetooth and Wi-Fi scan services run and
 * system broadcasts arrive, and the notifications the Bluetooth scanning service posts. setUp
 * turns the shadow Bluetooth adapter on and discoverable before each test. startBluetoothScan
 * toggles scanning and pumps services until the service shows foreground notification 1 and has
 * started a screen. service fetches the running Bluetooth service, nextService renders the next
 * started service intent as its short class name plus its action, and colors turns the four
 * indicator labels into a string of green, gray or ? words.
 */
package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.stream.Collectors.toList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.bluetooth.BluetoothCommunicationService;
import com.valnonia.aide.services.wifi.WifiCommunicationService;
import com.valnonia.aide.ui.ScanChooseTypeActivity;
import com.valnonia.aide.ui.ScanInvisibleActivity;
import com.valnonia.aide.ui.ScanReceivedRequestActivity;
import com.valnonia.aide.ui.SettingsActivity;
import com.valnonia.aide.ui.SplashActivity;
import com.valnonia.aide.ui.receiver.ConnectionChangeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Settings, the connection indicators and the notifications of a logged-in user (anna). */
@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsTest {

	/**
	 * A fixed media URI used as the picked ringtone; it is also registered with ShadowMediaPlayer
	 * so that its playback can be observed.
	 */
	private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");

	/**
	 * The application whose shadow records started activities, services and registered receivers.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		// Bluetooth is on and discoverable, so the scan starts without the system's dialogs
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
	}

	@Test
	public void settingsAreSavedAndTheAppReopensInTheChosenLanguage() throws Exception {
		ActivityController<? extends Activity> scan = AppHarness.logIn("anna@example.com", "anna123");
		// Opens settings, then pauses and stops the scan screen as if it were covered, so it can
		// be restarted later to see the pending restart.
		scan.get().findViewById(R.id.menuSettingsTextView).performClick();
		scan.pause().stop();
		ActivityController<? extends Activity> settings = AppHarness.follow();
		Activity screen = settings.get();
		assertEquals(SettingsActivity.class, screen.getClass());
		Spinner languages = screen.findViewById(R.id.chooseLanguageSpinner);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < languages.getCount(); i++) {
			// Each spinner item is a map whose "lang" entry holds the language's display name.
			names.add(((Map<?, ?>) languages.getItemAtPosition(i)).get("lang").toString());
		}
		assertEquals(Arrays.asList("Polish", "English", "Russian", "German", "Spanish", "Portuguese", "French",
				"Italian"), names);
		// Polish, at position 0, is selected before any language has been saved.
		assertEquals(0, languages.getSelectedItemPosition());
		// minimum compatibility 5 by default; anna has answered every question
		assertEquals(Arrays.asList("5", "100"), Arrays.asList(text(screen, R.id.compatibilityLevelTextView),
				text(screen, R.id.profileFillLevelTextView)));

		screen.findViewById(R.id.chooseRingtoneButton).performClick();
		// Taking the request consumes it, so later checks of started activities do not see the
		// picker.
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
		assertEquals(screen.getString(R.string.choose), picker.intent.getCharSequenceExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
		// Returns SOUND as the picked URI, as if the user had chosen it in the system picker.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, SOUND));
		// Position 3 is German in the list checked above, and the seek bar value 40 becomes the
		// minimum compatibility.
		languages.setSelection(3);
		((SeekBar) screen.findViewById(R.id.compatibilityLevelSeekBar)).setProgress(40);
		screen.findViewById(R.id.saveButton).performClick();
		// Saving asks to restart through an alert dialog, and only its positive button is pressed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.needs_restart), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the finish and the saved values are in place
		// before they are checked.
		AppHarness.idle();
		assertTrue(screen.isFinishing());
		// A new Preferences instance is read, so the values must have been persisted, not just
		// held by the settings screen.
		Preferences preferences = new Preferences(app);
		assertEquals(Arrays.asList("German", 40, SOUND.toString()), Arrays.asList(preferences.getLanguage(),
				preferences.getMinimumCompatibility(), preferences.getRingtone()));
		// State is updated at once, not only after the restart.
		assertEquals("German", State.getInstance().getLanguage());

		// back on the scan screen the pending restart closes it; the last screen gone, the app opens anew
		settings.pause().stop().destroy();
		scan.restart().start().resume();
		assertTrue(scan.get().isFinishing());
		scan.pause().stop().destroy();
		// With the last screen gone, the app starts again, on the invisible scan screen in the
		// German locale.
		Activity reopened = AppHarness.follow().get();
		assertEquals(ScanInvisibleActivity.class, reopened.getClass());
		assertEquals("de", reopened.getResources().getConfiguration().locale.getLanguage());
		assertTrue(AppHarness.visibleTexts(reopened).contains("Sie sind unsichtbar"));
		reopened.findViewById(R.id.menuSettingsTextView).performClick();
		screen = AppHarness.follow().get();
		// The saved choices come back on a fresh settings screen: language position 3 and
		// compatibility 40.
		assertEquals(3, ((Spinner) screen.findViewById(R.id.chooseLanguageSpinner)).getSelectedItemPosition());
		assertEquals("40", text(screen, R.id.compatibilityLevelTextView));
	}

	@Test
	public void indicatorsFollowTheServicesAndTheSystemsReports() throws Exception {
		for (String action : new String[] { ConnectivityManager.CONNECTIVITY_ACTION,
				WifiManager.WIFI_STATE_CHANGED_ACTION, BluetoothAdapter.ACTION_STATE_CHANGED }) {
			// A ConnectionChangeReceiver must be registered for each of the three actions, so
			// every system change can update the indicators.
			assertTrue(action, shadowOf(app).getReceiversForIntent(new Intent(action)).stream()
					.anyMatch(receiver -> receiver instanceof ConnectionChangeReceiver));
		}
		Activity scan = AppHarness.logIn("anna@example.com", "anna123").get();
		// The order is internet, Wi-Fi, BT, GPS; before any service runs, all four are gray.
		assertEquals("gray gray gray gray", colors(scan));
		startBluetoothScan(scan);
		// the Bluetooth service runs and has turned Wi-Fi off
		Activity choose = AppHarness.follow().get();
		// Only the Bluetooth indicator turns green while the Bluetooth service runs.
		assertEquals("gray gray green gray", colors(choose));

		// the Wi-Fi scan stops the Bluetooth one and turns Wi-Fi on; it starts once Wi-Fi connects
		choose.findViewById(R.id.menuScanWifiTextView).performClick();
		Activity wifiScan = AppHarness.follow().get();
		wifiScan.findViewById(R.id.runToggleButton).performClick();
		// Pumps the pending service starts; the Wi-Fi service is still absent because Wi-Fi is not
		// connected yet.
		AppHarness.runServices();
		assertNull(AppHarness.service(WifiCommunicationService.class));
		// The Wi-Fi scan stops the Bluetooth one, so the test waits up to 3 s for the adapter to
		// be disabled.
		AppHarness.waitUntil(3000, () -> !adapter.isEnabled());
		AppHarness.idle();
		assertEquals("gray gray gray gray", colors(wifiScan));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks a Wi-Fi network as connected in the shadow ConnectivityManager, then broadcasts
		// the change the receiver listens for.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHarness.idle();
		// The short class name is relative to the app package, hence the leading dot, and
		// ACTION_START means the scan service was started.
		assertEquals(".services.wifi.WifiCommunicationService " + CommunicationService.ACTION_START, nextService());
		// losing Wi-Fi during a Wi-Fi scan stops it
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Wi-Fi is disabled before the state-change broadcast, so the receiver sees it off and
		// sends ACTION_STOP_SCAN.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		AppHarness.idle();
		assertEquals(".services.wifi.WifiCommunicationService " + CommunicationService.ACTION_STOP_SCAN, nextService());
	}

	@Test
	public void scanningAndRequestNotificationsLeadBackToTheScanScreens() throws Exception {
		// The ringtone is saved before logging in, so the request notification's sound is SOUND.
		new Preferences(app).setRingtone(SOUND.toString());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Registers SOUND as 1000 ms long with no preparation delay, so a shadow player can
		// prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, SOUND), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects every player created from here on, so those that started can be checked later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		startBluetoothScan(AppHarness.logIn("anna@example.com", "anna123").get());
		// The running scan service shows a foreground notification whose title and text are the
		// background-scan strings.
		Notification scanning = shadowOf(service()).getLastForegroundNotification();
		assertEquals(Arrays.asList(app.getString(R.string.scan_background_title), app.getString(R.string.scan_background_msg)),
				Arrays.asList(scanning.extras.getString(Notification.EXTRA_TITLE), scanning.extras.getString(Notification.EXTRA_TEXT)));
		// Pauses and stops the screen the scan opened, so no screen is in front when the
		// notification is tapped.
		AppHarness.follow().pause().stop();

		// the tap opens the splash screen, which goes straight on to the scan screen
		Intent tap = shadowOf(scanning.contentIntent).getSavedIntent();
		Activity splash = AppHarness.launch(SplashActivity.class, tap).get();
		// The splash screen finishes at once and starts the scan choose-type screen instead of
		// waiting.
		assertTrue(splash.isFinishing());
		ActivityController<? extends Activity> choose = AppHarness.follow();
		assertEquals(ScanChooseTypeActivity.class, choose.get().getClass());
		choose.pause().stop();

		// a chat request comes in on the Bluetooth link while no screen is in front
		service().read("{\"action\":\"startChat\",\"data\":\"{\\\"userName\\\":\\\"bartek\\\",\\\"id\\\":2,"
				+ "\\\"sex\\\":\\\"M\\\"}\"}", adapter.getRemoteDevice("00:11:22:AA:BB:CC"));
		AppHarness.idle();
		// Exactly one player reached STARTED, and it plays SOUND.
		assertEquals(Arrays.asList(DataSource.toDataSource(app, SOUND)), players.stream().filter(player ->
				player.getState() == ShadowMediaPlayer.State.STARTED).map(ShadowMediaPlayer::getDataSource).collect(toList()));
		// A wake lock is held while the request waits for an answer.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The request is posted under CommunicationService.NOTIFICATION_ID, and its title is the
		// chat-request string.
		Notification request = shadowOf(manager).getNotification(CommunicationService.NOTIFICATION_ID);
		assertEquals(app.getString(R.string.user_wants_chat), request.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(request.contentIntent).getSavedIntent();
		Activity answer = AppHarness.launch(ScanReceivedRequestActivity.class, open).get();
		// The intent says the request came over Bluetooth.
		assertTrue(open.getBooleanExtra("bluetooth", false));
		assertTrue(AppHarness.visibleTexts(answer).containsAll(Arrays.asList("bartek",
				answer.getString(R.string.user_asks_for_chat))));
		// Opening the answer screen cancels the request notification.
		assertNull(shadowOf(manager).getNotification(CommunicationService.NOTIFICATION_ID));
	}


	/** Turns scanning on at the Bluetooth scan screen and waits for the service to report it. */
	private void startBluetoothScan(Activity scan) throws Exception {
		scan.findViewById(R.id.runToggleButton).performClick();
		AppHarness.runServices();
		// Up to 3 s: notification id 1 and a started screen together show that the service runs
		// and has moved the UI on.
		AppHarness.waitUntil(3000, () -> shadowOf(service()).getLastForegroundNotificationId() == 1
				&& shadowOf(app).peekNextStartedActivity() != null);
	}

	private CommunicationService service() {
		return AppHarness.service(BluetoothCommunicationService.class);
	}

	private String nextService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// Returns null when no service was started; otherwise, for example,
		// ".services.wifi.WifiCommunicationService" followed by a space and the action.
		return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getAction();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The internet, Wi-Fi, BT and GPS labels' colours. */
	private static String colors(Activity activity) {
		StringBuilder result = new StringBuilder();
		for (int id : new int[] { R.id.internetTextView, R.id.wifiTextView, R.id.btTextView, R.id.gpsTextView }) {
			int color = ((TextView) activity.findViewById(id)).getCurrentTextColor();
			// A space goes only between entries; a colour that is neither green nor gray gives
			// "?".
			result.append(result.length() == 0 ? "" : " ").append(
					color == activity.getResources().getColor(R.color.green) ? "green"
							: color == activity.getResources().getColor(R.color.gray) ? "gray" : "?");
		}
		return result.toString();
	}
}
