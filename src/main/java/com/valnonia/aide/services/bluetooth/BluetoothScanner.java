/*
 * Runs Bluetooth device discovery for BluetoothCommunicationService and keeps the devices found in
 * the current round, keyed by hardware address. configure registers for found-device and
 * discovery-finished broadcasts on the service, and the service reads the map in
 * onDiscoveryFinished. Each scan call also moves a deadline forward. A background thread watches
 * that deadline and calls the service's doDiscovery once it passes, so scanning repeats until exit
 * clears running.
 */
package com.valnonia.aide.services.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valnonia.aide.Config;

import java.util.HashMap;

public class BluetoothScanner {

	private final HashMap<String, BluetoothDevice> discoveredDevices;

	private BluetoothAdapter btAdapter;

	private BluetoothCommunicationService service;

	/**
	 * Wall-clock deadline in milliseconds for the next automatic scan; every scan call moves it to
	 * now plus RESCAN_TIME_MILLIS.
	 */
	private long nextScanningTime;
	private Thread restartScanningThread;

	private boolean running;

	private final BroadcastReceiver broadcastReceiver = 
		new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					notifyDeviceFound(device);
				} else 
				if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					service.onDiscoveryFinished();
				}
			}

			private void notifyDeviceFound(BluetoothDevice device) {
				// Devices without a non-blank name are skipped, since such a name cannot parse as
				// a profile. A device reported twice replaces its own entry.
				if(device != null && device.getName() != null && device.getName().trim().length() != 0) {
					discoveredDevices.put(device.getAddress(), device);
				}
			}
		};

	public BluetoothScanner() {
		discoveredDevices = new HashMap<String, BluetoothDevice>();
	}

	/**
	 * Metoda nie sprawdza uprawnień
	 */
	public void configure(BluetoothCommunicationService service) {
		this.running = true;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.service = service;

		service.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));							
		service.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	public boolean scan() {
	    boolean btValid = false;
		updateRestartScanningThread();
		if (btAdapter != null && btAdapter.isEnabled()) {
		    btValid = true;
		    // Results of the previous round are cleared before discovery restarts.
		    discoveredDevices.clear();

		    // A running discovery is cancelled and restarted, so the round starts fresh.
		    if(btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery();
			}

			if(!btAdapter.isDiscovering()) {
				btAdapter.startDiscovery();
			}
		}

		// True means only that the adapter was enabled, not that startDiscovery succeeded.
		return btValid;
	}

	private void updateRestartScanningThread() {
		if(running) {
			// The thread calls doDiscovery on its first one-second check after the deadline. If
			// doDiscovery returns early, for example during a chat, scan is not called, the
			// deadline stays passed, and the call repeats every second.
			nextScanningTime = System.currentTimeMillis() + Config.RESCAN_TIME_MILLIS;
	
			// While the existing thread is present and not interrupted, later calls only move the
			// deadline.
			if(restartScanningThread == null || restartScanningThread.isInterrupted()) {
				restartScanningThread = new Thread() {
	
					@Override
					public void run() {
						while(!isInterrupted() && running) {
	
							if(nextScanningTime < System.currentTimeMillis()) {
								service.doDiscovery();
							}
	
							try {
								sleep(1000);
							} catch (InterruptedException e) 
							{}
						}
					}
				};
				restartScanningThread.start();
			}
		}
	}

	public HashMap<String, BluetoothDevice> getDiscoveredDevices() {
		return discoveredDevices;
	}

	public void exit() {
		// Clearing running ends the polling loop within about a second and stops further deadline
		// updates. Unregistering tolerates a receiver that was never registered.
		running = false;
		if (btAdapter != null) {
			btAdapter.cancelDiscovery();
		}
		try {
			service.unregisterReceiver(broadcastReceiver);
		} catch(IllegalArgumentException ignored) {
		}
	}

}
