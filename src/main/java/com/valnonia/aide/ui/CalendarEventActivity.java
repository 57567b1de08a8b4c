/*
 * Shows one calendar entry received as serialized MeetingData, with the layout chosen by its type:
 * meetings get time, place, address, town and a participation spinner with a send button, while
 * occasions and notes get only a title and info text. Pressing send shows a cancellable progress
 * dialog and sends one participation update only when the chosen status differs from the stored
 * one. The response handler then stores the new status in the MeetingData and the local database
 * and reports success or a communication error. The static label strings are loaded from resources
 * in onCreate and read by ParticipationTypeData.toString to label the spinner entries.
 */
package com.valnonia.aide.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.MeetingParticipationState;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.MeetingData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarEventActivity extends BaseActivity implements View.OnClickListener, ServerResponseListener {

	public static final String KEY_MEETING_DATA = "meetingData";

	/**
	 * Static labels filled on every onCreate; toString reads them, so they are set before the
	 * spinner adapter is created.
	 */
	private static String OCCASION = null;
	private static String MEETING = null;
	private static String NOTE = null;
	private static String PARTICIPATION_YES = null;
	private static String PARTICIPATION_NO = null;
	private static String PARTICIPATION_UNKNOWN = null;

	private MeetingData meetingData;
	private Spinner spinner;
	/**
	 * Kept so cancelling the progress dialog can cancel the request in flight.
	 */
	private AsyncTask<Void, Void, Void> task;
	/**
	 * The status awaiting server confirmation; it is applied to meetingData only on an OK
	 * response.
	 */
	private MeetingData.ParticipationType newStatus;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_calendar_event);

		OCCASION = getString(R.string.occasion);
		MEETING = getString(R.string.meeting);
		NOTE = getString(R.string.note);
		PARTICIPATION_YES = getString(R.string.participation_yes);
		PARTICIPATION_NO = getString(R.string.participation_no);
		PARTICIPATION_UNKNOWN = getString(R.string.participation_unknown);

		// A first launch reads the intent extras and a recreation reads the saved state, both
		// under the same key.
		meetingData = (MeetingData) ((savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState).getSerializable(KEY_MEETING_DATA);

		// Any type other than MEET or OCCASION is shown as a note.
		if (meetingData.getType() == MeetingData.Type.MEET) {
			initMeet();
		} else if (meetingData.getType() == MeetingData.Type.OCCASION) {
			initOccasion();
		} else {
			initNote();
		}

		((TextView) findViewById(R.id.infoTextView)).setText(meetingData.getInfo());
	}

	private void initMeet() {
		final MeetingData meetingData = this.meetingData;
		findViewById(R.id.meetingTableLayout).setVisibility(View.VISIBLE);

		findViewById(R.id.sendLinearLayout).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.timeTextView)).setText(toTime(meetingData.getTime()));
		((TextView) findViewById(R.id.placeTextView)).setText(meetingData.getPlace());
		((TextView) findViewById(R.id.addressTextView)).setText(meetingData.getAddress());
		((TextView) findViewById(R.id.townTextView)).setText(meetingData.getCity());

		findViewById(R.id.sendButton).setOnClickListener(this);

		// One entry per enum value in declaration order, so each entry's list position equals its
		// type's ordinal.
		final List<ParticipationTypeData> adapterData = new ArrayList<ParticipationTypeData>();
		for (MeetingData.ParticipationType type : MeetingData.ParticipationType.values()) {
			adapterData.add(new ParticipationTypeData(type));
		}

		final ArrayAdapter<ParticipationTypeData> adapter = new ArrayAdapter<ParticipationTypeData>(
				this,
				android.R.layout.simple_spinner_item,
				adapterData);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner spinner = (Spinner) findViewById(R.id.statusSpinner);
		spinner.setAdapter(adapter);
		// Uses that order: the ordinal picks the wrapper for the current status and getPosition
		// finds that same object, e.g. ordinal 1 selects position 1.
		spinner.setSelection(adapter.getPosition(adapterData.get(meetingData.getMyStatus().ordinal())));
		this.spinner = spinner;

		setEventTitle(MEETING);
	}

	private String toDate(final long time) {
		// Date in the default locale's default style.
		return SimpleDateFormat.getDateInstance().format(new Date(time));
	}

	private CharSequence toTime(long time) {
		return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(time));
	}

	private void initOccasion() {
		setEventTitle(OCCASION);
	}

	private void initNote() {
		setEventTitle(NOTE);
	}

	private void setEventTitle(final String title) {
		final TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(String.format("%s %s", title, toDate(meetingData.getTime())));
		// ORs in the underline flag so the existing paint flags are kept.
		titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the possibly updated status so it survives recreation.
		outState.putSerializable(KEY_MEETING_DATA, meetingData);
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
	public void onClick(final View view) {
		// Progress is shown before the status is compared; the unchanged branch hides it again
		// right away.
		Utils.showProgress(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (task != null) {
					task.cancel(true);
					task = null;
				}
			}
		});
		final List<MeetingParticipationState> data = new ArrayList<MeetingParticipationState>();
		ParticipationTypeData participationTypeData = (ParticipationTypeData) spinner.getSelectedItem();
		// Recorded before sending so serverResponse can apply it once confirmed.
		newStatus = participationTypeData.type;

		// For example, a stored YES with YES selected sends nothing and shows success at once.
		if (meetingData.getMyStatus() != participationTypeData.type) {
			// A single state carrying the meeting id, the chosen type and the current time.
			data.add(new MeetingParticipationState(meetingData.getMeetingId().intValue(), participationTypeData.type, System.currentTimeMillis()));
			task = Sender.updateMeetingStates(data, getState().getAuthorizationData(), this);
		} else {
			Utils.hideProgress();
			Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void serverResponse(final ServerResponseData responseData) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A non-OK response leaves meetingData and the database unchanged, while the
				// progress is hidden in either case.
				if (responseData.getType() == ServerResponseData.ResponseType.OK) {
					meetingData.setMyStatus(newStatus);
					DbAdapter adapter = new DbAdapter(CalendarEventActivity.this);
					SQLiteDatabase db = adapter.getWritableDatabase();
					// Writes the confirmed status to the local database.
					adapter.updateMeetingStatus(db, meetingData);
					db.close();
				}
				Utils.hideProgress();
				Toast.makeText(
						CalendarEventActivity.this,
						responseData.getType() == ServerResponseData.ResponseType.OK ? R.string.success : R.string.communication_error,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class ParticipationTypeData {
		private final MeetingData.ParticipationType type;

		public ParticipationTypeData(MeetingData.ParticipationType type) {
			this.type = type;
		}

		@Override
		public String toString() {
			// Stays empty if the type matches none of the three cases.
			String s = "";
			switch (type) {
				case NO : {
					s = PARTICIPATION_NO;
					break;
				}
				case YES : {
					s = PARTICIPATION_YES;
					break;
				}
				case NOSTATE : {
					s = PARTICIPATION_UNKNOWN;
					break;
				}
			}
			return s;
		}
	}
}
