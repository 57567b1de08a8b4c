/*
 * Waits on a searching screen until scan results are ready, then opens ScanUsersActivity or, if no
 * scanned user meets the minimum compatibility preference, ScanEmptyActivity. Results arrive as
 * FOUND_USER or SEARCHING_FINISHED through serviceResponse. On Wi-Fi, a Timer started in onResume
 * also forces that step after a timeout and is cancelled in onPause.
 */
package com.valnonia.aide.ui;

import android.os.Bundle;

import com.valnonia.aide.Config;
import com.valnonia.aide.Preferences;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.types.ServiceResponseData;

import java.util.Timer;
import java.util.TimerTask;

public class ScanSearchingActivity extends ScanActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.scan_searching);
    }

    private Timer timer;

    @Override
    protected void onResume() {
        // A zero transition turns off the screen-change animation, both here and in onPause.
        overridePendingTransition(0, 0);

        if (getState().getCommunicationType() == State.CommunicationType.WIFI) {
            timer = new Timer();
            // The task runs on the Timer's own thread. The delay is Config.SCANNING_TIMEOUT when
            // isBtModule is set, otherwise 7500 ms.
            timer.schedule(new TimerTask() {
                 public void run() {
                    next();
                }
            }, (isBtModule)? Config.SCANNING_TIMEOUT : 7500);           
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // The timer exists only on Wi-Fi, so the cancel uses the same check.
        if (getState().getCommunicationType() == State.CommunicationType.WIFI) {
            timer.cancel();
        }
        overridePendingTransition(0, 0);

        super.onPause();
    }
    
    private void next() {
    	Bundle extras = new Bundle();
    	extras.putBoolean(KEY_BLUETOOTH, isBtModule);

    	Preferences preferences = new Preferences(this);
        // The scanned users are filtered by the stored minimum compatibility before the emptiness
        // check.
        if (CommunicationService.getScannedUsers(preferences.getMinimumCompatibility()).isEmpty()) {
        	goToAndFinish(ScanEmptyActivity.class, extras);
        }
        else {
        	goToAndFinish(ScanUsersActivity.class, extras);
        }
    }

	@Override
	public void serviceResponse(ServiceResponseData data) {

		switch(data.getAction()) {
    	case FOUND_USER:
    	case SEARCHING_FINISHED:
    		// results are ready, the timeout is no longer needed
    		if (getState().getCommunicationType() == State.CommunicationType.WIFI) {
        		timer.cancel();
    		}
    		
    		next();
    		break;

		// Only actions other than the two result actions reach the base class.
		default:
			super.serviceResponse(data);
		}
	}

	@Override
	public boolean isShowingScanAdverts()    { return true; }
}
