/*
 * Entry screen of the geoscan module. When the GPS provider is off, it starts
 * GeoscanInvisibleActivity and records GPS as disabled in State. It also sends a STOP action to
 * GeoService and finishes. Otherwise its turn-on button moves to the searching screen and its
 * resign button stops the geo service. activityVisible is true only between onResume and onPause,
 * and gates onRunButtonChanged so toggle changes are passed to the superclass only while the
 * screen is shown.
 */
package com.valnonia.aide.ui;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.services.geo.GeoService;

/**
 * Aktywność startowa modułu "Skanuj w GPS".
 *
 */
public class GeoscanStartActivity extends GeoscanActivity {
	/**
	 * Sprawdza, czy włączony jest GPS.
	 */
	private boolean hasGPSEnabled() {
		final LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only the GPS provider is checked; other location providers do not count.
		return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private boolean activityVisible;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Jeśli GPS jest wyłączony
		if (!hasGPSEnabled()) {
			Intent gpsInvisibleActivity = new Intent(this, GeoscanInvisibleActivity.class);
			gpsInvisibleActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			startActivity(gpsInvisibleActivity);
			State.getInstance().setGpsEnabled(false);
			Intent i = new Intent(this, GeoService.class);
			// The STOP request is delivered by startService with this action on an explicit
			// GeoService intent.
			i.setAction("com.valnonia.aide.services.geo.STOP");
			startService(i);
			this.finish();
		}

		// Layout aktywności
		setContent(R.layout.geoscan_start);

		ToggleButton runToggleButton = (ToggleButton) this.findViewById(R.id.runToggleButton);
		runToggleButton.setChecked(true);

		Button resignButton = (Button) this.findViewById(R.id.resignButton);
		resignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopGeoService();
			}
		});

		Button turnOn = (Button) findViewById(R.id.turnOn);
		turnOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToAndFinish(GeoscanSearchingActivity.class);
			}
		});
	}
	
	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);
		super.onResume();
		
		// Set after super.onResume and cleared before super.onPause, so the flag covers only the
		// time in between.
		activityVisible = true;
	}
	
	@Override
	protected void onPause() {
		activityVisible = false;
		
		overridePendingTransition(0, 0);
		super.onPause();
	}
	
	@Override
	protected void onRunButtonChanged(boolean runButtonChecked) {
		// While the screen is not visible, including during onCreate before onResume has run, a
		// toggle change is dropped and the superclass handling is skipped.
		if(activityVisible) {
			super.onRunButtonChanged(runButtonChecked);
		}
	}

	@Override
	protected Module getModule() {
		return Module.GEOSCAN;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}
}
