/*
 * Details screen for a photocode offer that closes itself after the offer's display time, given in
 * seconds, and returns its intent as an OK result. A display time of zero or less keeps the screen
 * open.
 */
package com.valnonia.aide.ui;

import android.os.Bundle;
import android.os.CountDownTimer;

public class PhotocodeOfferDetailsActivity extends OfferDetailsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDisplayTimer(getOfferData().getDisplayTime());
		setResult(RESULT_OK, getIntent());
	}

	private void initDisplayTimer(long time) {
		if (time > 0L) {
			long timeInMillis = time * 1000L;
			// The total is one millisecond longer than the interval. For example, 5 seconds gives
			// 5001 ms with a 5000 ms step, and onFinish calls finish after about five seconds.
			new CountDownTimer(timeInMillis + 1, timeInMillis) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					finish();
				}
			}.start();
		}
	}

	@Override
	protected Module getModule() {
		return Module.PHOTOCODE;
	}
}
