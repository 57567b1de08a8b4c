/*
 * Shows the result of a scan that found no users, or only a few, and lets the user pick the next
 * step. The layout depends on CommunicationService.foundNoUsers; the semi-empty one also shows the
 * user count. The button for the current medium scans again, the button for the other medium
 * switches module, the geolocation button moves to geoscanning, and resign stops the service.
 * Service responses then move to the searching screen or the user list.
 */
package com.valnonia.aide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.bluetooth.BluetoothCommunicationService;
import com.valnonia.aide.services.types.ActivityAction;
import com.valnonia.aide.services.types.ServiceResponseData;

public class ScanEmptyActivity extends ScanActivity implements View.OnClickListener {

	private Button turnOnBtButton;
	private Button turnOnWifiButton;
	private Button turnOnGpsButton;
	private Button resignButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both layouts must contain all four button ids, because the findViewById results below
		// are used without a null check.
		if (CommunicationService.foundNoUsers()) {
			setContent(R.layout.scan_empty_list);
		} else {
			setContent(R.layout.scan_semiempty_list);

			final TextView usersCountTextView = (TextView)findViewById(R.id.usersCountTextView);
			// The count shown is the size of the list that getScannedUsers returns for argument 0.
			final int usersCount = CommunicationService.getScannedUsers(0).size();
			usersCountTextView.setText(String.valueOf(usersCount));
		}
		
		turnOnBtButton = (Button)findViewById(R.id.turnOnBtButton);
		turnOnWifiButton = (Button)findViewById(R.id.turnOnWifiButton);
		turnOnGpsButton = (Button)findViewById(R.id.turnOnGpsButton);
		resignButton = (Button)findViewById(R.id.resignButton);

		turnOnBtButton.setOnClickListener(this);
		turnOnWifiButton.setOnClickListener(this);
		turnOnGpsButton.setOnClickListener(this);
		resignButton.setOnClickListener(this);
	}
	
	@Override
	protected void onPause() {
		// Zero animation ids leave this screen without a transition.
		overridePendingTransition(0, 0);
		super.onPause();
	}
	
	@Override
	public void serviceResponse (ServiceResponseData info) {
		
		// SEARCHING_STARTED opens the searching screen and FOUND_USER the user list, both for the
		// same module; other actions go to the base class.
		if (info.getAction() == ActivityAction.SEARCHING_STARTED) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_BLUETOOTH, isBtModule);
			goToAndFinish(ScanSearchingActivity.class, bundle);
		} else if (info.getAction() == ActivityAction.FOUND_USER) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_BLUETOOTH, isBtModule);
			goToAndFinish(ScanUsersActivity.class, bundle);
		} else {		
			super.serviceResponse(info);
		}
	}
	
	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	public void onClick(View v) {
		// The two medium buttons mirror each other; for example, on the Wi-Fi module the Bluetooth
		// button calls changeService and the Wi-Fi button calls rescan.
		if (v == turnOnBtButton) {
			if (isBtModule) {
				rescan();
			} else {
				changeService();
			}
		} else if (v == turnOnWifiButton) {
			if (!isBtModule) {
				rescan();
			} else {
				changeService();
			}
		} else if (v == turnOnGpsButton) {
			// The scan service is stopped before either geolocation path.
			stopCommunicationService();
			if (getState().getGeoState().isGeoCommunicationRun()) {
				Utils.openGeoscanActivity(this);
			} else {
				// run geolocation
				Intent intent = new Intent(this, GeoscanInvisibleActivity.class);
				Bundle bundle = new Bundle();
				// The geoscan screen starts on its own because of this flag, without a second tap.
				bundle.putBoolean("autostart", true);
				// CLEAR_TOP finishes any activities above an existing instance of the target in
				// the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtras(bundle);
				startActivity(intent); 
			}
		} else if (v == resignButton) {
			// Resign only stops the service; this screen stays open.
			stopCommunicationService();
		}
	}
	
	/**
	 * Reopens the invisible screen for the other medium with autostart set, so that screen turns
	 * its toggle on at resume; finish then removes this screen.
	 */
	private void changeService () {
		// change service
		stopCommunicationService();
		
		Intent intent = new Intent(this, ScanInvisibleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_BLUETOOTH, !isBtModule);
		bundle.putBoolean(ScanInvisibleActivity.KEY_AUTOSTART, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(bundle);
		startActivity(intent);
		
		this.finish();
	}

	private void rescan () {
		// A Bluetooth rescan sends ACTION_SCAN and stays here, waiting for SEARCHING_STARTED or
		// FOUND_USER; a Wi-Fi rescan goes straight to the searching screen without sending an
		// intent.
		if (isBtModule) {
			Intent intent = new Intent(this, BluetoothCommunicationService.class);
			intent.setAction(CommunicationService.ACTION_SCAN);
			startService(intent);
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_BLUETOOTH, isBtModule);
			goToAndFinish(ScanSearchingActivity.class, bundle);
		}
	}
	
}
