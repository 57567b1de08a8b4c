/*
 * Runs the Bluetooth features against a peer phone simulated by PeerPhone over the BluetoothRadio
 * shadows. Each test starts from a reset harness, a cleared radio and a new peer. scanForUsers
 * drives login, discoverability and discovery up to the user list; exchangeProfiles, next, until
 * and pass carry control from screen to screen. until runs the started services at every poll, so
 * CommunicationService handles the app's intents while a test waits. One test calls the profile
 * comparison directly on the stub server's data.
 */
package com.valnonia.aide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valnonia.aide.db.DB;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.stubs.BluetoothRadio;
import com.valnonia.aide.stubs.PeerPhone;
import com.valnonia.aide.types.questionnaire.ComparisonResult;
import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;
import com.valnonia.aide.types.questionnaire.QuestionnaireTemplateData;
import com.valnonia.aide.ui.*;
import com.valnonia.aide.ui.types.ChatMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** Bluetooth: anna's phone (the app) and bartek's phone nearby (PeerPhone over BluetoothRadio). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothRadio.Adapter.class, BluetoothRadio.Device.class})
public class BluetoothTest {

	// Where the picture received from the peer is expected to be written; tearDown removes it and
	// its two parent folders, which File.delete only does when they are empty.
	private static final File RECEIVED = new File("sdcard/meetport/bartek.png");

	// Through the @Config shadows, this default adapter is BluetoothRadio's simulated one.
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private PeerPhone bartek;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		BluetoothRadio.clear();
		// A new peer per test, so its heard messages, pictures and agree flag start empty.
		bartek = new PeerPhone("bartek", "bartek123");
	}

	@After
	public void tearDown() {
		BluetoothRadio.clear();
		RECEIVED.delete();
		RECEIVED.getParentFile().delete();
		RECEIVED.getParentFile().getParentFile().delete();
	}

	@Test
	public void scanFindsNearbyUsersAndStoppingRestoresTheAdapter() throws Exception {
		// The name before scanning, to check that stopping the scan restores it.
		String ownName = adapter.getName();
		Activity users = scanForUsers(true).get();
		// The age of the user CommunicationService holds under key 2, expected in the list next to
		// the name and sex.
		String age = String.valueOf(CommunicationService.getUser(2).getUserCardData().getAge());
		assertTrue(AppHarness.visibleTexts(users).containsAll(Arrays.asList("bartek", users.getString(R.string.male), age)));
		DbAdapter db = new DbAdapter(users);
		Cursor history = db.getHistory(db.getReadableDatabase(), "anna", "");
		// The first history row must name the scanned peer and have the SCANNED_USER type.
		assertTrue(history.moveToFirst() && history.getString(3).equals("bartek"));
		assertEquals(DB.HistoryType.SCANNED_USER.ordinal(), history.getInt(1));

		// The toggle ends the scan, and the adapter is expected to end up disabled.
		users.findViewById(R.id.runToggleButton).performClick();
		until(() -> !adapter.isEnabled());
		assertEquals(ownName, adapter.getName());
	}

	@Test
	public void profilesAreComparedWhenTheOtherSideAgrees() throws Exception {
		// The peer refuses first: the pairing screen toasts the refusal, then the app returns to
		// the user list.
		bartek.agrees = false;
		tap(scanForUsers(false).get(), R.id.usersListView, "bartek");
		String refused = next(ScanPairingActivity.class).get().getString(R.string.user_refused);
		until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

		bartek.agrees = true;
		Activity profile = exchangeProfiles(next(ScanUsersActivity.class).get());
		// Index 1 is the request of the second, accepted tap; index 0 came from the refused one.
		assertEquals("anna", bartek.heard("getProfile").get(1).getJSONObject("data").getJSONObject("userCard")
				.get("userName"));
		List<String> texts = AppHarness.visibleTexts(profile);
		// The texts are the failure message, so a miss shows what the screen held.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("bartek", "General", "Interests", "100%")));
	}

	@Test
	public void chatCarriesTextAndPicturesBothWays() throws Exception {
		exchangeProfiles(scanForUsers(false).get()).findViewById(R.id.chatButton).performClick();
		next(ChatWaitingActivity.class);
		Activity chat = next(ChatActivity.class).get();
		EditText input = (EditText) chat.findViewById(R.id.sendEditText);
		input.setText("Hi Bartek");
		chat.findViewById(R.id.sendButton).performClick();
		// 300 copies of an 8-character phrase with 299 spaces make 2699 characters.
		String story = String.join(" ", Collections.nCopies(300, "and then")); // longer than one read
		bartek.say("Hi Anna", story);
		// Waits for both incoming lines and exactly one outgoing message.
		until(() -> chatTexts(chat).containsAll(Arrays.asList("Hi Anna", story)) && bartek.heard("sendChatMessage").size() == 1);
		assertEquals("Hi Bartek", bartek.heard("sendChatMessage").get(0).get("data"));

		// a picture whose name has a space, picked in the gallery from the input's context menu
		input.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// a gallery answer without a row sends nothing, and its cursor is closed
		boolean[] closed = { false };
		// A cursor with no row: reading a value throws, and close records that the cursor was
		// released.
		shadowOf(chat.getContentResolver()).setCursor(new BaseCursor() {
			public boolean moveToFirst() { return false; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { throw new CursorIndexOutOfBoundsException(-1, 0); }
			public void close() { closed[0] = true; }
		});
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/6")));
		assertTrue(closed[0]);
		File photo = new File(chat.getCacheDir(), "my photo.png");
		// 70000 bytes from a fixed seed, so the sent and received copies can be compared byte for
		// byte.
		byte[] bytes = new byte[70000];
		new Random(5).nextBytes(bytes);
		Files.write(photo.toPath(), bytes);
		shadowOf(chat.getContentResolver()).setCursor(new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return photo.getPath(); }
			public void close() { }
		});
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/7")));
		// The space is dropped: both the chat line and the peer's copy are named without it.
		until(() -> chatTexts(chat).contains("myphoto.png") && bartek.pictures.containsKey("myphoto.png"));
		assertArrayEquals(bytes, bartek.pictures.get("myphoto.png"));

		// A real PNG from the stub resources, so the image screen can decode it; its width is 64.
		byte[] png = Files.readAllBytes(new File("stubs/test/resources/com/valnonia/aide/stubs/img/avatar_bartek.png").toPath());
		bartek.sendPicture("bartek.png", png);
		until(() -> chatTexts(chat).contains("bartek.png"));
		// The received bytes must land unchanged in RECEIVED.
		assertArrayEquals(png, Files.readAllBytes(RECEIVED.toPath()));
		tap(chat, R.id.chatListView, "bartek.png");
		ImageView image = (ImageView) next(ImageActivity.class).get().findViewById(R.id.imageView);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// When the peer ends the chat, the screen toasts and finishes.
		bartek.stopChat();
		String disconnected = chat.getString(R.string.user_disconnected);
		until(() -> disconnected.equals(ShadowToast.getTextOfLatestToast()) && chat.isFinishing());
	}

	@Test
	public void requestsFromTheOtherPhoneAreAnsweredOnTheRequestScreen() throws Exception {
		ActivityController<? extends Activity> users = scanForUsers(false);
		// The user list is paused, so the incoming request shows as notification 2 instead of a
		// screen.
		users.pause();
		BluetoothRadio.call(bartek);
		bartek.askForProfile();
		NotificationManager notifications = (NotificationManager) users.get().getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(notifications).getNotification(2) != null);
		// Launches the notification's saved intent, as tapping the notification would.
		Intent open = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
		Activity request = AppHarness.launch(ScanReceivedRequestActivity.class, open).get();
		assertTrue(AppHarness.visibleTexts(request).contains(request.getString(R.string.user_asks_for_exchange)));
		// Answering no sends agreeExchange with false.
		request.findViewById(R.id.noButton).performClick();
		until(() -> bartek.heard("agreeExchange").size() == 1);
		assertFalse(bartek.heard("agreeExchange").get(0).getBoolean("data"));
		// Runs the loopers of the service's handler threads, so its answer is done before the mode
		// is checked.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ServiceStartArguments") && thread.isAlive()) {
				shadowOf(((HandlerThread) thread).getLooper()).idle(); // the service has answered
			}
		}
		assertEquals(State.CommunicationMode.LISTENING, State.getInstance().getCommunicationMode());

		users.resume();
		// After resuming and 100 ms of looper time, the list shows the rounded compatibility of
		// the user under key 2.
		pass(Duration.ofMillis(100));
		String compatibility = Math.round(CommunicationService.getUser(2).getComparisonResult().getGeneral()) + "%";
		assertTrue(AppHarness.visibleTexts(users.get()).contains(compatibility));
		// With the list in front, a chat request opens the request screen directly.
		BluetoothRadio.call(bartek);
		bartek.askForChat();
		request = next(ScanReceivedRequestActivity.class).get();
		assertTrue(AppHarness.visibleTexts(request).contains(request.getString(R.string.user_asks_for_chat)));
		request.findViewById(R.id.yesButton).performClick();
		ActivityController<? extends Activity> chat = next(ChatActivity.class);
		assertTrue(bartek.heard("agreeChat").get(0).getBoolean("data"));
		// Finishing and destroying the chat screen must send stopChat to the peer.
		chat.get().finish();
		chat.pause().stop().destroy();
		until(() -> bartek.heard("stopChat").size() == 1);
	}

	/** anna wants a man, celina is a woman: a required preference failing first zeroes the section. */
	@Test
	public void aRequiredPreferenceFailedFirstZeroesItsSection() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(
				new File("stubs/test/resources/com/valnonia/aide/stubs/server-data.json").toPath()), "UTF-8"));
		JSONArray users = data.getJSONArray("users");
		// Compares users 0 and 2 of the stub server's data against its questionnaire template,
		// without any screen.
		ComparisonResult result = ProfilesComparison.compareFull(
				QuestionnaireTemplateData.createFromJSON(data.getString("questionnaire")),
				CompletedQuestionnaireData.createFromJSON(users.getString(0)),
				CompletedQuestionnaireData.createFromJSON(users.getString(2)));
		assertEquals(0.0, result.getSections().get(134), 0);
	}

	/**
	 * Logs anna in and turns Bluetooth scanning on, which finds nobody, then bartek, come in range;
	 * discoverableLost: discoverability runs out on the choose screen and is granted again there.
	 */
	private ActivityController<? extends Activity> scanForUsers(boolean discoverableLost) throws Exception {
		Activity invisible = AppHarness.logIn("anna", "anna123").get();
		assertEquals(ScanInvisibleActivity.class, invisible.getClass());
		invisible.findViewById(R.id.runToggleButton).performClick();
		// Waits until the app has set the adapter name the test expects.
		until(() -> adapter.getName().startsWith("anna&803174400&F&1&"));
		// 7 s of looper time pass before the app asks for discoverability.
		pass(Duration.ofSeconds(7));
		Intent discoverable = shadowOf(invisible).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		// For a discoverability request, Android reports the granted duration as the result code,
		// here 300.
		shadowOf(invisible).receiveResult(discoverable, 300, null);
		Activity choose = next(ScanChooseTypeActivity.class).get();
		if (discoverableLost) {
			// discoverability ran out on this screen: turning the scan on asks for it again
			shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
			choose.findViewById(R.id.turnOn).performClick();
			Intent again = shadowOf(choose).getNextStartedActivityForResult().intent;
			shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			shadowOf(choose).receiveResult(again, 300, null);
		} else {
			choose.findViewById(R.id.turnOn).performClick();
		}
		// Nobody is in range yet, so the first discovery ends on the empty screen.
		discover();
		Activity empty = next(ScanEmptyActivity.class).get();
		// The peer comes in range at this address before the retry.
		BluetoothRadio.inRange(bartek, "00:11:22:AA:BB:CC");
		empty.findViewById(R.id.turnOnBtButton).performClick();
		discover();
		return next(ScanUsersActivity.class);
	}

	private void discover() throws Exception {
		next(ScanSearchingActivity.class);
		until(() -> adapter.isDiscovering());
		// 12 s of looper time let the discovery period run out, so the app moves on.
		pass(Duration.ofSeconds(12));
	}

	/** Taps bartek in the list; he agrees, and after the pairing screen his profile shows. */
	private Activity exchangeProfiles(Activity users) throws Exception {
		// Counting the requests before the tap lets the wait see the new one, even after an
		// earlier refused round.
		int asked = bartek.heard("getProfile").size();
		tap(users, R.id.usersListView, "bartek");
		next(ScanPairingActivity.class);
		until(() -> bartek.heard("getProfile").size() > asked);
		// 5 s on the pairing screen before the profile screen opens.
		pass(Duration.ofSeconds(5));
		return next(ProfileActivity.class).get();
	}

	private static void tap(Activity activity, int listId, String text) {
		// Clicks the first row whose views contain the text.
		shadowOf((ListView) activity.findViewById(listId)).clickFirstItemContainingText(text);
	}

	private static List<String> chatTexts(Activity chat) {
		Adapter rows = ((ListView) chat.findViewById(R.id.chatListView)).getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			// The chat rows' messages; picture rows hold the file name.
			texts.add(((ChatMessage) rows.getItem(i)).getMessage());
		}
		return texts;
	}

	private static void pass(Duration time) {
		// idleFor moves the main looper's clock on and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** Waits for the app to start the screen, and launches it. */
	private static ActivityController<? extends Activity> next(Class<? extends Activity> type) throws Exception {
		// Intents without a component are skipped; only the exact class ends the wait.
		until(() -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return intent != null && intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(type.getName());
		});
		return AppHarness.follow();
	}

	/** Waits for the condition while the services handle what is sent to them. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// Polls for up to 10 s of real time, handing each newly started service intent to its
		// service first.
		AppHarness.waitUntil(10000, () -> {
			AppHarness.runServices();
			return condition.call();
		});
	}
}
