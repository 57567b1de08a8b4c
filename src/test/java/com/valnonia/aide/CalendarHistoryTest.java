/*
 * Drives the calendar and history screens end to end under Robolectric, through AppHarness, which
 * logs a user in, hands back the screen each tap starts, waits on conditions and exposes the test
 * SERVER. The calendar test walks two months and matches the drawn grid and every list row against
 * the seeded entries. It then changes a meeting's participation and checks both the server and the
 * local database. The history tests seed rows with Utils.addToHistory, then check listing, search,
 * synchronisation (also while the screen is paused) and avatar loading after a failed download.
 * setUp resets the harness before each test, so every test logs in by itself.
 */
package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnonia.aide.db.DB;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.types.MeetingData;
import com.valnonia.aide.ui.CalendarActivity;
import com.valnonia.aide.ui.CalendarEventActivity;
import com.valnonia.aide.ui.HistoryActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CalendarHistoryTest {

	/**
	 * Month name strings indexed by Calendar.MONTH, which counts from 0, so MONTHS[0] is January's
	 * string and MONTHS[11] December's.
	 */
	private static final int[] MONTHS = { R.string.january, R.string.february, R.string.march, R.string.april,
			R.string.may, R.string.june, R.string.july, R.string.august, R.string.september, R.string.october,
			R.string.november, R.string.december };

	@Before
	public void setUp() throws Exception {
		// Runs before each test so none sees the login, server state or screens left by another.
		AppHarness.reset();
	}

	@Test
	public void calendarShowsTheMonthsEntriesAndSendsTheParticipation() throws Exception {
		AppHarness.logIn("bartek@example.com", "bartek123").get().findViewById(R.id.menuCalendarTextView).performClick();
		final Activity calendar = AppHarness.follow().get();
		assertEquals(CalendarActivity.class, calendar.getClass());
		// The list and grid are read only after the synchronisation bar hides, so they hold what
		// the server sent; the wait gives up after 5000 ms.
		AppHarness.waitUntil(5000, () -> !calendar.findViewById(R.id.synchronizationLinearLayout).isShown());

		// bartek's seeded entries: meeting 101 in 2 days, occasion 102 in 5, meeting 104 in 7 (this
		// month or the next); a row shows the time, the type and the place or else the info
		Map<Integer, String> rows = new HashMap<Integer, String>();
		String meeting = calendar.getString(R.string.meeting);
		rows.put(101, meeting + "/Cafe Nowa");
		rows.put(102, calendar.getString(R.string.occasion) + "/Valentine's party for everyone");
		rows.put(104, meeting + "/Hiking trip");
		Map<Integer, Integer> monthOf = new HashMap<Integer, Integer>();
		// Two passes, the current month and the next, because the seeded entries fall up to 7 days
		// ahead; each pass ends with a next tap, so the screen is two months on when the loop
		// exits.
		for (int month = 0; month < 2; month++) {
			Calendar shown = Calendar.getInstance();
			shown.add(Calendar.MONTH, month);
			// The heading is the month name, a space and the year, e.g. month index 2 gives the
			// march string followed by the year.
			assertEquals(calendar.getString(MONTHS[shown.get(Calendar.MONTH)]) + " "
					+ shown.get(Calendar.YEAR), text(calendar, R.id.currentMonthTextView));
			// Only the first pass, the current month, may circle today.
			assertGrid(calendar.findViewById(R.id.calendarView), shown, month == 0);
			ListView list = calendar.findViewById(R.id.list);
			assertEquals(String.valueOf(list.getCount()), text(calendar, R.id.calendarEventsCountTextView));
			for (int i = 0; i < list.getCount(); i++) {
				MeetingData item = (MeetingData) list.getAdapter().getItem(i);
				View row = list.getAdapter().getView(i, null, list);
				assertEquals(item.getTimeFormatted(), text(row, R.id.dateTextView));
				// remove hands back the expected text and drops it, so an entry listed twice, or
				// one never seeded, is compared with null and fails.
				assertEquals(rows.remove(item.getId()), text(row, R.id.titleTextView) + "/" + text(row, R.id.descriptionTextView));
				// Records which pass showed each id, used below to step back to the right month.
				monthOf.put(item.getId(), month);
			}
			calendar.findViewById(R.id.nextMonthButton).performClick();
		}
		// Every seeded entry must have appeared in one of the two months.
		assertTrue("not shown: " + rows, rows.isEmpty());
		// The screen sits two months on, and each previous tap goes back one: two taps when
		// meeting 101 fell in the current month, one when it fell in the next.
		for (int month = 2; month > monthOf.get(101); month--) {
			calendar.findViewById(R.id.previousMonthButton).performClick();
		}

		// a meeting: its details and bartek's "yes", changed to "no"
		Activity event = open(calendar, 101);
		assertTrue(AppHarness.visibleTexts(event).containsAll(Arrays.asList(
				"Cafe Nowa", "ul. Marszalkowska 10", "Warszawa", "Speed dating evening")));
		Spinner spinner = event.findViewById(R.id.statusSpinner);
		// The seeded answer for this meeting is yes.
		assertEquals(event.getString(R.string.participation_yes), spinner.getSelectedItem().toString());
		// Position 1 is the no answer, as the server and database checks below confirm.
		spinner.setSelection(1);
		event.findViewById(R.id.sendButton).performClick();
		// The success toast marks the end of the send; polling lasts at most 5000 ms.
		AppHarness.waitUntil(5000, () -> calendar.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("NO", AppHarness.SERVER.meetingStatus(2, 55));
		// The device database is read directly to confirm the new status was stored locally too,
		// under the login bartek.
		DbAdapter adapter = new DbAdapter(calendar);
		SQLiteDatabase db = adapter.getReadableDatabase();
		for (MeetingData stored : adapter.getMeetings("bartek", db)) {
			if (stored.getId() == 101) {
				assertEquals(MeetingData.ParticipationType.NO, stored.getMyStatus());
			} else if (stored.getId() == 102) { // stored after meeting 104, it keeps no one's list
				assertTrue(stored.getAttending().isEmpty());
			}
		}
		db.close();

		// an occasion: its title and info only
		if (monthOf.get(102) > monthOf.get(101)) {
			calendar.findViewById(R.id.nextMonthButton).performClick();
		}
		event = open(calendar, 102);
		assertTrue(text(event, R.id.titleTextView).startsWith(event.getString(R.string.occasion) + " "));
		assertEquals("Valentine's party for everyone", text(event, R.id.infoTextView));
		// An occasion hides the place table and the participation controls.
		assertFalse(event.findViewById(R.id.meetingTableLayout).isShown());
		assertFalse(event.findViewById(R.id.sendLinearLayout).isShown());
	}

	/** Day numbers 1 to the month's last under seven weekday names; today on a circle when shown. */
	private static void assertGrid(View calendarView, Calendar month, boolean today) {
		// A 700 by 700 bitmap gives the view a real size to lay out and draw into, and the shadow
		// canvas records every text and circle drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888));
		calendarView.layout(0, 0, 700, 700);
		calendarView.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// Seven weekday names are drawn before the numbers, so a 30-day month gives 37 text draws
		// and day d is text event 6 + d, with day 1 at index 7.
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		assertEquals(7 + days, drawn.getTextHistoryCount());
		for (int day = 1; day <= days; day++) {
			assertEquals(String.valueOf(day), drawn.getDrawnTextEvent(6 + day).text);
		}
		// Months other than the current one draw no circle.
		assertEquals(today ? 1 : 0, drawn.getCirclePaintHistoryCount());
		if (today) {
			// Today's number, e.g. day 15 is text event 21.
			ShadowCanvas.TextHistoryEvent number = drawn.getDrawnTextEvent(6 + month.get(Calendar.DAY_OF_MONTH));
			ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(0);
			// The circle sits on that number: x within half a pixel, and y within one radius,
			// since drawText places text by its baseline.
			assertEquals(number.x, circle.centerX, 0.5);
			assertTrue(Math.abs(number.y - circle.centerY) < circle.radius);
		}
	}

	/** Taps the row of the entry with this id and returns the event screen it opens. */
	private static Activity open(Activity calendar, int id) throws Exception {
		ListView list = calendar.findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (((MeetingData) list.getAdapter().getItem(i)).getId() == id) {
				// performItemClick runs the list's item listener as a tap would, with a freshly
				// built row view.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				Activity event = AppHarness.follow().get();
				assertEquals(CalendarEventActivity.class, event.getClass());
				return event;
			}
		}
		// Reached only when no row in the shown month has this id.
		throw new AssertionError("no row " + id);
	}

	@Test
	public void historyListsSearchesAndSynchronisesTheUsersRows() throws Exception {
		Activity home = AppHarness.logIn("anna@example.com", "anna123").get();
		// Avatar URLs point at the img/ folder beside the server's json.php endpoint.
		String img = AppHarness.SERVER.address().replace("json.php", "img/");
		Utils.addToHistory(home, 2, true, "anna", DB.HistoryType.SCANNED_USER, "bartek", null, img + "avatar_bartek.png");
		Utils.addToHistory(home, 2, true, "anna", DB.HistoryType.PROFILES_EXCHANGE, "bartek", null, null);
		Utils.addToHistory(home, 3, false, "anna", DB.HistoryType.CHAT, "celina", null, null);
		// A row under another login, which anna's list must not show and her synchronisation must
		// leave in place.
		Utils.addToHistory(home, 1, true, "celina", DB.HistoryType.REMEMBER, "anna", null, null);
		home.findViewById(R.id.menuHistoryTextView).performClick();
		final Activity history = AppHarness.follow().get();
		assertEquals(HistoryActivity.class, history.getClass());

		// anna's rows, newest first; the avatar arrives from the server
		String now = history.getString(R.string.lessThanMinuteAgo) + ": ";
		String chat = now + "celina/" + history.getString(R.string.history_chat_msg);
		// Newest first: the chat, added last, heads the list, and the scan, added first, ends it.
		assertEquals(Arrays.asList(chat, now + "bartek/" + history.getString(R.string.history_exchange_msg),
				now + "bartek/" + history.getString(R.string.history_scan_msg)), rows(history));
		ListView list = history.findViewById(R.id.historyListView);
		// Row 2 is the scan, the only row with an avatar URL; it is rebuilt on each poll until its
		// image view holds a bitmap.
		AppHarness.waitUntil(5000, () -> shown(list.getAdapter().getView(2, null, list)) != null);

		// search by nick, then by a type word
		EditText search = history.findViewById(R.id.searchEditText);
		// Upper-case BART still finds both bartek rows.
		search.setText("BART");
		// The search runs when the keyboard's search action is sent.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(2, list.getCount());
		// chat matches no nick, so it picks the row by its type message.
		search.setText("chat");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Arrays.asList(chat), rows(history));

		// the server keeps the whole journal and anna's local history is cleared, celina's kept
		history.findViewById(R.id.synchronizeButton).performClick();
		AppHarness.waitUntil(5000, () -> history.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
		// The journal is ordered like the list, newest first: chat, profile exchange, scan.
		JSONArray journal = new JSONArray(AppHarness.SERVER.journal(1));
		assertEquals(3, journal.length());
		// The chat row was added with 3 and false, which come back as userId and myRequest.
		assertEquals(3, journal.getJSONObject(0).getInt("userId"));
		assertEquals("CHAT", journal.getJSONObject(0).getString("contactType"));
		assertFalse(journal.getJSONObject(0).getBoolean("myRequest"));
		assertEquals("PROFILE", journal.getJSONObject(1).getString("contactType"));
		assertEquals("SCANNED", journal.getJSONObject(2).getString("contactType"));
		// The list's count drops to zero once the synchronisation has finished.
		assertEquals(0, list.getCount());
		// celina's row survives, so only the logged-in user's rows are cleared.
		assertEquals(1, historyCount(history, "celina"));
	}

	@Test
	public void leavingTheHistoryDuringTheSynchronisationStillClearsIt() throws Exception {
		Activity home = AppHarness.logIn("anna@example.com", "anna123").get();
		Utils.addToHistory(home, 2, true, "anna", DB.HistoryType.REMEMBER, "bartek", null, null);
		home.findViewById(R.id.menuHistoryTextView).performClick();
		@SuppressWarnings("unchecked")
		ActivityController<HistoryActivity> controller = (ActivityController<HistoryActivity>) AppHarness.follow();
		controller.get().findViewById(R.id.synchronizeButton).performClick();
		// Pausing right after the tap lets the synchronisation finish while the screen is not in
		// front.
		controller.pause();
		// Any toast ends the wait; the next line requires it to be the success one.
		AppHarness.waitUntil(5000, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(controller.get().getString(R.string.success), ShadowToast.getTextOfLatestToast());
		// The REMEMBER row reaches the server with contactType FIND_LATER.
		assertEquals("FIND_LATER", new JSONArray(AppHarness.SERVER.journal(1)).getJSONObject(0).getString("contactType"));
		controller.resume();
		// Once resumed, the screen shows the emptied history, matching the database below.
		assertEquals(0, ((ListView) controller.get().findViewById(R.id.historyListView)).getCount());
		assertEquals(0, historyCount(controller.get(), "anna"));
	}

	@Test
	public void historyThumbnailsAfterAFailedDownloadAndOnRecycledRows() throws Exception {
		Activity home = AppHarness.logIn("anna@example.com", "anna123").get();
		String img = AppHarness.SERVER.address().replace("json.php", "img/");
		Utils.addToHistory(home, 2, true, "anna", DB.HistoryType.SCANNED_USER, "bartek", null, img + "avatar_bartek.png");
		Utils.addToHistory(home, 3, true, "anna", DB.HistoryType.SCANNED_USER, "celina", null, img + "avatar_gone.png");
		// bartek's avatar fails while the server can't be reached, and loads on a later bind
		AppHarness.SERVER.setReachable(false);
		home.findViewById(R.id.menuHistoryTextView).performClick();
		Activity history = AppHarness.follow().get();
		// The order is read from the list rather than assumed.
		int bartekRow = rows(history).get(0).contains("bartek") ? 0 : 1;
		// A marker queued on AsyncTask's serial executor runs only after every task queued there
		// before it has finished, so a download queued there has already failed when the latch
		// opens; the wait is capped at 20 s.
		CountDownLatch failed = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(failed::countDown);
		assertTrue(failed.await(20, TimeUnit.SECONDS));
		// The server comes back only after that, so the avatar must load on a later bind.
		AppHarness.SERVER.setReachable(true);
		ListView list = history.findViewById(R.id.historyListView);
		// A fresh row for bartek, then passed back as convertView on each poll until his avatar
		// shows.
		View row = list.getAdapter().getView(bartekRow, null, list);
		AppHarness.waitUntil(5000, () -> shown(list.getAdapter().getView(bartekRow, row, list)) != null);
		// his row reused for celina's, whose avatar isn't there, shows no avatar of his
		Bitmap bartek = shown(row);
		// Rebinding the same view for the other row must not leave bartek's bitmap in it; null
		// passes as well.
		assertNotSame(bartek, shown(list.getAdapter().getView(1 - bartekRow, row, list)));
	}

	/** The bitmap a history row shows, or null. */
	private static Bitmap shown(View row) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	/**
	 * Each row as title and description joined by a slash, built through the adapter so rows off
	 * screen count too.
	 */
	private static List<String> rows(Activity history) {
		ListView list = history.findViewById(R.id.historyListView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.titleTextView) + "/" + text(row, R.id.descriptionTextView));
		}
		return rows;
	}

	private static int historyCount(Activity activity, String login) {
		DbAdapter adapter = new DbAdapter(activity);
		SQLiteDatabase db = adapter.getReadableDatabase();
		// Counts the cursor rows getHistory returns for this login, then closes the database.
		int count = adapter.getHistory(db, login, "").getCount();
		db.close();
		return count;
	}

	private static String text(Activity activity, int id) {
		// Looks the view up from the window's root, so any view on the screen can be read.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
