/*
 * Shows the screen that starts a scan for the Bluetooth or Wi-Fi module, chosen by isBtModule.
 * onCreate reads the autostart flag and stops a running service of the other kind. The turn-on
 * button, or an autostart in onResume, starts the matching communication service with ACTION_SCAN,
 * records the mode and type in the shared State, and moves on to ScanSearchingActivity. Bluetooth
 * first needs the device to be discoverable. That answer comes back through
 * btDiscoverableResponse, which starts the scan or leaves via back() to ScanInvisibleActivity.
 */
package com.valnonia.aide.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.bluetooth.BluetoothCommunicationService;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.services.wifi.WifiCommunicationService;

public class ScanChooseTypeActivity extends ScanActivity implements View.OnClickListener, DialogInterface.OnCancelListener {
	
	/**
	 * Extra key read in onCreate; when true, onResume starts the scan without a button press.
	 */
	public static final String KEY_AUTOSTART = "autostart";
	
	/**
	 * Set in onCreate and cleared in onPause, so the automatic start happens on the first resume
	 * only.
	 */
	private boolean autostart;
	
	/**
	 * True between onResume and onPause; run-button changes reach the base class only while it is
	 * set.
	 */
	private boolean activityVisible;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// A fresh launch has no saved state, so the intent extras supply the autostart flag;
		// super.onCreate receives the same bundle.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		
		autostart = savedInstanceState.getBoolean(KEY_AUTOSTART, false);
		
		super.onCreate(savedInstanceState);
		
		setContent(R.layout.scan_visible_choose_type);
		
		Button resignButton = (Button)findViewById(R.id.resignButton);
		resignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		Button turnOnButton = (Button)findViewById(R.id.turnOn);
		turnOnButton.setOnClickListener(this);
		
		ToggleButton runToggleButton = (ToggleButton)findViewById(R.id.runToggleButton);
		runToggleButton.setChecked(true);
		
		// if communication is already run and on wrong module, stop it
		if (getState().getCommunicationMode() != State.CommunicationMode.NONE &&
				(getState().getCommunicationType() == State.CommunicationType.WIFI) == isBtModule) {
			
			// Example: mode LISTENING, type WIFI and isBtModule true give (true == true), so the
			// Wi-Fi service is stopped before a Bluetooth scan.
			stopCommunicationService();
		}
		
	}
	
	/**
	 * Stops the service and returns to the invisible screen for the same module, passed under
	 * KEY_BLUETOOTH.
	 */
	private void back () {
		stopCommunicationService();
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_BLUETOOTH, isBtModule);
		goToAndFinish(ScanInvisibleActivity.class, bundle);
	}
	
	/**
	 * Unlike back(), this leaves the service running and goes to the searching screen for the same
	 * module.
	 */
	private void next () {
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_BLUETOOTH, isBtModule);
		goToAndFinish(ScanSearchingActivity.class, bundle);
	}
	
	/**
	 * The Wi-Fi scan needs an existing connection; otherwise a toast is posted to the UI thread
	 * and back() stops the service and leaves.
	 */
	void tryStartWifiScan () {
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
    	if (wifi == NetworkInfo.State.CONNECTED) {
    		startWifiScan();
    	} else {
    		Utils.showToastOnUIThread(R.string.wifi_not_connected, this);
    		back();
    	}
	}
	
	/**
	 * The service is started before State is set to LISTENING and WIFI; the onCreate check depends
	 * on this mode and type to find a service of the wrong kind.
	 */
	private void startWifiScan () {
		Intent intent = new Intent(this, WifiCommunicationService.class);
		intent.setAction(CommunicationService.ACTION_SCAN);
		startService(intent);
		getState().setCommunicationMode(State.CommunicationMode.LISTENING);
		getState().setCommunicationType(State.CommunicationType.WIFI);
		next();
	}
	
	private void tryStartBluetoothScan () {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		// A null default adapter means the device has no Bluetooth; only a toast is shown and the
		// screen stays.
		if (btAdapter == null) {
			
            Toast.makeText(this, R.string.bluetooth_disabled, Toast.LENGTH_LONG).show();
            
        } else {
        	
        	Utils.sleep(500);
        	
        	// If the device is not yet discoverable, the request's result arrives later in
        	// btDiscoverableResponse, which starts the scan on success.
        	if (btAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        		
        		setBtDiscoverable();
        		
        	} else {
        		startBluetoothScan();
        	}
        }
	}
	
	private void startBluetoothScan () {
		Intent intent = new Intent(this, BluetoothCommunicationService.class);
    	intent.setAction(CommunicationService.ACTION_SCAN);
    	startService(intent);
    	// The SCANNING and BT pair is what btDiscoverableResponse checks to tell a running
    	// Bluetooth scan from the setup step.
    	getState().setCommunicationMode(State.CommunicationMode.SCANNING);
    	getState().setCommunicationType(State.CommunicationType.BT);
    	next();
	}
	
	/**
	 * A refusal during a running BT scan only stops the service; any other refusal leaves via
	 * back(), and any other grant starts the scan.
	 */
	@Override
	protected void btDiscoverableResponse (boolean success) {
		if (getState().getCommunicationMode() == State.CommunicationMode.SCANNING &&
				getState().getCommunicationType() == State.CommunicationType.BT) {

			if (!success) {
				stopCommunicationService();
			}
		} else if (!success) {
			back();
		} else {
			startBluetoothScan();
		}
	}
	
	@Override
	protected void onResume() {
		if (autostart) {
			// A null view is fine because onClick ignores its argument and picks the path from
			// isBtModule.
			onClick(null);
		}
		// Zero animation ids switch screens without a transition, as in onPause.
		overridePendingTransition(0, 0);
		super.onResume();
		activityVisible = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
		overridePendingTransition(0, 0);
		autostart = false;
	}
	
	@Override
	protected void onRunButtonChanged (boolean checked) {
		if (activityVisible)
		super.onRunButtonChanged(checked);
	}
	
	@Override
	protected Module getModule() {
		return isBtModule ? Module.SCAN_BT : Module.SCAN_WIFI;
	}
	
	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}
	
	/**
	 * Shared by the turn-on button and the autostart in onResume.
	 */
	public void onClick(View v) {
		if (isBtModule) {
			tryStartBluetoothScan();
		} else {
			tryStartWifiScan();
		}
	}
	
	@Override
	public void serviceResponse (ServiceResponseData info) {
		switch (info.getAction()) {
		// SERVICE_STARTED only hides the progress dialog, posted to the UI thread; every other
		// action is handled by the base class.
		case SERVICE_STARTED:
			runOnUiThread (new Runnable() {
				@Override
				public void run() {
					Utils.hideProgress();
				}
			});
			break;
		default: super.serviceResponse(info); break;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling any dialog that uses this activity as its cancel listener leaves the way the
		// resign button does.
		back();
	}
	
}
