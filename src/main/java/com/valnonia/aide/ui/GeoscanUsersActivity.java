/*
 * Lists the nearby users held in the geo state, keeping those whose straight-line distance from
 * the current location is under the maximum distance in State. A seek bar sets that maximum.
 * Tapping a user shows a progress dialog and requests that user's questionnaire answers. The reply
 * is compared with one's own questionnaire, serialized as ComparedProfileData and passed to
 * GeoscanProfileActivity. The map toggle switches to the map screen when Google Play services are
 * available.
 */
package com.valnonia.aide.ui;

import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valnonia.aide.ProfilesComparison;
import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.QuestionnaireAnswersData;
import com.valnonia.aide.types.UserCardAndGeolocalization;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.types.questionnaire.ComparisonResult;
import com.valnonia.aide.ui.adapter.GeoscannedUsersAdapter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Aktywność listy wyszukanych w pobliżu użytkowników.
 *
 */
public class GeoscanUsersActivity extends GeoscanActivity implements
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener, ServerResponseListener,
		CompoundButton.OnCheckedChangeListener {

	private SeekBar seekBar;
	private TextView maxDistanceTextView;
	private ListView listView;

	/**
	 * The pending questionnaire request, kept so cancelling the progress dialog can cancel it.
	 */
	private AsyncTask<Void, Void, Void> task;
	/**
	 * The tapped user, carried from onItemClick to serverResponse, where it is put into the
	 * compared profile.
	 */
	private UserCardData userCardData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.geoscan_users);

		listView = (ListView) findViewById(R.id.usersListView);

		updateListView();

		ToggleButton runToggleButton = (ToggleButton) this.findViewById(R.id.runToggleButton);
		runToggleButton.setChecked(true);

		seekBar = (SeekBar) findViewById(R.id.maxDistanceSeekBar);
		// Pozycja suwaka jest o jeden mniejsza niż odległość w km
		seekBar.setProgress(getState().getMaximumDistance() - 1);

		maxDistanceTextView = (TextView) findViewById(R.id.maxDistanceTextView);
		maxDistanceTextView.setText(String.valueOf(seekBar.getProgress() + 1));
		seekBar.setOnSeekBarChangeListener(this);

		listView.setOnItemClickListener(this);

		ToggleButton mapToggleButton = (ToggleButton) findViewById(R.id.mapToggleButton);
		mapToggleButton.setOnCheckedChangeListener(this);
	}

	private void updateListView() {
		ArrayList<UserCardData> users = new ArrayList<UserCardData>();

		int maximumDistance = getState().getMaximumDistance();
		// The list is rebuilt from scratch on each call, with a new adapter, from the users
		// currently in the geo state.
		for (UserCardAndGeolocalization user : getState().getGeoState().getGeoUsers().values()) {
			Location myLocation = getState().getLocation();
			float[] results = new float[1];
			// distanceBetween writes the distance in metres into results[0].
			Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), user.getGeolocalizationData().getLatitude(), user.getGeolocalizationData().getLongitude(), results);
			// The comparison is strict. With a 5 km maximum, a user 4999 m away (4.999) is listed
			// and one 5000 m away is not.
			if(results[0] / 1000.0f < maximumDistance) {
				users.add(user.getUserCardData());
			}
		}

		GeoscannedUsersAdapter adapter = new GeoscannedUsersAdapter(this, users);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);

		super.onResume();

		if (!getState().getGeoState().isGeoCommunicationRun()) {
			runToggleButton.setChecked(false);
		}
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// State is updated on every slider move, but the list is filtered again only when the
		// finger is lifted, in onStopTrackingTouch.
		getState().setMaximumDistance(progress + 1);
		maxDistanceTextView.setText(String.valueOf(progress + 1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		updateListView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		userCardData = (UserCardData) parent.getAdapter().getItem(index);
		// Cancelling the dialog cancels the running request and clears task.
		Utils.showProgress(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(task != null) {
					task.cancel(true);
					task = null;
				}
			}
		});
		// The answers come back through serverResponse, which reads userCardData as set just
		// above.
		task = Sender.getUserQuestionnaireAnswers(userCardData.getId(), getState().getAuthorizationData(), this);
	}

	@Override
	public void serverResponse(final ServerResponseData response) {
		// Only hiding the dialog and the error toast are posted to the UI thread; the comparison
		// and navigation below run on the thread that delivered the response.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.hideProgress();
				if(response.getType() != ServerResponseData.ResponseType.OK) {
					Toast.makeText(GeoscanUsersActivity.this, R.string.communication_error, Toast.LENGTH_LONG).show();
				}
			}
		});

		if(response.getType() == ServerResponseData.ResponseType.OK) {
			QuestionnaireAnswersData questionnaireData = (QuestionnaireAnswersData) response.getParam();
			// Compares against the questionnaire template using one's own completed questionnaire
			// and the other user's.
			ComparisonResult comparisonResult = ProfilesComparison.compareFull(getState().getLicenseData().getQuestionnaireTemplateData(),
					getState().getLicenseData().getCompletedQuestionnaire(), questionnaireData.getCompletedQuestionnaire());
			ComparedProfileData compared = new ComparedProfileData(userCardData, comparisonResult, questionnaireData.getCompletedQuestionnaire());

			Bundle args = new Bundle();
			try {
				args.putByteArray(GeoscanProfileActivity.KEY_GEO_COMPARED_PROFILE_DATA, compared.serialize());
				// goTo keeps this list on the stack, so going back from the profile returns here.
				goTo(GeoscanProfileActivity.class, args);
			} catch (IOException e) {
				// A serialization failure shows the same communication error as a failed request.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(GeoscanUsersActivity.this, R.string.communication_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Unchecking the toggle does nothing; only checking it leads anywhere.
		if(isChecked) {
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
			if(result != ConnectionResult.SUCCESS) {
				Toast.makeText(this, R.string.maps_not_available, Toast.LENGTH_LONG).show();
			} else {
				// The list screen is finished when the map screen opens; if Play services are
				// unavailable, a toast is shown and the screen stays.
				goToAndFinish(GeoscanUsersMapActivity.class);
			}

		}
	}
}
