/*
 * Shows a month calendar with the count and list of meetings that fall in the selected month, lets
 * the user step between months, and opens a meeting's detail screen on tap. Meetings come from
 * saved instance state or from the local database in onCreate, after which a server sync starts;
 * an OK response replaces the list, writes it back to the database and redraws. dateChanged is the
 * single redraw path: it pushes the date to the calendar view, sets the month title, filters the
 * meetings and rebuilds the list adapter. The meeting list and selected date are saved across
 * recreation.
 */
package com.valnonia.aide.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.MeetingData;
import com.valnonia.aide.ui.adapter.MeetingAdapter;
import com.valnonia.aide.ui.controls.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarActivity extends BaseActivity implements ServerResponseListener {

	private static final String KEY_MEETINGS = "meetings";
	private static final String KEY_DATE = "date";

	/**
	 * String resource ids indexed by Calendar.MONTH, where 0 is January.
	 */
	private int[] months;

	private ArrayList<MeetingData> meetings;
	private CalendarView calendarView;
	private TextView currentMonthTextView;
	private TextView calendarEventsCountTextView;
	private Date date;
	private ListView listView;
	private List<MeetingData> enabledMeetings;
	private View synchronizationView;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		months = new int[12];
		months[0] = R.string.january;
		months[1] = R.string.february;
		months[2] = R.string.march;
		months[3] = R.string.april;
		months[4] = R.string.may;
		months[5] = R.string.june;
		months[6] = R.string.july;
		months[7] = R.string.august;
		months[8] = R.string.september;
		months[9] = R.string.october;
		months[10] = R.string.november;
		months[11] = R.string.december;

		// Restoring skips the database read; the server sync below still runs on every creation.
		if (savedInstanceState != null) {
			meetings = (ArrayList<MeetingData>) savedInstanceState.getSerializable(KEY_MEETINGS);
			date = new Date(savedInstanceState.getLong(KEY_DATE));
		} else {
			DbAdapter adapter = new DbAdapter(this);
			SQLiteDatabase db = adapter.getReadableDatabase();
			// Loads the current user's meetings; the database is closed right after the read.
			meetings = adapter.getMeetings(getState().getMyUsername(), db);
			db.close();
			date = new Date(System.currentTimeMillis());
		}

		setContentLayout(R.layout.activity_calendar);
		calendarView = (CalendarView) findViewById(R.id.calendarView);
		currentMonthTextView = (TextView) findViewById(R.id.currentMonthTextView);
		calendarEventsCountTextView = (TextView) findViewById(R.id.calendarEventsCountTextView);
		synchronizationView = findViewById(R.id.synchronizationLinearLayout);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The item comes from the list's adapter at the tapped position and is passed
				// serialized to the detail screen under its key.
				final MeetingData meetingData = (MeetingData) ((MeetingAdapter) parent.getAdapter()).getItem(position);
				final Intent intent = new Intent(CalendarActivity.this, CalendarEventActivity.class);
				final Bundle bundle = new Bundle();
				bundle.putSerializable(CalendarEventActivity.KEY_MEETING_DATA, meetingData);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Must run after all views are looked up, since it writes to each of them.
		dateChanged();

		findViewById(R.id.nextMonthButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Calendar.add rolls the year over, so stepping forward from December gives
				// January of the next year, and a 31st becomes the last day of a shorter month.
				date = addMonth(date, 1);
				dateChanged();
			}
		});

		findViewById(R.id.previousMonthButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				date = addMonth(date, -1);
				dateChanged();
			}
		});

		// The sync indicator stays visible until serverResponse hides it, which happens for every
		// response type.
		synchronizationView.setVisibility(View.VISIBLE);
		Sender.synchronizeMeetings(getState().getAuthorizationData(), this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_MEETINGS, meetings);
		// The date is stored as epoch milliseconds and rebuilt with new Date(long) in onCreate.
		outState.putLong(KEY_DATE, date.getTime());
	}

	private void dateChanged() {
		calendarView.setTimeInMillis(date.getTime());

		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.MONTH is zero-based, so it indexes months directly.
		final String month = getString(months[calendar.get(Calendar.MONTH)]);
		final int year = calendar.get(Calendar.YEAR);
		currentMonthTextView.setText(String.format("%s %d", month, year));

		enabledMeetings = filterMeetings();
		calendarEventsCountTextView.setText(String.valueOf(enabledMeetings.size()));

		// A new adapter is built on each redraw from the filtered list.
		listView.setAdapter(new MeetingAdapter(this, enabledMeetings));
	}

	// meetings in the month and year of the selected date
	private List<MeetingData> filterMeetings() {
		final ArrayList<MeetingData> meetings = new ArrayList<MeetingData>();
		final Calendar calendar = Calendar.getInstance();
		// Despite its name, this calendar holds the selected date, not the current time.
		final Calendar now = Calendar.getInstance();
		now.setTime(date);
		for (MeetingData data : this.meetings) {
			calendar.setTimeInMillis(data.getTime());
			// Both year and month must match, so the same month in another year is left out.
			if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
					calendar.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
				meetings.add(data);
			}
		}
		return meetings;
	}

	private static Date addMonth(Date date, int month) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, month);
		return calendar.getTime();
	}

	@Override
	protected Module getModule() {
		return BaseActivity.Module.CALENDAR;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public void serverResponse(final ServerResponseData responseData) {
		// Posted to the UI thread because the handler touches views and may be called from another
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				synchronizationView.setVisibility(View.GONE);
				if (responseData.getType() == ServerResponseData.ResponseType.OK) {
					// Only an OK response replaces the list; any other type keeps the cached
					// meetings and just hides the indicator.
					meetings = ((ArrayList<MeetingData>) responseData.getParam());
					DbAdapter adapter = new DbAdapter(CalendarActivity.this);
					SQLiteDatabase db = adapter.getWritableDatabase();
					// The synced list is saved for the next launch before the screen is redrawn.
					adapter.setMeetings(getState().getMyUsername(), meetings, db);
					db.close();
					dateChanged();
				}
			}
		});
	}
}
