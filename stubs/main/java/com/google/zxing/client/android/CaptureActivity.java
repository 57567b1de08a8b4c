/*
 * Stand-in for the bundled barcode scanner's CaptureActivity (the camera can't be had here): it
 * finishes at once with RESULT_OK and the text set by setNextResult under "key_url_result", or
 * with RESULT_CANCELED when none is set.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
	public static final String KEY_URL_RESULT = "key_url_result";

	private static String nextResult;

	public static void setNextResult(String text) {
		nextResult = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (nextResult == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(KEY_URL_RESULT, nextResult));
			nextResult = null;
		}
		finish();
	}
}
