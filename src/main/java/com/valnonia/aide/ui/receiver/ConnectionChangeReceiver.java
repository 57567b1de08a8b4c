package com.valnonia.aide.ui.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written for real
public class ConnectionChangeReceiver extends BroadcastReceiver {
	public static void updateConnectionState(Activity activity) {}
	@Override
	public void onReceive(Context context, Intent intent) {}
}
