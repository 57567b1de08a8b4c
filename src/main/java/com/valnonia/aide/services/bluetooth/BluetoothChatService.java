package com.valnonia.aide.services.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;

// SKELETON: to be written for real
public class BluetoothChatService {
	public BluetoothChatService(Context context, Handler handler) {}
	public synchronized void start() {}
	public synchronized void stop() {}
	public synchronized void connect(BluetoothDevice device) {}
	public void write(byte[] out) throws IOException {}
	public synchronized int getState() { return 0; }
}
