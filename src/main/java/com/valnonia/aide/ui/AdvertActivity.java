/*
 * Shows a fullscreen advert image, keeps the screen bright for a limited time, and closes on any
 * user interaction or when no fullscreen advert is left to show. onResume registers the activity
 * as current, starts an AdvertsViewer that calls setAdvert from its own thread, and acquires a
 * wake lock that a background thread releases after 25 seconds. onPause stops the viewer and
 * releases the lock. A service response is stored in shared State and returned to the caller as an
 * activity result before the activity finishes.
 */
package com.valnonia.aide.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.ImageView;

import com.valnonia.aide.Config;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.AdType;

public class AdvertActivity extends Activity implements IBaseActivity {

	private boolean active;
	private PowerManager.WakeLock wakeLock;
	private AdvertsViewer advertsViewer;

	private ImageView advertImageView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_advert);
		advertImageView = (ImageView) findViewById(R.id.advertImageView);
		// Starts with the bitmap the viewer last decoded, which is held statically, so an image is
		// visible before the viewer thread runs; it may be null.
		advertImageView.setImageBitmap(AdvertsViewer.getCurrentFullscreenAdvert());
	}

	@Override
	protected void onResume() {
		BaseActivity.currentActivity = this;
		// A new viewer is made on each resume; its start() pushes the next fullscreen load back by
		// the configured delay.
		advertsViewer = new AdvertsViewer(this);
		advertsViewer.start();
		super.onResume();
		active = true;

		PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
		// The screen stays bright from resume until onPause or the 25 second timer below,
		// whichever comes first.
		wakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MeetportWakeLock");
		wakeLock.acquire();
		// Captures this resume's lock so the timer thread can tell whether wakeLock was replaced
		// by a later resume.
		final PowerManager.WakeLock lock = wakeLock;

		// keep the screen on for a limited time only
		new Thread() {
			@Override
			public void run() {
				Utils.sleep(25000);
				// Runs on this background thread, so releaseWakeLock is synchronized against the onPause
				// call. A later resume's lock is left to its own thread.
				if (lock == wakeLock) {
					releaseWakeLock();
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		advertsViewer.stop();
		releaseWakeLock();
	}

	/**
	 * Synchronized on the activity so the timer thread and onPause cannot both pass the isHeld
	 * check and release the same lock twice.
	 */
	private synchronized void releaseWakeLock() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public void setConnectionState(boolean isWiFi, boolean isInternet, boolean isBluetooth) {
	}

	@Override
	public void setBtDiscoverable() {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, Config.BT_DISCOVERABLE_TIME);
		startActivityForResult(discoverableIntent, BaseActivity.DISCOVERABLE_REQUEST_CODE);
	}

	@Override
	public void serviceResponse(ServiceResponseData data) {
		State.getInstance().setServiceResponseDataFromAdvertActivity(data);
		Intent intent = new Intent();
		intent.putExtra(BaseActivity.KEY_SERVICE_RESPOND, true);
		// The extra flag tells the caller that the data is waiting in State.
		setResult(102, intent);
		finish();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public void setAdvert(final AdType type, final Bitmap bitmap) {
		// Only fullscreen updates are used; isShowingScanAdverts returns false, so the viewer
		// sends no scan adverts here.
		if (type == AdType.FULLSCR) {
			if (bitmap == null) {
				// A null bitmap means the viewer found no fullscreen advert or image, so the
				// advert screen closes.
				finish();
			} else {
				// setAdvert is called from the viewer's background thread, so the view update is
				// posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						advertImageView.setImageBitmap(bitmap);
					}
				});
			}
		}
	}

	@Override
	public void setGpsEnabled(boolean isEnabled) {
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch or key press dismisses the advert.
		finish();
	}
}
