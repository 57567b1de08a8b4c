/*
 * Listens on a multicast UDP socket for peer messages and hands them to a WifiScannerListener. A
 * WorkerThread calls work() in a loop. Each received datagram is first tried as a single-packet
 * JSON visibility message. If that fails, it is read as one fragment of a multi-packet message
 * with a 16-byte header, reassembled in PacketsData and parsed as a profile reply. The packets and
 * senderMessages maps hold the reassembly state and are only touched from the synchronized work()
 * path. downloadProfile sends a get-profile request back to the socket address a visibility
 * message came from.
 */
package com.valnonia.aide.services.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.valnonia.aide.Config;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.bluetooth.BluetoothCommunicationService;
import com.valnonia.aide.services.wifi.types.GetProfileData;
import com.valnonia.aide.services.wifi.types.PacketsData;
import com.valnonia.aide.services.wifi.types.VisibilityData;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements a part of lan-based radio protocol.
 */
@SuppressLint("UseSparseArrays")
public class WifiScanner {

	/**
	 * JSON text holding only the get-profile action, built once in the static block below and sent
	 * as is by every downloadProfile call.
	 */
	private static String getProfileMessage;
	
	/*
	 * Partially received multi-packet messages, keyed by message id
	 */
	private final Map<Integer, PacketsData> packets;
	
	/*
	 * The id of the last multi-packet message of each sender ip
	 */
	private final Map<String, Integer> senderMessages;
	
	private final WifiScannerListener listener;
	/**
	 * Sized to BROADCAST_SIZE and reused for every receive, so each datagram overwrites the last;
	 * work() and receiveGetProfile copy out what they need before the next round.
	 */
	private final byte[] receiveBuffer;
	private final MulticastSocket sock;
	private final DatagramPacket receiverPacket;
	private final Context context;
	/**
	 * This device's address as text, compared with each sender's address so fragments from this
	 * device are skipped.
	 */
	private final String myIp;
	/**
	 * Visibility messages carrying this id are dropped.
	 */
	private final int userId;
	
	private WorkerThread thread;
	
	
	/**
	 * Both callbacks run on the worker thread inside the synchronized work(), so a slow listener
	 * delays the next receive.
	 */
	public static interface WifiScannerListener {

		void receivedVisibility(VisibilityData data);

		void receivedProfile(GetProfileData data);
		
	}
	
	
	static {
		JSONObject getProfileJson = new JSONObject();
		try {
				getProfileJson.put(WifiBroadcastSender.KEY_ACTION, WifiBroadcastSender.ACTION_GET_PROFILE);
				getProfileMessage = getProfileJson.toString();
		} catch (JSONException e) {}
		
	}
	
	
	/**
	 * The socket is bound to BROADCAST_PORT, put on the local interface when one is found, and
	 * joined to the multicast group before anything is received. Throws IOException if any of
	 * these steps fails.
	 */
	public WifiScanner(Context context, WifiScannerListener listener, int userId) throws IOException {
			this.context = context;
			this.userId = userId;
			this.receiveBuffer = new byte[WifiHelper.BROADCAST_SIZE];
			sock = new MulticastSocket(Config.BROADCAST_PORT);
			// Stays on all addresses even with this phone's address set (WifiHelper): a socket bound
			// to one address gets no group packets. The group is then joined on the loopback interface.
			NetworkInterface localInterface = WifiHelper.getLocalInterface();
			if (localInterface != null) {
				sock.setNetworkInterface(localInterface);
			}
			sock.joinGroup(InetAddress.getByName(WifiHelper.MULTICAST_ADDRESS));
			
			receiverPacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
						
			this.listener = listener;
			
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			
			InetAddress localAddress = WifiHelper.getLocalAddress();
			// WifiHelper's address is preferred; the WifiManager connection address is only a
			// fallback when it returns null.
			this.myIp = localAddress != null ? localAddress.getHostAddress() : Formatter.formatIpAddress(wifiInfo.getIpAddress());
			
			this.packets = new HashMap<Integer, PacketsData>();
			this.senderMessages = new HashMap<String, Integer>();
	}
	
	/**
	 * Must be called after construction for any listener callback to happen.
	 */
	public void start() {
		thread = new WorkerThread();
		thread.start();
	}
	
	/**
	 * finish() is set before close(), so the receive that close() breaks returns into a loop that
	 * then sees the flag and exits. The socket is final and stays closed, so a stopped scanner
	 * cannot be started again.
	 */
	public void stop() {
		if (thread != null ) {
			thread.finish();
		}
		sock.close();
	}
	
	/**
	 * Sleeps 100 ms, then blocks in receive until a datagram arrives; a receive failure, such as
	 * the one close() causes, is printed and ends the round.
	 */
	private synchronized void work() {
			Utils.sleep(100);
			try {
				sock.receive(receiverPacket);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Binary fragments usually fail the JSON parse here and so fall through to the
			// reassembly branch.
			String body = new String(receiverPacket.getData(), receiverPacket.getOffset(), receiverPacket.getLength());
			VisibilityData vData = parseVisibility(body);
			if (vData != null) {
				if (vData.getUserId() != this.userId) {
					// The full socket address, port included, is kept so downloadProfile can send
					// to the same port.
					vData.setAddress(receiverPacket.getSocketAddress());
					this.listener.receivedVisibility(vData);
				}
			}
			else {
				// Non-null only when this datagram completed a multi-packet message.
				String getProfileBody = receiveGetProfile();
				if (getProfileBody != null) {
					GetProfileData getData = parseGetProfile(getProfileBody);
					if (getData != null) {
						getData.setAddress(receiverPacket.getAddress());
						this.listener.receivedProfile(getData);
					}

				}
			}
	}
	
	
	/**
	 * The header is four big-endian ints: message id, fragment index, fragment count and payload
	 * size, followed by the payload. Returns the joined text only when this fragment completes its
	 * message; otherwise returns null.
	 */
	private String receiveGetProfile() {
		String profile = null;
		
		final DatagramPacket datagramPacket = this.receiverPacket;
		final String fullAddress = datagramPacket.getSocketAddress().toString();
		final String senderIp = WifiHelper.extractIp(fullAddress);
		if (!senderIp.equals(this.myIp)) {
			final ByteBuffer byteBuffer = ByteBuffer.wrap(datagramPacket.getData(), datagramPacket.getOffset(), WifiHelper.BROADCAST_SIZE);
			final int id = byteBuffer.getInt();
			final int packetNr = byteBuffer.getInt();
			final int packetsNr = byteBuffer.getInt();
			final int packetSize = byteBuffer.getInt();
			
			// Example: a 116-byte datagram leaves 100 bytes after the header, so packetSize 100
			// passes and 101 fails (the PACKET_DATA_SIZE limit applies too); index 3 with count 3
			// fails because indexes run from 0 to count minus 1.
			if (packetNr >= 0 && packetsNr > 0 && packetNr < packetsNr
					&& packetSize >= 0 && packetSize <= WifiHelper.PACKET_DATA_SIZE
					&& packetSize <= datagramPacket.getLength() - 16) {
				final byte[] packetData = new byte[packetSize];
				byteBuffer.get(packetData);
				PacketsData packetsData = packets.get(id);
				if (packetsData == null) {
					//dodaje nowy pakiet
					try {
						// Allocation follows the declared fragment count, so a very large count
						// can raise OutOfMemoryError.
						packetsData = new PacketsData(packetsNr);
					} catch (OutOfMemoryError e) {
						//force to stop communication
						final Intent intent = new Intent(this.context, State.getInstance().getCommunicationType() == State.CommunicationType.BT ? BluetoothCommunicationService.class : WifiCommunicationService.class);
						intent.setAction(CommunicationService.ACTION_STOP_SCAN);
						this.context.startService(intent);
						
					    return null;
					}
					// a sender's new message drops its earlier one, left incomplete by a lost packet
					Integer previousId = senderMessages.put(senderIp, id);
					if (previousId != null) {
						packets.remove(previousId);
					}
					packets.put(id, packetsData);
				}
				
				// A repeated fragment index replaces the earlier payload.
				packetsData.addPacket(packetNr, packetData);
				
				if (packetsData.isComplete()) {
					// Only the packets entry is removed; senderMessages keeps the id until the
					// sender starts another message.
					this.packets.remove(id);
					final byte[] allData = packetsData.toByteArray();
					// trim strips leading and trailing characters at or below a space, which
					// includes NUL padding.
					profile = new String(allData, 0, allData.length).trim();
				}
			}
		}
		
		return profile;
	}
	
	/**
	 * Not synchronized, so it can run on the caller's thread while work() is blocked. Send errors
	 * are printed and not rethrown.
	 */
	public void downloadProfile(VisibilityData data) {
		try {
			DatagramPacket packet = WifiHelper.createPacket(this.context, getProfileMessage.getBytes());
			packet.setSocketAddress(data.getAddress());
			sock.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs id, action and hash keys with action equal to ACTION_VISIBILITY. A missing visible
	 * key, or any non-JSON body, raises a JSONException that is caught here, so null is returned.
	 */
	private VisibilityData parseVisibility(String responseBody) {
		VisibilityData data = null;
		try {
			JSONObject dataJson = new JSONObject(responseBody);
			if (dataJson.has(WifiBroadcastSender.KEY_ID) && dataJson.has(WifiBroadcastSender.KEY_ACTION) && dataJson.has(WifiBroadcastSender.KEY_HASH) && dataJson.getString(WifiBroadcastSender.KEY_ACTION).equals(WifiBroadcastSender.ACTION_VISIBILITY)) {
				int id = dataJson.getInt(WifiBroadcastSender.KEY_ID);
				int hash = dataJson.getInt(WifiBroadcastSender.KEY_HASH);
				boolean visible = dataJson.getBoolean(WifiBroadcastSender.KEY_VISIBLE);
				data = new VisibilityData(visible, id, hash);
			}
		} catch (JSONException e) {
		}
		return data;
	}
	
	/**
	 * Needs id, action and profile keys with action equal to ACTION_GET_PROFILE; any parse failure
	 * yields null.
	 */
	private GetProfileData parseGetProfile(String responseBody) {
		GetProfileData data = null;
		try {
			JSONObject dataJson = new JSONObject(responseBody);
			if (dataJson.has(WifiBroadcastSender.KEY_ID) && dataJson.has(WifiBroadcastSender.KEY_ACTION) && dataJson.has(WifiBroadcastSender.KEY_PROFILE_JSON) && dataJson.getString(WifiBroadcastSender.KEY_ACTION).equals(WifiBroadcastSender.ACTION_GET_PROFILE)) {
				int id = dataJson.getInt(WifiBroadcastSender.KEY_ID);
				String content = dataJson.getString(WifiBroadcastSender.KEY_PROFILE_JSON);
				data = new GetProfileData(content, id);
			}
		} catch (JSONException e) {
		}
		return data;
	}
	
	/**
	 * The flag is read and written under this thread's own monitor, so a finish() call from
	 * another thread is seen by the loop.
	 */
	private class WorkerThread extends Thread {

		private boolean finished;
		
		@Override
		public void run() {
			while(!isFinished()) {
				work();
			}
		}
		
		public synchronized void finish() {
			this.finished = true;
		}
		
		private synchronized boolean isFinished() {
			return this.finished;
		}
		
	}
	
}
