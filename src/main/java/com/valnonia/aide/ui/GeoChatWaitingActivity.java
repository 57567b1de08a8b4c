/*
 * Screen shown while a chat request awaits the other user's answer, drawn inside the geoscan
 * content frame. It closes itself once the mode is no longer WAITING_FOR_AGREEMENT. On a busy or
 * refused reply it shows a toast and finishes, and on agreement it moves on to GeoChatActivity.
 */
package com.valnonia.aide.ui;

import android.os.Bundle;

import com.valnonia.aide.GeoState;
import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.types.ServiceResponseData;

public class GeoChatWaitingActivity extends GeoscanActivity {

	@Override
	public boolean isShowingScanAdverts() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.scan_chat_waiting);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (getState().getGeoState().getGeoCommunicationMode() != GeoState.GeoCommunicationMode.WAITING_FOR_AGREEMENT) {
			finish();
		}
	}

	@Override
    public void serviceResponse(ServiceResponseData response) {
    	switch(response.getAction()) {
    	case GEO_WAITS_FOR_AGREEMENT_FAILED:
    		Utils.showToastOnUIThread(R.string.user_busy, this);
    		finish();
    		break;
    	case GEO_DISAGREED:
    		Utils.showToastOnUIThread(R.string.user_refused, this);
    		finish();
    		break;
    	case GEO_AGREED:
    		// GeoChatActivity checks for CHATTING mode in its onResume and leaves if the mode is
    		// different.
    		goToAndFinish(GeoChatActivity.class);
    		break;
    	default:
    		break;
    	}
    	super.serviceResponse(response);
    }
}
