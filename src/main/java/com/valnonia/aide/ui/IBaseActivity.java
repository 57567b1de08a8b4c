/*
 * Declares what shared app code needs from a screen: system services and lifecycle checks,
 * delivery of service responses and adverts, and Wi-Fi, internet, Bluetooth and GPS state updates.
 */
package com.valnonia.aide.ui;

import android.graphics.Bitmap;

import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.AdType;

public interface IBaseActivity {
	
	public Object getSystemService(String service);
	
	public boolean isFinishing();
	
	public boolean isActive();
	
	public void serviceResponse(ServiceResponseData responseData);
	
	public void setAdvert(AdType type, Bitmap bitmap);
	
	public boolean isShowingScanAdverts();
	
	public void setConnectionState(boolean wifiEnabled, boolean internetEnabled, boolean btEnabled);

	public void setGpsEnabled(boolean gpsEnabled);
	
	public void setBtDiscoverable();
}
