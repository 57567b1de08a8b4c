/*
 * Waits on a searching screen until a minimum time has passed and the server has answered a
 * neighbour query, then opens the user list or, for an empty result, the empty screen. onResume
 * sends the query at once when a location is known. Otherwise the query goes out on the first
 * LOCATION_UPDATED service response. A second timer stops the geo service with a toast if there is
 * still no location after Config.LOCALIZATION_TIMEOUT. onPause cancels both timers and the request
 * task, and onResume creates new ones, so the waits restart on every resume.
 */
package com.valnonia.aide.ui;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valnonia.aide.Config;
import com.valnonia.aide.R;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.services.types.ActivityAction;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.UserCardAndGeolocalization;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Aktywność wyszukiwania użytkowników w pobliżu.
 *
 */
public class GeoscanSearchingActivity extends GeoscanActivity implements
		ServerResponseListener {

	/**
	 * next() leaves this screen only when both the 3 s minimum display time has passed and an OK
	 * server reply has arrived. Each flag is set and checked under the activity's lock, so the timer
	 * and the reply neither both navigate nor both miss the other's flag.
	 */
	private boolean timeoutPassed;
	/**
	 * Set only from an OK reply, under the activity's lock.
	 */
	private boolean responseReceived;
	/**
	 * Whether getNeighbors has been started for the current resume; serviceResponse checks it so
	 * the query is sent once.
	 */
	private boolean sentQuery;

	private Timer timer;
	private Timer timeoutTimer;
	private AsyncTask<Void, Void, Void> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContent(R.layout.scan_searching);

		ToggleButton runToggleButton = (ToggleButton) this.findViewById(R.id.runToggleButton);
		runToggleButton.setChecked(true);

		// These flags are reset only here, not in onResume. A reply that arrived before a pause
		// therefore still counts after the next resume.
		timeoutPassed = false;
		responseReceived = false;
	}

	@Override
	protected void onResume() {
		if (!getState().getGeoState().isGeoCommunicationRun()) {
			runToggleButton.setChecked(false);
		}

		overridePendingTransition(0, 0);

		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Locks the activity object, the same monitor serverResponse takes with
				// synchronized (this).
				synchronized (GeoscanSearchingActivity.this) {
					timeoutPassed = true;
					next();
				}
			}
		}, Config.GEO_SEARCHING_USERS_MIN_TIME);

		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The location is checked once, when the timeout fires. A reply that is already in
				// does not prevent the stop when the location is null.
				Location location = getState().getLocation();
				if (location == null) {
					// The timer runs on its own thread, so the toast and the service stop are
					// posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GeoscanSearchingActivity.this, R.string.cant_localize, Toast.LENGTH_LONG).show();
							stopGeoService();
						}
					});
				}
			}

		}, Config.LOCALIZATION_TIMEOUT);

		Location location = getState().getLocation();
		if(location != null) {
			task = Sender.getNeighbors(location, getState().getAuthorizationData(), this);
			sentQuery = true;
		} else {
			sentQuery = false;
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		timer.cancel();
		timeoutTimer.cancel();
		if(task != null) {
			task.cancel(true);
		}

		overridePendingTransition(0, 0);
		super.onPause();
	}

	/**
	 * Called with the activity lock held, from the timer or from the reply. If the reply arrives
	 * before the minimum time, the reply's call does nothing and the timer's later call navigates.
	 */
	private void next() {
		if(timeoutPassed && responseReceived) {
			// An empty user map selects the empty screen; any entry selects the list.
			goToAndFinish(getState().getGeoState().getGeoUsers().isEmpty() ?
					GeoscanEmptyActivity.class : GeoscanUsersActivity.class);
		}
	}

	@Override
	public void serverResponse(ServerResponseData response) {
		if(response.getType() == ServerResponseData.ResponseType.OK) {
			synchronized (this) {
				responseReceived = true;

				@SuppressWarnings("unchecked")
				Map<String, UserCardAndGeolocalization> users = (Map<String, UserCardAndGeolocalization>) response.getParam();
				getState().getGeoState().setGeoUsers(users);
				next();
			}
		} else {
			// Any non-OK reply shows a communication error and stops the geo service on the UI
			// thread; the flags are left untouched.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GeoscanSearchingActivity.this, R.string.communication_error, Toast.LENGTH_LONG).show();
					stopGeoService();
				}
			});
		}
	}

	@Override
	public void serviceResponse(ServiceResponseData response) {
		// Only the first LOCATION_UPDATED after a resume without a query sends one; sentQuery then
		// blocks repeats.
		if(!sentQuery && response.getAction() == ActivityAction.LOCATION_UPDATED) {
			advertsViewer.interact();

			task = Sender.getNeighbors(getState().getLocation(), getState().getAuthorizationData(), this);
			sentQuery = true;
		}

		super.serviceResponse(response);
	}

	@Override
	public boolean isShowingScanAdverts() {
		return true;
	}



}
