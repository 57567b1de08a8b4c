/*
 * Holds the pairing screen until two conditions both hold: a minimum wait of
 * Config.PAIRING_MIN_TIME has passed, and the other user has agreed to the profile exchange.
 * onCreate starts the timer and sends the exchange request to CommunicationService. The agreement
 * arrives later through serviceResponse. Each side sets its flag and calls next, so whichever
 * finishes last opens ProfileActivity for userId. If the connection fails before agreement, or the
 * other user refuses, or the connection is lost, a toast is shown and the user returns to
 * ScanUsersActivity.
 */
package com.valnonia.aide.ui;

import android.os.Bundle;
import android.os.Handler;

import com.valnonia.aide.Config;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.types.ServiceResponseData;

public class ScanPairingActivity extends ScanActivity {

	private int userId;
	private boolean minTimePassed;
	private boolean agreementReceived;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data;
		// Saved state takes priority over the intent so userId survives recreation. With neither
		// source there is no user to pair with, and the screen closes.
		if (savedInstanceState != null) {
			data = savedInstanceState;
		} else {
			data = getIntent().getExtras();
		}

		if (data == null) {
			finish();
			return;
		}

		userId = data.getInt(ProfileActivity.KEY_USER_ID);

		setContent(R.layout.scan_pairing);

		minTimePassed = false;
		agreementReceived = false;
		// The delayed run only sets the time flag. The profile still waits for the agreement flag,
		// so a quick agreement is held back until the minimum time has passed.
		new Handler().postDelayed(new Runnable() {
			public void run() { minTimePassed = true; next(); }
		}, Config.PAIRING_MIN_TIME);

		sendActionToCommunicationService(CommunicationService.ACTION_ASK_FOR_PROFILE_EXCHANGE, null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Any mode other than asking for chat or profile means the exchange is no longer pending,
		// so the matching scan screen (Bluetooth or not) opens instead.
		if (getState().getCommunicationMode() != State.CommunicationMode.ASKING_FOR_CHAT &&
		    getState().getCommunicationMode() != State.CommunicationMode.ASKING_FOR_PROFILE) {
			Utils.openScanActivity(this, getState().getCommunicationType() == State.CommunicationType.BT);
			finish();
			return;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ProfileActivity.KEY_USER_ID, userId);
	}

	private synchronized void next() {
		// Synchronized, and the first call finishes this screen, so the profile opens once.
		if (minTimePassed && agreementReceived && !isFinishing()) {
			Bundle extras = new Bundle();
			extras.putInt(ProfileActivity.KEY_USER_ID, userId);
			extras.putBoolean(KEY_BLUETOOTH, isBtModule);
			goToAndFinish(ProfileActivity.class, extras);
		}
	}

	private void back() {
		goToAndFinish(ScanUsersActivity.class);
	}

	@Override
	public void serviceResponse(ServiceResponseData data) {
		switch(data.getAction()) {
		case CONNECTION_USER_FAILED:
			// A failure after agreement is ignored here, because next already handles that case.
			if (!agreementReceived) {
				Utils.showToastOnUIThread(R.string.user_busy, this);
				back();
			}
			break;

		case RECEIVED_AGREEMENT_FOR_PROFILE_EXCHANGE:
			// The parameter is cast straight to Boolean: true marks agreement, false is a refusal.
			boolean value = (Boolean) data.getParam();
			if (value) {
				agreementReceived = true;
				next();
			} else {
				Utils.showToastOnUIThread(R.string.user_refused, this);
				back();
			}
			break;
			
		case CONNECTION_LOST:
			Utils.showToastOnUIThread(R.string.user_refused, this);
			back();
			break;

		}

		// Every action, handled here or not, is also passed to the base class.
		super.serviceResponse(data);
	}

	@Override
	public boolean isShowingScanAdverts()   { return true; }
}
