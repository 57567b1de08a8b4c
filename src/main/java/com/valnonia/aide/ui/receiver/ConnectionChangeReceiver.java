package com.valnonia.aide.ui.receiver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.valnonia.aide.ui.BaseActivity;
import com.valnonia.aide.ui.IBaseActivity;

/**
 * Keeps the connection indicators of the screen in front up to date when Wi-Fi, network,
 * Bluetooth or location provider state changes.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * Reads Wi-Fi enabled, internet connected, Bluetooth enabled and GPS provider enabled, and
	 * passes them to the activity. Does nothing for null or for an activity without indicators.
	 */
	public static void updateConnectionState(Activity activity) {
		if (!(activity instanceof IBaseActivity)) {
			return;
		}

		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean wifiEnabled = wifiManager.isWifiEnabled();

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		boolean internetEnabled = active != null && active.isConnected();

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean btEnabled = btAdapter != null && btAdapter.isEnabled();

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Every implementation takes (wifi, internet, bluetooth), each true when the link is up.
		IBaseActivity baseActivity = (IBaseActivity) activity;
		baseActivity.setConnectionState(wifiEnabled, internetEnabled, btEnabled);
		baseActivity.setGpsEnabled(gpsEnabled);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BaseActivity.currentActivity instanceof Activity) {
			updateConnectionState((Activity) BaseActivity.currentActivity);
		}
	}
}
