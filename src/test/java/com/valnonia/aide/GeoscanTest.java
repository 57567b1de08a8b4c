/*
 * Drives geoscan end to end: switching the scan on, the nearby users list and map, chats through
 * the server, incoming requests and offers that follow GPS. Each test moves the app by tapping
 * views, feeding simulated fixes to the shadow LocationManager and running queued GeoService
 * starts through AppHarness. It then reads the outcome from the screens, the shared GeoState and
 * the test server. The nested Peer plays the second chat user by posting the app's own chat
 * queries to the same server and polling for replies. The fixes counter grows within a test, so
 * each fix carries a later device time than the one before.
 */
package com.valnonia.aide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.valnonia.aide.GeoState.GeoCommunicationMode;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.QueryBuilder;
import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.net.types.ChatMessageData;
import com.valnonia.aide.net.types.DeviceData;
import com.valnonia.aide.net.types.LoginData;
import com.valnonia.aide.services.geo.GeoService;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.ui.GeoChatActivity;
import com.valnonia.aide.ui.GeoChatWaitingActivity;
import com.valnonia.aide.ui.GeoscanInvisibleActivity;
import com.valnonia.aide.ui.GeoscanProfileActivity;
import com.valnonia.aide.ui.GeoscanReceivedRequestActivity;
import com.valnonia.aide.ui.GeoscanStartActivity;
import com.valnonia.aide.ui.GeoscanUsersActivity;
import com.valnonia.aide.ui.GeoscanUsersMapActivity;
import com.valnonia.aide.ui.OffersActivity;
import com.valnonia.aide.ui.types.ChatMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GeoscanTest {

	private Application app;
	private LocationManager locations;
	/**
	 * Count of fixes sent so far; fix raises it before use, and the offers test uses its parity to
	 * alternate the longitude.
	 */
	private int fixes;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		app = RuntimeEnvironment.getApplication();
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS starts enabled in every test; the first test turns it off on purpose.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void geoscanListsNearbyUsersOnListAndMapAndOpensAProfile() throws Exception {
		AppHarness.logIn("anna@example.com", "anna123");
		Activity offers = AppHarness.launch(OffersActivity.class, new Intent()).get();
		offers.findViewById(R.id.menuGeoscanTextView).performClick();
		Activity invisible = AppHarness.follow().get();
		assertEquals(GeoscanInvisibleActivity.class, invisible.getClass());
		assertTrue(AppHarness.visibleTexts(invisible).contains(app.getString(R.string.geoscan_invisible_msg)));
		assertFalse(((ToggleButton) invisible.findViewById(R.id.runToggleButton)).isChecked());

		// With the GPS provider off, the start screen sends the user back and GeoService stops.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		invisible.findViewById(R.id.runToggleButton).performClick();
		// The toggle's tap queues a GeoService start, which runServices carries out; the run flag
		// is set even with GPS off.
		AppHarness.runServices(GeoService.class);
		assertTrue(geo().isGeoCommunicationRun());
		assertEquals(GeoscanStartActivity.class, AppHarness.follow().get().getClass());
		// The start screen sends the user straight back to the invisible screen, which is followed
		// here.
		invisible = AppHarness.follow().get();
		assertEquals(GeoscanInvisibleActivity.class, invisible.getClass());
		AppHarness.runServices(GeoService.class);
		// Once the service runs again it stops geo communication and leaves no location listener
		// registered.
		assertFalse(geo().isGeoCommunicationRun());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		invisible.findViewById(R.id.runToggleButton).performClick();
		Activity users = searchFromStart();
		// The server stores the fix sent by searchFromStart as this user's position.
		assertArrayEquals(new double[] { 52.215, 21.02 }, AppHarness.SERVER.position(1), 1e-9);
		ListView list = (ListView) users.findViewById(R.id.usersListView);
		assertEquals(1, list.getCount()); // bartek, 2.2 km away; celina in Kraków is not near
		assertEquals("bartek", ((UserCardData) list.getItemAtPosition(0)).getUserName());
		// Slider progress 0 leaves bartek out of range; progress 2 brings him back.
		slide(users, 0);
		assertEquals(0, list.getCount());
		slide(users, 2);
		assertEquals(1, list.getCount());

		users.findViewById(R.id.mapToggleButton).performClick();
		GeoscanUsersMapActivity mapScreen = (GeoscanUsersMapActivity) AppHarness.follow().get();
		// The map screen takes the slider's value along, and progress 2 is shown there as 3.
		assertEquals("3", ((TextView) mapScreen.findViewById(R.id.maxDistanceTextView)).getText().toString());
		GoogleMap map = ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(1, map.getMarkers().size());
		assertEquals("bartek", map.getMarkers().get(0).getTitle());
		// Tapping the marker's info window opens his profile, which is waited for as the next
		// started screen.
		map.clickInfoWindow(map.getMarkers().get(0));
		Activity profile = awaitScreen(GeoscanProfileActivity.class).get();
		assertEquals("bartek", ((TextView) profile.findViewById(R.id.nickTextView)).getText().toString());

		// Remember stores one history row for bartek under the logged-in user.
		profile.findViewById(R.id.rememberButton).performClick();
		SQLiteDatabase db = new DbAdapter(app).getReadableDatabase();
		Cursor history = new DbAdapter(app).getHistory(db, State.getInstance().getMyUsername(), "bartek");
		assertEquals(1, history.getCount());
		history.close();
		db.close();
	}

	@Test
	public void geoChatRunsThroughTheServerAndEndsForBoth() throws Exception {
		ActivityController<?> profile = openProfile();
		// bartek is a second session against the same server, not a screen of the app.
		Peer bartek = new Peer("bartek@example.com", "bartek123");
		// Chat is tapped twice: bartek's agreement to the first request is refused, his agreement to
		// the second opens the chat.
		profile.get().findViewById(R.id.chatButton).performClick();
		AppHarness.runServices(GeoService.class);
		assertEquals(GeoChatWaitingActivity.class, AppHarness.follow().get().getClass());
		// No further service start is left queued after the request went out.
		assertNull(shadowOf(app).peekNextStartedService());
		// The first request; its chatId is answered late, below.
		JSONObject ask = bartek.await("ask_for_start_chat");
		assertEquals("anna", ask.getJSONObject("userCard").getString("userName"));
		profile.get().findViewById(R.id.chatButton).performClick();
		AppHarness.runServices(GeoService.class);
		// The second tap sends a new request with its own chatId.
		int chatId = bartek.await("ask_for_start_chat").getInt("chatId");
		// Agreeing to the superseded first chatId is refused by anna's app, which goes on waiting
		// for the second.
		bartek.send(ChatMessageData.createAgreeForChat(ask.getInt("chatId"), true));
		JSONObject refusal = bartek.await("agreed_for_start_chat");
		assertEquals(ask.getInt("chatId"), refusal.getInt("chatId"));
		assertFalse(refusal.getBoolean("agreed"));
		assertEquals(GeoCommunicationMode.WAITING_FOR_AGREEMENT, geo().getGeoCommunicationMode());
		bartek.send(ChatMessageData.createAgreeForChat(chatId, true));
		ActivityController<?> chat = awaitScreen(GeoChatActivity.class);
		assertEquals("bartek", ((TextView) chat.get().findViewById(R.id.connectNameTextView)).getText().toString());

		((EditText) chat.get().findViewById(R.id.sendEditText)).setText("Hello");
		chat.get().findViewById(R.id.sendButton).performClick();
		AppHarness.runServices(GeoService.class);
		assertEquals("Hello", bartek.await("message").getString("message"));
		bartek.send(ChatMessageData.createMessage(chatId, "Hi anna"));
		final ListView messages = (ListView) chat.get().findViewById(R.id.chatListView);
		// Both the sent and the received message are listed; waitFor keeps running services while
		// it polls.
		waitFor(() -> messages.getCount() == 2);
		assertEquals("Hi anna", ((ChatMessage) messages.getItemAtPosition(1)).getMessage());
		// turning the phone recreates the screen: the chat and its messages stay; Back ends it
		chat.recreate();
		// Any service start queued by the recreated screen is carried out before the state is
		// read.
		AppHarness.runServices(GeoService.class);
		assertEquals(GeoCommunicationMode.CHATTING, geo().getGeoCommunicationMode());
		assertEquals(2, ((ListView) chat.get().findViewById(R.id.chatListView)).getCount());
		// finish followed by the full pause, stop and destroy sequence acts like Back, after which
		// bartek receives finish_chat for that chatId.
		chat.get().finish();
		chat.pause().stop().destroy();
		AppHarness.runServices(GeoService.class);
		assertEquals(chatId, bartek.await("finish_chat").getInt("chatId"));

		// After that chat a request from bartek reaches the screen in front; yes answers it, and his
		// leaving closes the chat.
		profile.pause().resume();
		// bartek's own card (kept by anna's app) goes with his request to anna, id 1.
		bartek.send(ChatMessageData.createStartChat(geo().getGeoConnectedUserCard(), 1));
		// The profile was resumed just before, so the request opens its screen on top of it.
		Activity request = awaitScreen(GeoscanReceivedRequestActivity.class).get();
		assertEquals("bartek", ((TextView) request.findViewById(R.id.nickTextView)).getText().toString());
		request.findViewById(R.id.yesButton).performClick();
		AppHarness.runServices(GeoService.class);
		final Activity secondChat = AppHarness.follow().get();
		assertEquals(GeoChatActivity.class, secondChat.getClass());
		// Yes makes the app send an agreement whose chatId bartek then stops.
		JSONObject agreement = bartek.await("agreed_for_start_chat");
		assertTrue(agreement.getBoolean("agreed"));
		bartek.send(ChatMessageData.createStopChat(agreement.getInt("chatId")));
		// bartek's stop finishes anna's chat screen with a user_disconnected toast.
		waitFor(() -> secondChat.isFinishing());
		assertEquals(app.getString(R.string.user_disconnected), ShadowToast.getTextOfLatestToast());
		assertEquals(GeoCommunicationMode.NONE, geo().getGeoCommunicationMode());
	}

	@Test
	public void refusedAndUnansweredRequestsWithNoScreenInFront() throws Exception {
		ActivityController<?> profile = openProfile();
		Peer bartek = new Peer("bartek@example.com", "bartek123");
		profile.get().findViewById(R.id.chatButton).performClick();
		AppHarness.runServices(GeoService.class);
		final Activity waiting = AppHarness.follow().get();
		// bartek answers anna's request with false.
		bartek.send(ChatMessageData.createAgreeForChat(bartek.await("ask_for_start_chat").getInt("chatId"), false));
		waitFor(() -> waiting.isFinishing());
		assertEquals(app.getString(R.string.user_refused), ShadowToast.getTextOfLatestToast());
		assertEquals(GeoCommunicationMode.NONE, geo().getGeoCommunicationMode());

		// No screen is active: a request from bartek is posted as notification 33, which opens the
		// request screen; no answers it.
		profile.pause();
		bartek.send(ChatMessageData.createStartChat(geo().getGeoConnectedUserCard(), 1));
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getNotification(33) != null);
		Notification notification = shadowOf(notifications).getNotification(33);
		// The request screen is started from the intent stored in the notification, as tapping it
		// would.
		ActivityController<?> controller = AppHarness.launch(GeoscanReceivedRequestActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent());
		// Opening the request screen removes the notification.
		assertNull(shadowOf(notifications).getNotification(33));
		// turning the phone keeps the request unanswered
		Activity request = controller.recreate().get();
		AppHarness.runServices(GeoService.class);
		assertEquals(GeoCommunicationMode.RECEIVED_ASK_FOR_CHAT, geo().getGeoCommunicationMode());
		assertEquals("bartek", ((TextView) request.findViewById(R.id.nickTextView)).getText().toString());
		request.findViewById(R.id.noButton).performClick();
		AppHarness.runServices(GeoService.class);
		assertFalse(bartek.await("agreed_for_start_chat").getBoolean("agreed"));
		// No closes the request screen as well as sending the refusal.
		assertTrue(request.isFinishing());
		assertEquals(GeoCommunicationMode.NONE, geo().getGeoCommunicationMode());
	}

	@Test
	public void offersFollowTheGpsPosition() throws Exception {
		AppHarness.logIn("anna@example.com", "anna123");
		Activity offers = AppHarness.launch(OffersActivity.class, new Intent()).get();
		final ListView list = (ListView) offers.findViewById(R.id.newsListView);
		// Offers are listed before GPS is on; the last one is checked against the first list.
		waitFor(() -> list.getCount() > 0);
		assertEquals("Coffee -20%", list.getItemAtPosition(list.getCount() - 1).toString());
		// The toggle on the offers screen queues a GeoService start, carried out by the next line.
		offers.findViewById(R.id.runToggleButton).performClick();
		AppHarness.runServices(GeoService.class);
		// The GPS sends a fix every few seconds; the screen drops one that comes while it is still
		// finishing a request.
		final long[] nextFix = { 0 };
		waitFor(() -> {
			// At most one fix per 3000 ms of wall time, although the poll runs far more often.
			if (System.currentTimeMillis() > nextFix[0]) {
				nextFix[0] = System.currentTimeMillis() + 3000;
				// fixes is read before fix increments it, so the longitude alternates: an even
				// count gives 19.945 and an odd one 19.946, making each fix a new position.
				fix(50.0647, 19.945 + fixes % 2 * 0.001);
			}
			// Ends once the last offer has changed to Pizza for two.
			return "Pizza for two".equals(list.getItemAtPosition(list.getCount() - 1).toString());
		});
		// The server also records the new latitude in its stored position.
		waitFor(() -> AppHarness.SERVER.position(1)[0] == 50.0647);
	}

	private static GeoState geo() {
		return State.getInstance().getGeoState();
	}

	/** Anna logged in, geoscan switched on by "autostart", and bartek's profile opened from the list. */
	private ActivityController<?> openProfile() throws Exception {
		AppHarness.logIn("anna@example.com", "anna123");
		// The autostart extra makes the invisible screen switch geoscan on without a toggle tap,
		// leading to the start screen that searchFromStart follows.
		AppHarness.launch(GeoscanInvisibleActivity.class,
				new Intent(app, GeoscanInvisibleActivity.class).putExtra("autostart", true));
		ListView list = (ListView) searchFromStart().findViewById(R.id.usersListView);
		// The first row, the only nearby user, is clicked without a row view.
		list.performItemClick(null, 0, 0);
		return awaitScreen(GeoscanProfileActivity.class);
	}

	/** From the start screen just opened: turn on, a fix 2.2 km south of bartek, the users list. */
	private Activity searchFromStart() throws Exception {
		// Carries out the GeoService start queued by the tap or by autostart before the start
		// screen is followed.
		AppHarness.runServices(GeoService.class);
		Activity start = AppHarness.follow().get();
		assertEquals(GeoscanStartActivity.class, start.getClass());
		start.findViewById(R.id.turnOn).performClick();
		// The screen this opens is followed but not checked; the users list is awaited after the
		// fix.
		AppHarness.follow();
		fix(52.215, 21.02);
		return awaitScreen(GeoscanUsersActivity.class).get();
	}

	/** A GPS fix, 20 s of device time after the one before. */
	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// ++fixes comes before the product, so the first fix is at 20 s (20,000,000,000 ns) and
		// the second at 40 s; the long literal keeps the product from overflowing int.
		location.setElapsedRealtimeNanos(++fixes * 20000000000L);
		shadowOf(locations).simulateLocation(location);
	}

	private static void slide(Activity activity, int progress) {
		SeekBar bar = (SeekBar) activity.findViewById(R.id.maxDistanceSeekBar);
		bar.setProgress(progress);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called directly,
		// as when a finger lifts from the bar.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private ActivityController<? extends Activity> awaitScreen(final Class<?> type) throws Exception {
		waitFor(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			// Polls until the next activity start recorded by the shadow application names this
			// class; peeking leaves that start queued for follow.
			return next != null && next.getComponent().getClassName().equals(type.getName());
		});
		return AppHarness.follow();
	}

	private static void waitFor(final Callable<Boolean> condition) throws Exception {
		// Up to 30 s; GeoService starts run on every poll, so the service keeps handling the app's
		// requests while the condition is checked.
		AppHarness.waitUntil(30000, () -> {
			AppHarness.runServices(GeoService.class);
			return condition.call();
		});
	}

	/** The other user of a chat, a second account driven through the server with the app's requests. */
	private static final class Peer {
		/**
		 * Built once and sent with every query: the login with the password's MD5 hash, plus a
		 * fixed device description.
		 */
		private final AuthorizationData auth;
		/**
		 * Items fetched but not yet asked for, kept for later await calls by type.
		 */
		private final List<JSONObject> received = new ArrayList<JSONObject>();

		Peer(String login, String password) {
			auth = new AuthorizationData(new LoginData(login, Utils.getMD5(password)),
					new DeviceData("peer", 480, 800, "Android", "00:11:22:33:44:55"));
		}

		void send(ChatMessageData message) throws Exception {
			// The server must answer result OK to each message.
			assertEquals("OK", post(QueryBuilder.buildSendChatMessages(auth, message)).getString("result"));
		}

		/** Polls as the app does until an item of this type has come, and takes it. */
		JSONObject await(String type) throws Exception {
			// Gives up after 30 s of wall time.
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				// Running the app's services and idling each round lets the app side answer while
				// the peer polls.
				AppHarness.runServices(GeoService.class);
				AppHarness.idle();
				for (JSONObject item : received) {
					if (item.getString("type").equals(type)) {
						// The method returns right after the remove, so the iteration does not go
						// on over the changed list.
						received.remove(item);
						return item;
					}
				}
				// Every fetched item is buffered whatever its type, and the next pass searches
				// them.
				JSONArray items = post(QueryBuilder.buildReceiveChatMessages(auth)).getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					received.add(items.getJSONObject(i));
				}
			}
			// fail throws, so the return below is never reached.
			fail("no " + type + " for the peer");
			return null;
		}

		private static JSONObject post(String request) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(AppHarness.SERVER.address()).openConnection();
			connection.setDoOutput(true);
			// The query goes as a form-encoded request parameter in the body; setDoOutput makes
			// the connection send a POST.
			connection.getOutputStream().write(("request=" + URLEncoder.encode(request, "UTF-8")).getBytes("UTF-8"));
			try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
				// The delimiter \A matches only the start of input, so next returns the whole
				// response as one token.
				return new JSONObject(scanner.useDelimiter("\\A").next());
			}
		}
	}
}
