/*
 * Base for scan screens that run either over Bluetooth or over Wi-Fi. The mode is taken from the
 * intent extras, then saved state, then the global State. It is set before super.onCreate so
 * getModule has a value from then on. Subclasses put their views into the shared frame through
 * setContent. Turning the run toggle off, or resuming while the global State no longer matches
 * this screen, finishes the activity and may reopen a scan screen of the same type.
 */
package com.valnonia.aide.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.types.ServiceResponseData;

public abstract class ScanActivity extends BaseActivity {
	private FrameLayout contentLayout;
	private ToggleButton runToggleButton;

	public static final String KEY_BLUETOOTH = "bluetooth";

	protected int scanActivityCounter;

	protected Boolean isBtModule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		if (getIntent() != null && getIntent().getExtras() != null) {
			// getBoolean returns false when other extras exist but this key does not, which picks
			// Wi-Fi.
			isBtModule = getIntent().getExtras().getBoolean(KEY_BLUETOOTH);
		} else {
			if (savedInstanceState != null) {
				isBtModule = savedInstanceState.getBoolean(KEY_BLUETOOTH);
			} else {
				isBtModule = State.getInstance().getCommunicationType() == State.CommunicationType.BT;
			}
		}
		
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.activity_scan);
		contentLayout = (FrameLayout) findViewById(R.id.contentLayout);
		runToggleButton = (ToggleButton) findViewById(R.id.runToggleButton);

		// The state is set before the listener is attached, so this initial setChecked does not
		// call onRunButtonChanged.
		runToggleButton.setChecked(getState().getCommunicationMode()!= State.CommunicationMode.NONE);
		runToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onRunButtonChanged(isChecked);
			}
		});

		scanActivityCounter++;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		scanActivityCounter--;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back when the intent carries no extras.
		outState.putBoolean(KEY_BLUETOOTH, isBtModule);
	}

	protected void setContent(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentLayout.removeAllViews();
		// Inflating against the frame without attaching gives correct layout params, and
		// removeAllViews first means only one content view is ever present.
		View contentView = inflater.inflate(layoutId, contentLayout, false);
		contentLayout.addView(contentView);
	}

	@Override
	public void serviceResponse(final ServiceResponseData responseData) {
		switch (responseData.getAction()) {
			case SERVICE_STOPPED:
				// The parameter is compared with a Boolean meaning "this screen is Bluetooth". For
				// example, a true parameter on a SCAN_BT screen reopens a fresh BT scan screen and
				// finishes this one.
				if (responseData.getParam().equals(getModule() == Module.SCAN_BT)) {
					Utils.openScanActivity(this, getModule() == Module.SCAN_BT);
					finish();
				}
				break;
			default:
				super.serviceResponse(responseData);
				break;
		}
	}

	@Override
	protected Module getModule() {
		return isBtModule ? Module.SCAN_BT : Module.SCAN_WIFI;
	}

	protected void onRunButtonChanged(boolean checked) {
		// Only unchecking does anything here.
		if (!checked) {
			stopCommunicationService();
			getState().setCommunicationMode(State.CommunicationMode.NONE);
			if (activitiesCounter == 1) {
				Utils.openScanActivity(this, getModule() == Module.SCAN_BT);
			}
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Leaves when this screen's Bluetooth-ness no longer matches the global communication
		// type, or when the mode is NONE. For example, a BT screen resumed after State switched to
		// Wi-Fi finishes.
		if(!isFinishing() && !(this instanceof ScanInvisibleActivity) && ((getModule() == Module.SCAN_BT) != (getState().getCommunicationType() == State.CommunicationType.BT) || getState().getCommunicationMode() == State.CommunicationMode.NONE)){
			if (scanActivityCounter == 1) {
				Utils.openScanActivity(this, getModule() == Module.SCAN_BT);
			}
			finish();	
		}
	}
}
