/*
 * Abstract base for geoscan screens. It loads activity_scan, whose frame subclasses fill through
 * setContent, and a run toggle that starts checked. Unchecking the toggle, directly or through
 * stopGeoService, clears the geo mode, turns GPS off, opens the invisible screen, stops GeoService
 * and closes this screen. On resume, and when a chat request arrives, it calls
 * Utils.openGeoscanActivity. All other service responses go up to BaseActivity.
 */
package com.valnonia.aide.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.valnonia.aide.GeoState;
import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.geo.GeoService;
import com.valnonia.aide.services.types.ServiceResponseData;

public abstract class GeoscanActivity extends BaseActivity {
	private FrameLayout contentLayout;
	protected ToggleButton runToggleButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_scan);
        contentLayout = (FrameLayout)findViewById(R.id.contentLayout);
        runToggleButton = (ToggleButton)findViewById(R.id.runToggleButton);
		// Checked before the listener is attached, so this initial state does not call
		// onRunButtonChanged.
		runToggleButton.setChecked(true);
        runToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				onRunButtonChanged(isChecked);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (getState().getGeoState().isGeoCommunicationRun() && 
				getState().getGeoState().getGeoCommunicationMode() == GeoState.GeoCommunicationMode.RECEIVED_ASK_FOR_CHAT
				&& !(this instanceof GeoscanReceivedRequestActivity)) {
			Utils.openGeoscanActivity(this);
		}
	}
	
	protected void setContent(int layoutId) {
		LayoutInflater inflater = (LayoutInflater)getSystemService
				  (Context.LAYOUT_INFLATER_SERVICE);
		// Clearing first makes each call replace the content instead of stacking views; inflating
		// with attachToRoot false uses the frame's layout params, and the view is then added
		// explicitly.
		contentLayout.removeAllViews();
		View v = inflater.inflate(layoutId, contentLayout, false);
		contentLayout.addView(v);
	}
	
	@Override
	protected Module getModule() {
		return Module.GEOSCAN;
	}
	
	protected void onRunButtonChanged(boolean isChecked) {
		// Only unchecking acts; checking the toggle again does nothing here.
		if (!isChecked) {
			getState().getGeoState().setGeoCommunicationMode(GeoState.GeoCommunicationMode.NONE);
			getState().setGpsVisible(false);
			Utils.turnGPSOff(this);
			Intent geoscanActivityIntent = new Intent(this, GeoscanInvisibleActivity.class);
			geoscanActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(geoscanActivityIntent);
			Intent geoServiceIntent = new Intent(this, GeoService.class);
			geoServiceIntent.setAction("com.valnonia.aide.services.geo.STOP");
			startService(geoServiceIntent);
			finish();
		}
	}
	
	protected void stopGeoService() {
		// Goes through the toggle so the listener runs onRunButtonChanged(false); if the toggle is
		// already unchecked, the state does not change and the listener does not fire.
		runToggleButton.setChecked(false);
	}
	
    @Override
    public void serviceResponse(ServiceResponseData response) { 
    	switch(response.getAction()) {
    	// This action is not forwarded to the base class; every other action is.
    	case GEO_RECEIVED_ASK_FOR_CHAT:
    		Utils.openGeoscanActivity(this);
    		break;
		default:
			super.serviceResponse(response);
    	}
	}
}
