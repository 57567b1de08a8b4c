/*
 * Runs the communication service over classic Bluetooth. It enables the adapter, advertises the
 * local profile by rewriting the adapter name, listens for chat connections, and turns discovery
 * results into found users. configure registers for adapter-state and scan-mode broadcasts, and
 * doStart either enables the adapter, whose STATE_ON broadcast then calls finishConfigure, or
 * calls finishConfigure directly. The running flag, set by finishConfigure and cleared by doExit,
 * gates discovery, connecting, writing and disconnecting. doExit restores the saved adapter name,
 * disables Bluetooth and re-enables Wi-Fi if it had been on.
 */
package com.valnonia.aide.services.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valnonia.aide.Config;
import com.valnonia.aide.Preferences;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DB;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.types.ActivityAction;
import com.valnonia.aide.types.BluetoothProfileData;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.ui.IBaseActivity;
import com.valnonia.aide.ui.receiver.ConnectionChangeReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class BluetoothCommunicationService extends CommunicationService {

	private BluetoothAdapter btAdapter;

	private BluetoothChatService chatService;

	/**
	 * Remote peer of the current connection, set by connect or by a MESSAGE_CONNECTED message, and
	 * passed along with every read message.
	 */
	private BluetoothDevice device;

	private BluetoothScanner bluetoothScanner;

	private boolean running;

	/**
	 * Ensures the activity is asked to restore discoverability only once per loss; it is cleared
	 * when the scan-mode broadcast reports discoverable again.
	 */
	private boolean askedForDiscoverable;

	/**
	 * Wi-Fi state captured before finishConfigure turns Wi-Fi off, so doExit turns it back on only
	 * if it had been enabled.
	 */
	private boolean wifiWasEnabled;

	@SuppressLint("HandlerLeak")
	private final Handler chatServiceHandler = 
		new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case BluetoothChatService.MESSAGE_CONNECTED:
						// dostaliśmy device po udanym inicjowaniu
						String remoteAddress = msg.getData().getString("deviceName");

						// The "deviceName" extra is passed to getRemoteDevice, so it has to hold a
						// hardware address.
						device = btAdapter.getRemoteDevice(remoteAddress);
						break;
					case BluetoothChatService.MESSAGE_READ:
						byte[] readBuf = (byte[]) msg.obj;
						// Only the first arg1 bytes of the buffer are valid, and they are decoded
						// with the platform default charset.
						String readMessage = new String(readBuf, 0, msg.arg1);
						read(readMessage, device);
						break;
					case BluetoothChatService.MESSAGE_CONNECTION_LOST:
						// connection dropped while waiting for the other side
						if (State.getInstance().getCommunicationMode() == State.CommunicationMode.ASKING_FOR_PROFILE ||
								State.getInstance().getCommunicationMode() == State.CommunicationMode.ASKING_FOR_CHAT) {

							// Loss is reported only while waiting on a profile or chat request; in
							// other modes the drop is ignored here.
							State.getInstance().setCommunicationMode(State.CommunicationMode.LISTENING);
							trySendResponseToActivity(ActivityAction.CONNECTION_LOST, null);
						}
						break;
				}
			}
		};

	private final BroadcastReceiver broadcastReceiver =
		new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
					// Bluetooth turned off from outside shuts the service down. STATE_ON completes
					// the setup that doStart began by calling enable.
					if(state == BluetoothAdapter.STATE_OFF) {
						doExit();
					} else
					if(state == BluetoothAdapter.STATE_ON) {
						finishConfigure();
					}
				} else
				if(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, Integer.MIN_VALUE);
					// Any mode other than connectable-discoverable, including connectable-only,
					// counts as lost discoverability.
					if(state != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
						lostDiscoverable();
					} else {
						askedForDiscoverable = false;
					}
				}
			}
		};

	@Override
	public synchronized void configure() {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter the service exits at once and registers no receivers.
		if (btAdapter == null) {
			doExit();
		} else {
			bluetoothScanner = new BluetoothScanner();
			bluetoothScanner.configure(this);

			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			this.registerReceiver(broadcastReceiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.registerReceiver(broadcastReceiver, filter);
        }
	}

	private synchronized void finishConfigure() {
		// Once running, a repeated STATE_ON broadcast or a second doStart does nothing.
		if(!running) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiWasEnabled = wifiManager.isWifiEnabled();
            wifiManager.setWifiEnabled(false);

			State state = State.getInstance();

			// remember original device name
			if(state.getBluetoothDeviceName() == null) {
				state.setBluetoothDeviceName(btAdapter.getName());
				Preferences preferences = new Preferences(this);
				preferences.setBluetoothDeviceName(state.getBluetoothDeviceName());
			}

			// set my device name
			BluetoothNameManager.setMyName(btAdapter, state.getLicenseData());

			chatService = new BluetoothChatService(this, chatServiceHandler);
			chatService.start();
			setVisible(true);

			state.setCommunicationMode(State.CommunicationMode.LISTENING);
			state.setCommunicationType(State.CommunicationType.BT);

			running = true;
			trySendResponseToActivity(ActivityAction.SERVICE_STARTED, null);
		}
	}

	protected synchronized void lostDiscoverable() {
		if(!askedForDiscoverable) {
			askedForDiscoverable = true;
			IBaseActivity activity = getCurrentActivity();
			if(activity != null) {
				activity.setBtDiscoverable();
			} else {
				// jeśli nie ma aktywności, można wyłączyć
				doExit();
			}
		}
	}

	@Override
	public synchronized void doDiscovery() {
		if (running) {
			// Skipped while a link is up or a chat is open, so periodic calls from
			// BluetoothScanner do nothing during a session.
			if (chatService.getState() == BluetoothChatService.STATE_CONNECTED ||
					State.getInstance().getCommunicationMode() == State.CommunicationMode.CHATTING) {

				return;
			}

			State.getInstance().setCommunicationMode(State.CommunicationMode.SCANNING);
			if (bluetoothScanner.scan()) {
				// SEARCHING_STARTED is sent only when scan found the adapter enabled.
				trySendResponseToActivity(ActivityAction.SEARCHING_STARTED, null);
			}
		}
	}

	@Override
	protected synchronized void doExit() {
		clearFoundUsers();

		setVisible(false);

		if (bluetoothScanner != null) {
			bluetoothScanner.exit();
		}

		try {
			// Unregistering first means the STATE_OFF broadcast caused by disable below does not
			// call doExit again. The catch covers the case where configure never registered the
			// receiver.
			this.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException ignored) {
		}

		if (btAdapter != null) {

			// przywracamy device name
	        BluetoothNameManager.removeMyName(btAdapter, State.getInstance().getBluetoothDeviceName());

			btAdapter.cancelDiscovery();

            btAdapter.disable();
		}

		if (chatService != null) {
			chatService.stop();
		}

		running = false;

		// The mode is reset only if Bluetooth is still the active communication type.
		if (State.getInstance().getCommunicationType() == State.CommunicationType.BT) {
			State.getInstance().setCommunicationMode(State.CommunicationMode.NONE);
		}

        if (wifiWasEnabled) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }

		super.doExit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		trySendResponseToActivity(ActivityAction.SERVICE_STOPPED, true);
	}

	protected synchronized void onDiscoveryFinished() {
		if(running) {
			setVisible(true);

			State.getInstance().setCommunicationMode(State.CommunicationMode.LISTENING);

			Map<Integer, ComparedProfileData> users = new HashMap<Integer, ComparedProfileData>();
			Iterator<String> it = bluetoothScanner.getDiscoveredDevices().keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				BluetoothDevice device = bluetoothScanner.getDiscoveredDevices().get(key);

				// Devices whose names are not in the profile format yield null and are skipped. If
				// two devices carry the same user id, only the later one is kept.
				BluetoothProfileData bluetoothProfileData = BluetoothNameManager.profileFromBTName(device.getName());
				if(bluetoothProfileData != null) {
					ComparedProfileData cpd = new ComparedProfileData(bluetoothProfileData.toUserCardData(), null, null);
					cpd.setAddress(device);

					users.put(cpd.getUserCardData().getId(), cpd);

					UserCardData userCardData = cpd.getUserCardData();
					String avatarUrl = null;
					if(userCardData.getAvatar() != null) {
						avatarUrl = userCardData.getAvatar().getUrl();
					}
					// Every parsed user is written to history as a scanned user, including users
					// that were already known.
					Utils.addToHistory(this, userCardData.getId(), true, State.getInstance().getMyUsername(),
							DB.HistoryType.SCANNED_USER, userCardData.getUserName(), userCardData.toJSONObject("").toString(), avatarUrl);
				}
			}

			Map<Integer, ComparedProfileData> otherUsers = getComparedProfileUsersCopy();
			// Example: with users 7 and 9 found now and users 7 and 12 already known, the map
			// passed on holds the old entry for 7, the fresh one for 9, and nothing for 12.
			for(Integer id : new ArrayList<Integer>(users.keySet())) {
				if(otherUsers.containsKey(id)) {
					// keep the existing entry for users that were already known
					users.put(id, otherUsers.get(id));
				}
			}

			replaceFoundUsers(users);

			trySendResponseToActivity(ActivityAction.SEARCHING_FINISHED, null);
		}
	}

	@Override
	protected void write(String data) {
		if (running) {
			// When not connected, the activity is told the connection is lost, yet the write is
			// still attempted. An IOException reports the loss again.
			if (chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
				trySendResponseToActivity(ActivityAction.CONNECTION_LOST, null);
			}

			try {
				// Each message is wrapped in the configured prefix and suffix and converted with
				// the default charset.
				chatService.write((Config.CHAT_MSG_PREFIX + data + Config.CHAT_MSG_SUFFIX).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				trySendResponseToActivity(ActivityAction.CONNECTION_LOST, null);
			}
		}
	}

	@Override
	protected synchronized void connect(Object address) {
		if (running) {
			device = (BluetoothDevice) address;
			// Discovery is cancelled first, because a running discovery slows Bluetooth connection
			// attempts.
			btAdapter.cancelDiscovery();
			chatService.connect(device);
		}
	}

	@Override
	protected synchronized void disconnect() {
		if (running) {
			// Holds this object's lock for 1.5 seconds before calling chatService.start() again.
			Utils.sleep(1500);
			Log.d("LGI_BT", "software disconnect");
			chatService.start();
		}
	}

	public void setVisible(boolean visible) {
		State.getInstance().setBluetoothVisible(visible);
		// The current activity is cast to Activity so the shown connection state can be refreshed.
		ConnectionChangeReceiver.updateConnectionState((Activity)getCurrentActivity());
	}

	public void bluetoothDeviceError() {
		// Uses the default adapter directly, so this does not depend on configure having set
		// btAdapter.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter != null) {
			adapter.disable();
		}
		Toast.makeText(this, R.string.bluetooth_device_error, Toast.LENGTH_LONG).show();
		doExit();
	}

	@Override
	protected void doStart() {
		// enable() returns before the adapter is on, so setup continues when STATE_ON reaches the
		// receiver. btAdapter must already have been set by configure.
		if (!btAdapter.isEnabled()) {
			btAdapter.enable();
		} else {
			finishConfigure();
		}
	}
}
