package com.valnonia.aide.ui;

import android.os.Bundle;

import com.valnonia.aide.R;

/**
 * The "geoscan is off" screen, the geoscan twin of ScanInvisibleActivity. Checking its toggle, or
 * the "autostart" extra, sends START to GeoService and moves on to GeoscanStartActivity, which
 * comes back here when the GPS provider is off.
 */
public class GeoscanInvisibleActivity extends GeoscanActivity {

	private static final String KEY_AUTOSTART = "autostart";

	private boolean autostart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Extras may be absent, in which case autostart defaults to false.
		autostart = bundle == null ? false : bundle.getBoolean(KEY_AUTOSTART, false);

		setContent(R.layout.geoscan_invisible);

		// GeoscanActivity checked the toggle before attaching its listener. This screen starts
		// unchecked; unchecking does nothing here.
		runToggleButton.setChecked(false);
	}

	@Override
	protected void onResume() {
		overridePendingTransition(0, 0);
		super.onResume();
		// The flag is cleared so that returning to this screen does not start again.
		if (autostart) {
			runToggleButton.setChecked(true);
			autostart = false;
		}
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, 0);
		super.onPause();
	}

	/**
	 * Replaces GeoscanActivity's version, which reopens this screen when unchecked.
	 */
	@Override
	protected void onRunButtonChanged(boolean isChecked) {
		if (isChecked) {
			sendActionToGeoService("com.valnonia.aide.services.geo.START", null);
			goToAndFinish(GeoscanStartActivity.class);
		}
	}

	@Override
	public boolean isShowingScanAdverts() {
		return true;
	}
}
