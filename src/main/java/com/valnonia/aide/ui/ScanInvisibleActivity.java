/*
 * Starts the Bluetooth or Wi-Fi communication service when its run toggle is switched on, showing
 * a progress dialog meanwhile. Bluetooth sends ACTION_START at once. For Wi-Fi, Wi-Fi is switched
 * on and the service starts only after a connection. A Timer gives up after
 * Config.WAIT_FOR_WIFI_CONNECT_TIMEOUT, and setConnectionState retries while that timer is
 * pending. Hand-off to ScanChooseTypeActivity needs two conditions, service started and (for
 * Bluetooth) device discoverable, and whichever arrives second calls next().
 */
package com.valnonia.aide.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valnonia.aide.Config;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.bluetooth.BluetoothCommunicationService;
import com.valnonia.aide.services.types.ActivityAction;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.services.wifi.WifiCommunicationService;

import java.util.Timer;
import java.util.TimerTask;

public class ScanInvisibleActivity extends ScanActivity {

	/**
	 * ScanEmptyActivity.changeService sets this to true so the toggle turns on at the first
	 * resume.
	 */
	public static final String KEY_AUTOSTART = "autostart";
	
	private ToggleButton runToggleButton;
	/**
	 * Non-null only while waiting for a Wi-Fi connection; setConnectionState and the progress
	 * cancel listener use that to know a wait is pending.
	 */
	private Timer wifiTimer;
	private boolean autostart;
	/**
	 * Last result of btDiscoverableResponse on the Bluetooth module.
	 */
	private boolean discoverable;
	/**
	 * Set by SERVICE_STARTED; together with discoverable it decides when next() runs.
	 */
	private boolean started;
	
	/**
	 * Set last in onCreate, so toggle changes made earlier, such as the setChecked(false) above,
	 * do not start the service.
	 */
	private boolean inited;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Without extras there is no autostart.
		autostart = bundle == null ? false : bundle.getBoolean(KEY_AUTOSTART, false);
		
		discoverable = false;
		started = false;
		
		setContent(R.layout.scan_invisible);
		
		runToggleButton = (ToggleButton)findViewById(R.id.runToggleButton);
		runToggleButton.setChecked(false);
		
		inited = true;
	}
	
	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);
		super.onResume();
		if (autostart) {
			// The flag is cleared at once, so later resumes leave the toggle alone.
			runToggleButton.setChecked(true);
			autostart = false;
		}

		View textView = findViewById(R.id.wifiScanStartNoticeTextView);
		// The notice about starting a Wi-Fi scan is shown only for the Wi-Fi module.
		textView.setVisibility(getModule() == Module.SCAN_WIFI ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}
	
	@Override
	protected Module getModule() {
		return isBtModule ? Module.SCAN_BT : Module.SCAN_WIFI;
	}

	@Override
	protected void onRunButtonChanged(boolean checked) {
		// Only the change to on acts here; switching off does nothing in this method.
		if (inited && checked) {
			if (getState().getCommunicationMode() != State.CommunicationMode.NONE) {
				stopCommunicationService();
			}
			
			// The type is recorded before the start, so the SERVICE_STARTED handler can read it.
			getState().setCommunicationType(isBtModule ? State.CommunicationType.BT : State.CommunicationType.WIFI);
			
			// Cancelling the progress dialog also drops a pending Wi-Fi wait, so its timeout toast
			// never appears.
			Utils.showProgress(this, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (wifiTimer != null) {
						wifiTimer.cancel();
						wifiTimer = null;
					}
					stopCommunicationService();
				}
			});
			
			if (isBtModule) {
				Intent intent = new Intent(this, BluetoothCommunicationService.class);
				intent.setAction(CommunicationService.ACTION_START);
				startService(intent);
			} else {
				ensureWifiConnectionAndStartService();
			}
		}
	}
	
	/**
	 * Only one wait timer is armed; a call while one is pending adds none, and a connection found
	 * on a later call cancels it and starts the Wi-Fi service.
	 */
	private void ensureWifiConnectionAndStartService () {
		
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		
		if (wifi != NetworkInfo.State.CONNECTED) {
			if (wifiTimer == null) {
				// The local copy lets the task cancel its own Timer even after wifiTimer has been
				// cleared or replaced.
				final Timer timer = wifiTimer = new Timer();
				wifiTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer thread, so UI work is posted to the UI thread; the
						// cancel ends that thread.
						timer.cancel();
						// On timeout the field is cleared, the progress dialog is hidden and the
						// toggle is turned off.
						wifiTimer = null;
						Utils.showToastOnUIThread(R.string.no_wifi_connection, ScanInvisibleActivity.this);
						ScanInvisibleActivity.this.runOnUiThread (new Runnable() {
							@Override
							public void run() {
								Utils.hideProgress();
								((ToggleButton)ScanInvisibleActivity.this.findViewById(R.id.runToggleButton)).setChecked(false);
							}
						});
					}
				}, Config.WAIT_FOR_WIFI_CONNECT_TIMEOUT);
			}
		} else {
			if (wifiTimer != null) {
				wifiTimer.cancel();
				wifiTimer = null;
			}
			Intent intent = new Intent(this, WifiCommunicationService.class);
			intent.setAction(CommunicationService.ACTION_START);
			startService(intent);
		}
	}
	
	@Override
	public boolean isShowingScanAdverts() {
		return true;
	}
	
	@Override
	public void serviceResponse (ServiceResponseData info) {
		if (info.getAction() == ActivityAction.SERVICE_STOPPED) {
			// Only a Bluetooth module whose parameter is true resets here; for example, parameter
			// false or the Wi-Fi module leaves the dialog and toggle as they are.
			if (((Boolean)info.getParam()).equals(isBtModule) && isBtModule) {
				runOnUiThread (new Runnable() {
					@Override
					public void run() {
						Utils.hideProgress();
						((ToggleButton)ScanInvisibleActivity.this.findViewById(R.id.runToggleButton)).setChecked(false);
					}
				});
			}
		} else if (info.getAction() == ActivityAction.SERVICE_STARTED) {
			started = true;
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Hand-off is immediate for Wi-Fi, or when Bluetooth is already discoverable, either
			// by an earlier response or by the adapter's current scan mode.
			if (getState().getCommunicationType() == State.CommunicationType.WIFI ||
					discoverable ||
					(btAdapter != null && btAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)) {

				next();
			} else {
				// Otherwise, after 7000 ms, discoverability is requested unless the device has
				// become discoverable by then; btDiscoverableResponse then calls next() because
				// started is set.
				new Handler().postDelayed (new Runnable() {
					@Override
					public void run() {
						if (!isBtModule || BluetoothAdapter.getDefaultAdapter().getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
							return;
						}
						setBtDiscoverable();
					}
				}, 7000);
			}
		} else if (info.getAction() == ActivityAction.SERVICE_NOT_STARTED) {
			// A failed start resets the dialog and toggle so the user can try again.
			runOnUiThread (new Runnable() {
				@Override
				public void run() {
					Utils.hideProgress();
					((ToggleButton)ScanInvisibleActivity.this.findViewById(R.id.runToggleButton)).setChecked(false);
					Toast.makeText(ScanInvisibleActivity.this, R.string.service_not_started, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			super.serviceResponse(info);
		}
	}
	
	@Override
	public void setConnectionState(boolean wifiEnabled, boolean internetEnabled, boolean bluetoothEnabled) {
		if (wifiEnabled) {
			// A pending timer means the wait is still on, so each report that Wi-Fi is enabled
			// checks the connection again instead of waiting for the timeout.
			if (wifiTimer != null) {
				ensureWifiConnectionAndStartService();
			}
		}
		super.setConnectionState(wifiEnabled, internetEnabled, bluetoothEnabled);
	}
	
	@Override
	protected void btDiscoverableResponse (boolean success) {
		// The base class handles the response first; the result is then recorded for the
		// SERVICE_STARTED check.
		super.btDiscoverableResponse(success);
		if (isBtModule) {
			discoverable = success;
			// If the service has already started, discoverability was the last missing condition.
			if (started && success) {
				next();
			}
		}
	}
	
	private void next () {
		// Posted with runOnUiThread; it hides progress, opens the choose-type screen for the same
		// module and finishes this one.
		runOnUiThread (new Runnable() {
			@Override
			public void run() {
				Utils.hideProgress();
				
				Intent intent = new Intent(ScanInvisibleActivity.this, ScanChooseTypeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_BLUETOOTH, isBtModule);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}
	
}
