package com.valnonia.aide.services.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valnonia.aide.Config;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM link of BluetoothCommunicationService: one connection at a time, either accepted while
 * listening or opened by connect(). Messages travel framed as "$!" + message + "!$".
 *
 * Handler messages: 1 connected (data "deviceName" = the remote device's address), 3 one whole
 * received message without its frame (obj byte[], arg1 its length), 5 the connection was lost.
 */
public class BluetoothChatService {

	private static final String NAME = "MeetPort";
	private static final UUID APP_UUID = UUID.fromString("92fad00f-1755-4b13-8b16-ff67c17677cc");

	// states, as getState() returns them
	private static final int STATE_NONE = 0;
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	// handler messages
	static final int MESSAGE_CONNECTED = 1;
	static final int MESSAGE_READ = 3;
	static final int MESSAGE_CONNECTION_LOST = 5;

	private static final byte[] FRAME_START = Config.CHAT_MSG_PREFIX.getBytes();
	private static final byte[] FRAME_END = Config.CHAT_MSG_SUFFIX.getBytes();

	private final Context context;
	private final Handler handler;
	private final BluetoothAdapter adapter;

	private AcceptThread acceptThread;
	private ConnectedThread connectedThread;
	private int state;

	public BluetoothChatService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.state = STATE_NONE;
	}

	/**
	 * Drops the current connection, if any, and listens for incoming ones. When the listening
	 * socket cannot be opened, the service is told of a device error.
	 */
	public synchronized void start() {
		dropConnection();
		if (acceptThread == null || !acceptThread.isAlive()) {
			try {
				acceptThread = new AcceptThread(adapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID));
			} catch (IOException e) {
				acceptThread = null;
				state = STATE_NONE;
				((BluetoothCommunicationService) context).bluetoothDeviceError();
				return;
			}
			acceptThread.start();
		}
		state = STATE_LISTEN;
	}

	/**
	 * Drops the connection and stops listening.
	 */
	public synchronized void stop() {
		dropConnection();
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		state = STATE_NONE;
	}

	/**
	 * Connects to the device and returns once connected, so that the caller can write at once.
	 * A failure throws IllegalStateException; listening goes on.
	 */
	public synchronized void connect(BluetoothDevice device) {
		dropConnection();
		state = STATE_CONNECTING;
		BluetoothSocket socket = null;
		try {
			socket = device.createRfcommSocketToServiceRecord(APP_UUID);
			socket.connect();
			connected(socket);
		} catch (IOException e) {
			close(socket);
			state = acceptThread != null ? STATE_LISTEN : STATE_NONE;
			throw new IllegalStateException("cannot connect to " + device.getAddress(), e);
		}
	}

	/**
	 * Writes to the connected device; does nothing when there is no connection.
	 */
	public void write(byte[] out) throws IOException {
		ConnectedThread thread;
		synchronized (this) {
			if (state != STATE_CONNECTED) {
				return;
			}
			thread = connectedThread;
		}
		thread.write(out);
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void connected(BluetoothSocket socket) throws IOException {
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		state = STATE_CONNECTED;

		Message msg = handler.obtainMessage(MESSAGE_CONNECTED);
		Bundle bundle = new Bundle();
		bundle.putString("deviceName", socket.getRemoteDevice().getAddress());
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * An incoming connection is taken only while listening and not connected.
	 */
	private synchronized void accepted(BluetoothSocket socket) {
		if (state != STATE_LISTEN) {
			close(socket);
			return;
		}
		try {
			connected(socket);
		} catch (IOException e) {
			close(socket);
		}
	}

	private synchronized void lost(ConnectedThread thread) {
		// a connection dropped on purpose is no longer the current one and is not reported
		if (thread == connectedThread) {
			connectedThread = null;
			thread.cancel();
			state = acceptThread != null ? STATE_LISTEN : STATE_NONE;
			handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
		}
	}

	private void dropConnection() {
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	private class AcceptThread extends Thread {

		private final BluetoothServerSocket serverSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			super("BluetoothAcceptThread");
			this.serverSocket = serverSocket;
		}

		@Override
		public void run() {
			while (true) {
				try {
					accepted(serverSocket.accept());
				} catch (IOException e) {
					// closed by cancel(), or the adapter went off; start() listens again
					break;
				}
			}
		}

		void cancel() {
			close(serverSocket);
			// ends an accept() that the closed socket did not end
			interrupt();
		}
	}

	private class ConnectedThread extends Thread {

		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		// bytes received after the last whole message
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		ConnectedThread(BluetoothSocket socket) throws IOException {
			super("BluetoothConnectedThread");
			this.socket = socket;
			this.inputStream = socket.getInputStream();
			this.outputStream = socket.getOutputStream();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			while (true) {
				int length;
				try {
					length = inputStream.read(buffer);
				} catch (IOException e) {
					length = -1;
				}
				if (length < 0) {
					lost(this);
					break;
				}
				received(buffer, length);
			}
		}

		/**
		 * Hands on every message whose frame is now complete. Bytes outside a frame are dropped;
		 * an unfinished frame waits for the next read, so a message may span several reads.
		 */
		private void received(byte[] buffer, int length) {
			pending.write(buffer, 0, length);
			byte[] bytes = pending.toByteArray();
			int start = indexOf(bytes, FRAME_START, 0);
			int consumed = 0;
			while (start >= 0) {
				int end = indexOf(bytes, FRAME_END, start + FRAME_START.length);
				if (end < 0) {
					break;
				}
				int from = start + FRAME_START.length;
				byte[] message = new byte[end - from];
				System.arraycopy(bytes, from, message, 0, message.length);
				handler.obtainMessage(MESSAGE_READ, message.length, -1, message).sendToTarget();
				consumed = end + FRAME_END.length;
				start = indexOf(bytes, FRAME_START, consumed);
			}
			// keeps an unfinished frame, or a last byte that may be the first half of "$!"
			int keep = start >= 0 ? start : Math.max(consumed, bytes.length - 1);
			pending.reset();
			pending.write(bytes, keep, bytes.length - keep);
		}

		void write(byte[] bytes) throws IOException {
			outputStream.write(bytes);
			outputStream.flush();
		}

		void cancel() {
			close(socket);
			// ends a read that closing the socket did not end
			interrupt();
		}
	}

	private static int indexOf(byte[] bytes, byte[] marker, int from) {
		for (int i = from; i <= bytes.length - marker.length; i++) {
			if (bytes[i] == marker[0] && bytes[i + 1] == marker[1]) {
				return i;
			}
		}
		return -1;
	}
}
