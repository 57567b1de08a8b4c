/*
 * Shows the users found by a scan, keeping only those that reach a minimum compatibility
 * percentage chosen on a seek bar whose starting value comes from the saved preferences. The list
 * adapter is rebuilt from CommunicationService.getScannedUsers with the current threshold on
 * creation, on resume, when the user releases the seek bar, and when the service reports a found
 * user or a visibility change. Tapping a user stores that user as the connected one, switches the
 * shared state to ASKING_FOR_PROFILE and opens the pairing screen, passing the user id and the
 * Bluetooth flag. A SEARCHING_STARTED response opens the searching screen instead.
 */
package com.valnonia.aide.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnonia.aide.Preferences;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.ui.adapter.ScannedUsersAdapter;

/**
 * Okno wyświetlające znalezionych użytkowników
 */
public class ScanUsersActivity extends ScanActivity{

	private ListView listView;
	private SeekBar seekBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContent(R.layout.scan_users);
		/* pobranie elementów widoku */
		listView = (ListView) findViewById(R.id.usersListView);
		seekBar = (SeekBar) findViewById(R.id.minCompatibilitySeekBar);
		
		/* ustalenie wartości na skali */
		Preferences preferences = new Preferences(this);
		// The seek bar must hold the saved value before the adapter below is built, because the
		// first list is filtered by seekBar.getProgress().
		seekBar.setProgress(preferences.getMinimumCompatibility());
		
		/* ustalenie adaptera */
		listView.setAdapter(new ScannedUsersAdapter(this, CommunicationService.getScannedUsers(seekBar.getProgress())));

		/* obsługa skali */
		final TextView minCompatibilityTextView = (TextView) findViewById(R.id.minCompatibilityTextView);
		minCompatibilityTextView.setText(seekBar.getProgress() + "%");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The list is rebuilt only when the touch ends; while dragging, only the
				// percentage label follows the thumb.
				refreshList();
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				minCompatibilityTextView.setText(progress + "%");
			}
		});


		/* wybranie użytkownika */
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ComparedProfileData data = (ComparedProfileData) parent.getItemAtPosition(position);

				CommunicationService.setConnectedUser(data.getUserCardData());
				// The shared state records that a profile is being requested from this user before
				// the pairing screen opens.
				getState().setCommunicationMode(State.CommunicationMode.ASKING_FOR_PROFILE);
				Bundle bundle = new Bundle();
				bundle.putInt(ProfileActivity.KEY_USER_ID, data.getUserCardData().getId());
				bundle.putBoolean(KEY_BLUETOOTH, isBtModule);
				goTo(ScanPairingActivity.class, bundle);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Coming back after a profile was shown resets the mode to LISTENING; any other mode is
		// left as it is.
		if (getState().getCommunicationMode() == State.CommunicationMode.SHOWING_PROFILE){
			getState().setCommunicationMode(State.CommunicationMode.LISTENING);
		}
		overridePendingTransition(0, 0);
		refreshList();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}
	
	@Override
	public void serviceResponse(ServiceResponseData responseData) {
		switch (responseData.getAction()) {
		case VISIBILITY_CHANGED:
		case FOUND_USER:
			// The adapter swap is posted to the UI thread, since list views may only be changed
			// there and this callback's thread is not assumed.
			runOnUiThread(new Runnable() {

				public void run() {
					refreshList();
				}
			});

			break;
		case SEARCHING_STARTED:

			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_BLUETOOTH, isBtModule);
			goTo(ScanSearchingActivity.class, bundle);
			break;
		default:
			super.serviceResponse(responseData);
			break;
		}
	}

	private void refreshList() {
		listView.setAdapter(new ScannedUsersAdapter(this, CommunicationService.getScannedUsers(seekBar.getProgress())));
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

}
