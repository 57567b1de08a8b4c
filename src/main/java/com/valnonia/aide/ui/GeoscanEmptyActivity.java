/*
 * Shows the choices left after a nearby search finds nobody: switch to Bluetooth or WiFi scanning,
 * re-enter the geoscan, or stop. Both scan buttons go through turnOnCommunicationService, which
 * always stops the geo service first. It then either opens the scan screen directly or starts
 * ScanInvisibleActivity with autostart and finishes this screen. onResume and onPause pass 0, 0 to
 * overridePendingTransition so moving between geoscan screens has no animation.
 */
package com.valnonia.aide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;

/**
 * Aktywność zapytania o uruchomienie wyszukiwania użytkowników w pobliżu.
 *
 */
public class GeoscanEmptyActivity extends GeoscanActivity implements
		View.OnClickListener {

	private Button turnOnBtButton;
	private Button turnOnWifiButton;
	private Button turnOnGpsButton;
	private Button resignButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.scan_empty_list);

		turnOnBtButton = (Button) findViewById(R.id.turnOnBtButton);
		turnOnWifiButton = (Button) findViewById(R.id.turnOnWifiButton);
		turnOnGpsButton = (Button) findViewById(R.id.turnOnGpsButton);
		resignButton = (Button) findViewById(R.id.resignButton);

		turnOnBtButton.setOnClickListener(this);
		turnOnWifiButton.setOnClickListener(this);
		turnOnGpsButton.setOnClickListener(this);
		resignButton.setOnClickListener(this);

		ToggleButton runToggleButton = (ToggleButton) this.findViewById(R.id.runToggleButton);
		// The run toggle starts checked; onResume unchecks it whenever the geo state reports that
		// geo communication is not running.
		runToggleButton.setChecked(true);
	}

	@Override
	protected void onResume() {
		if (!getState().getGeoState().isGeoCommunicationRun()) {
			runToggleButton.setChecked(false);
		}

		overridePendingTransition(0, 0);
		super.onResume();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v == turnOnBtButton) {
			turnOnCommunicationService(true);
		} else if(v == turnOnWifiButton) {
			turnOnCommunicationService(false);
		} else if(v == turnOnGpsButton) {
			Utils.openGeoscanActivity(this);
		} else if(v == resignButton) {
			this.stopGeoService();
		}
	}

	private void turnOnCommunicationService(boolean turnOnBluetooth) {
		// The geo service is stopped in both branches below, before any scan screen is opened.
		stopGeoService();
		// The scan screen opens directly only when a communication mode is active and its type
		// matches the button. With mode not NONE and type BT, the Bluetooth button opens the scan.
		// With type WIFI, the same button takes the else branch.
		if(getState().getCommunicationMode() != State.CommunicationMode.NONE &&
				((turnOnBluetooth && getState().getCommunicationType() == State.CommunicationType.BT) ||
						(!turnOnBluetooth && getState().getCommunicationType() == State.CommunicationType.WIFI))) {
			Utils.openScanActivity(this, turnOnBluetooth);
		} else {
			Intent scanInvisibleActivity = new Intent(this, ScanInvisibleActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean(ScanActivity.KEY_BLUETOOTH, turnOnBluetooth);
			extras.putBoolean(ScanInvisibleActivity.KEY_AUTOSTART, true);
			// With FLAG_ACTIVITY_CLEAR_TOP, if ScanInvisibleActivity is already in the task, the
			// activities above it are closed instead of a second copy being stacked.
			scanInvisibleActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			scanInvisibleActivity.putExtras(extras);
			startActivity(scanInvisibleActivity);
			// This screen is finished only in this branch; the direct openScanActivity path leaves
			// it on the stack.
			finish();
		}
	}
}
