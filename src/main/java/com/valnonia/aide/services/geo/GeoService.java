package com.valnonia.aide.services.geo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written for real
public class GeoService extends Service {
	@Override
	public IBinder onBind(Intent intent) { return null; }
}
