/*
 * Robolectric tests of Wi-Fi scanning between the logged-in user and a WifiPeer acting as a second
 * phone: discovery and listing, profile exchange and chat in both directions, the
 * minimum-compatibility filter, a refused exchange, a link held open by the peer, and a profile
 * answer with a lost part. Each test goes through startWifiScan, which logs in with Wi-Fi off,
 * toggles the scan and reports a connected Wi-Fi network. The Wi-Fi service's work only advances
 * when the test pumps it, so until and next call AppHarness.runServices for that service on every
 * poll. tearDown closes the peer, asks the service to stop scanning and pumps it until it reports
 * nothing more to run.
 */
package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.wifi.WifiCommunicationService;
import com.valnonia.aide.stubs.WifiPeer;
import com.valnonia.aide.ui.ChatActivity;
import com.valnonia.aide.ui.ChatWaitingActivity;
import com.valnonia.aide.ui.ProfileActivity;
import com.valnonia.aide.ui.ScanChooseTypeActivity;
import com.valnonia.aide.ui.ScanEmptyActivity;
import com.valnonia.aide.ui.ScanInvisibleActivity;
import com.valnonia.aide.ui.ScanPairingActivity;
import com.valnonia.aide.ui.ScanSearchingActivity;
import com.valnonia.aide.ui.ScanUsersActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	private Application app;
	/**
	 * Created inside each test, so it is null if a test fails before that point.
	 */
	private WifiPeer peer;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		// The stop is sent even when a test fails, and the wait lasts until runServices returns
		// false, so no running Wi-Fi service is left for the next test.
		app.startService(new Intent(app, WifiCommunicationService.class).setAction(CommunicationService.ACTION_STOP_SCAN));
		AppHarness.waitUntil(5000, () -> !AppHarness.runServices(WifiCommunicationService.class));
	}

	@Test
	public void wifiScanFindsTheOtherPhoneThenExchangesProfilesAndChats() throws Exception {
		Activity choose = startWifiScan();
		// The turnOn button starts the search, which shows the searching screen first.
		choose.findViewById(R.id.turnOn).performClick();
		assertEquals(ScanSearchingActivity.class, next(5000).getClass());

		// the other phone (bartek) appears: the app asks for its profile and lists it
		peer = new WifiPeer("bartek", "bartek123");
		Activity users = next(5000);
		assertEquals(ScanUsersActivity.class, users.getClass());
		ListView list = users.findViewById(R.id.usersListView);
		assertEquals(1, list.getCount());
		assertTrue(AppHarness.visibleTexts(users).contains("bartek"));
		// and the other phone has anna's profile from the app's numbered parts
		AppHarness.waitUntil(5000, () -> peer.profileOf(1) != null);
		assertEquals("anna", userName(new JSONObject(peer.profileOf(1))));

		// profile exchange
		list.performItemClick(null, 0, 0);
		assertEquals(ScanPairingActivity.class, next(5000).getClass());
		// The app sends its own profile with the getProfile request, under data.
		until(() -> peer.received("getProfile") != null);
		assertEquals("anna", userName(peer.received("getProfile").getJSONObject("data")));
		// Advances the main looper by 5 s so that the pairing screen moves on to the peer's
		// profile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Activity profile = next(5000);
		assertEquals(ProfileActivity.class, profile.getClass());
		assertTrue(AppHarness.visibleTexts(profile).contains("bartek"));

		// chat
		profile.findViewById(R.id.chatButton).performClick();
		assertEquals(ChatWaitingActivity.class, next(5000).getClass());
		final Activity chat = next(5000);
		assertEquals(ChatActivity.class, chat.getClass());
		((EditText) chat.findViewById(R.id.sendEditText)).setText("Hi Bartek");
		chat.findViewById(R.id.sendButton).performClick();
		until(() -> peer.received("sendChatMessage") != null);
		assertEquals("Hi Bartek", peer.received("sendChatMessage").getString("data"));
		peer.phone.say("Hello Anna");
		until(() -> AppHarness.visibleTexts(chat).contains("Hello Anna"));
		// a letter across the 1024-byte read: 38 bytes of frame and JSON come before the text
		String letters = "a".repeat(1024 - 38 - 1) + "żółw i źdźbło";
		peer.phone.say(letters);
		until(() -> AppHarness.visibleTexts(chat).contains(letters));
		// When the peer ends the chat, the chat screen finishes and the user-disconnected toast is
		// shown.
		peer.phone.stopChat();
		until(() -> chat.isFinishing());
		assertEquals(app.getString(R.string.user_disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOtherPhoneAsksForTheProfileAndForAChat() throws Exception {
		Activity choose = startWifiScan();
		peer = new WifiPeer("bartek", "bartek123");
		// Waits until the peer sees user 1 as visible before connecting to it.
		AppHarness.waitUntil(5000, () -> Boolean.TRUE.equals(peer.isVisible(1)));

		// bartek asks for a profile exchange over the app's server socket; anna agrees
		peer.connect(1);
		peer.phone.askForProfile();
		Activity request = next(5000);
		assertTrue(AppHarness.visibleTexts(request).containsAll(Arrays.asList(
				"bartek", app.getString(R.string.user_asks_for_exchange))));
		request.findViewById(R.id.yesButton).performClick();
		until(() -> peer.received("agreeExchange") != null);
		assertTrue(peer.received("agreeExchange").getBoolean("data"));
		// The agreement carries the local profile as a JSON string in profileData.
		assertEquals("anna", userName(new JSONObject(peer.received("agreeExchange").getString("profileData"))));
		Activity profile = next(5000);
		assertEquals(ProfileActivity.class, profile.getClass());
		assertTrue(AppHarness.visibleTexts(profile).contains("bartek"));

		// then a chat, which anna refuses
		peer.connect(1);
		peer.phone.askForChat();
		request = next(5000);
		assertTrue(AppHarness.visibleTexts(request).contains(app.getString(R.string.user_asks_for_chat)));
		request.findViewById(R.id.noButton).performClick();
		until(() -> peer.received("agreeChat") != null);
		assertFalse(peer.received("agreeChat").getBoolean("data"));

		// turning the scan off hides anna from the other phone
		profile.findViewById(R.id.runToggleButton).performClick();
		until(() -> Boolean.FALSE.equals(peer.isVisible(1)));
	}

	@Test
	public void aUserBelowTheMinimumCompatibilityIsNotListed() throws Exception {
		// With the minimum compatibility at 100, the peer is found and compared but not listed,
		// and the empty screen shows a count of 1 found user.
		new Preferences(app).setMinimumCompatibility(100);
		startWifiScan().findViewById(R.id.turnOn).performClick();
		assertEquals(ScanSearchingActivity.class, next(5000).getClass());
		peer = new WifiPeer("bartek", "bartek123");
		// found, compared, not listed: the search ends on the screen with the count of the others
		Activity empty = next(10000);
		assertEquals(ScanEmptyActivity.class, empty.getClass());
		assertEquals("1", ((TextView) empty.findViewById(R.id.usersCountTextView)).getText().toString());
	}

	@Test
	public void aRefusedExchangeReturnsToTheListAndAHiddenUserLeavesIt() throws Exception {
		startWifiScan().findViewById(R.id.turnOn).performClick();
		next(5000);
		peer = new WifiPeer("bartek", "bartek123");
		// The peer refuses the exchange, so after the pairing screen the users list comes back
		// with the user-refused toast.
		peer.phone.agrees = false;
		ListView list = next(5000).findViewById(R.id.usersListView);
		list.performItemClick(null, 0, 0);
		next(5000);
		Activity users = next(5000);
		assertEquals(ScanUsersActivity.class, users.getClass());
		assertEquals(app.getString(R.string.user_refused), ShadowToast.getTextOfLatestToast());

		final ListView shown = users.findViewById(R.id.usersListView);
		assertEquals(1, shown.getCount());
		// Once the peer hides itself, the shown list empties while the screen stays open.
		peer.setVisible(false);
		until(() -> shown.getCount() == 0);
	}

	@Test
	public void aChatAskedWhileTheOtherPhoneHoldsALinkGoesOn() throws Exception {
		startWifiScan().findViewById(R.id.turnOn).performClick();
		next(5000);
		peer = new WifiPeer("bartek", "bartek123");
		next(5000).<ListView>findViewById(R.id.usersListView).performItemClick(null, 0, 0);
		next(5000);
		// Advances 5 s so that the pairing screen opens the profile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Activity profile = next(5000);
		// bartek's phone opens a link to anna (she is hidden while it is open) and sends nothing
		until(() -> Boolean.TRUE.equals(peer.isVisible(1)));
		// The peer opens a link and sends nothing; user 1 is hidden while it is open, yet the chat
		// started next still reaches ChatActivity.
		peer.connect(1);
		until(() -> Boolean.FALSE.equals(peer.isVisible(1)));
		profile.findViewById(R.id.chatButton).performClick();
		next(5000);
		Activity chat = next(5000);
		assertEquals(ChatActivity.class, chat.getClass());
		peer.phone.say("Hello Anna");
		until(() -> AppHarness.visibleTexts(chat).contains("Hello Anna"));
	}

	@Test
	public void aProfileAnswerThatLostAPartIsDroppedWhenTheNextArrives() throws Exception {
		peer = new WifiPeer("bartek", "bartek123");
		// The peer drops a part of its first profile answer, so that answer never completes.
		peer.losesPart = true;
		startWifiScan();
		// the first answer stays incomplete; anna asks again after 10 s and gets the whole one
		AppHarness.waitUntil(20000, () -> {
			AppHarness.runServices(WifiCommunicationService.class);
			return CommunicationService.getUser(peer.phone.card.getInt("id")) != null;
		});
		// Reads the service's scanner field and its packets map by reflection; an empty map means
		// the incomplete answer was dropped when the complete one arrived.
		assertTrue(((Map<?, ?>) field(field(AppHarness.service(WifiCommunicationService.class), "scanner"), "packets")).isEmpty());
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class and throws
		// NoSuchFieldException when the field is not declared there.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** Logs anna in and turns the Wi-Fi scan on from the menu, with Wi-Fi off at first. */
	private Activity startWifiScan() throws Exception {
		Activity start = AppHarness.logIn("anna@example.com", "anna123").get();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off, so the toggle below must turn it on.
		wifi.setWifiEnabled(false);
		start.findViewById(R.id.menuScanWifiTextView).performClick();
		Activity invisible = AppHarness.follow().get();
		assertEquals(ScanInvisibleActivity.class, invisible.getClass());
		invisible.findViewById(R.id.runToggleButton).performClick();
		// Wi-Fi is turned on; the service starts once it is connected
		assertTrue(wifi.isWifiEnabled());
		// Wi-Fi is on but not connected, so runServices has no Wi-Fi service to run yet.
		assertFalse(AppHarness.runServices(WifiCommunicationService.class));
		// Only the connectivity broadcast starts the service, which then opens the choose-type
		// screen.
		connectWifi();
		Activity choose = next(5000);
		assertEquals(ScanChooseTypeActivity.class, choose.getClass());
		return choose;
	}

	private static String userName(JSONObject profile) throws Exception {
		return profile.getJSONObject("userCard").getString("userName");
	}

	private void connectWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network in the shadow ConnectivityManager, as the receiver
		// reads it on the broadcast.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Runs the Wi-Fi service until the condition holds. */
	private void until(final Callable<Boolean> condition) throws Exception {
		// The wait is fixed at 5000 ms, and the service is pumped before each check so the
		// condition can change.
		AppHarness.waitUntil(5000, () -> {
			AppHarness.runServices(WifiCommunicationService.class);
			return condition.call();
		});
	}

	/** Runs the Wi-Fi service until the app opens a screen, and follows it. */
	private Activity next(long millis) throws Exception {
		// The caller chooses the wait; the check only peeks, and follow then consumes the started
		// activity.
		AppHarness.waitUntil(millis, () -> {
			AppHarness.runServices(WifiCommunicationService.class);
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		return AppHarness.follow().get();
	}
}
