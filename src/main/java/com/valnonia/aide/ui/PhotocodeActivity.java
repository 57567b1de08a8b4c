/*
 * Scans a QR code with the ZXing CaptureActivity and sends the scanned link to the server through
 * Sender.getPhotocodeOffer. The reply is routed by the number of offers it holds: none opens the
 * link in a browser, one opens the photocode details screen, and several open the photocode list
 * screen. SERVER_ERROR also falls back to the browser, and any other failure shows a toast.
 */
package com.valnonia.aide.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.zxing.client.android.CaptureActivity;
import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.OfferData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PhotocodeActivity extends BaseActivity implements ServerResponseListener {

	/**
	 * Holds the scanned link from onActivityResult until serverResponse needs it for the browser
	 * fallback.
	 */
	private String link;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_photocode);

		Button startScanButton = (Button) findViewById(R.id.startScanButton);
		startScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected Module getModule() {
		return Module.PHOTOCODE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 0) {
			// A cancelled scan returns another result code, and then nothing is sent.
			if (resultCode == RESULT_OK) {
				link = intent.getStringExtra("key_url_result");

				Sender.getPhotocodeOffer(link, getState().getAuthorizationData(),
						getState().getLicenseData(), this);
			}
		}
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public void serverResponse(ServerResponseData responseData) {
		switch (responseData.getType()) {
		case OK:
			@SuppressWarnings("unchecked")
			ArrayList<OfferData> offers = (ArrayList<OfferData>) responseData.getParam();
			if (offers.isEmpty()) {
				openLinkOnBrowser();
			} else if (offers.size() == 1) {
				Bundle extras = new Bundle();
				extras.putSerializable("offer_data", offers.get(0));
				goTo(PhotocodeOfferDetailsActivity.class, extras);
			} else {
				Bundle extras = new Bundle();
				// PhotocodeOfferActivity reads this list from its intent under the same key.
				extras.putSerializable(OffersActivity.KEY_OFFERS, offers);
				goTo(PhotocodeOfferActivity.class, extras);
			}
			break;
		case SERVER_ERROR:
			openLinkOnBrowser();
			break;
		default:
			Utils.showToastOnUIThread(R.string.communication_error, this);
		}
	}

	private void openLinkOnBrowser() {
		URL url;
		try {
			// The URL constructor rejects text without a known protocol. For example, a scan of
			// "hello" throws MalformedURLException and shows the wrong_photocode toast instead of
			// opening a browser.
			url = new URL(link);
			link = url.toString();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(browserIntent);
		} catch (MalformedURLException e) {
			Utils.showToastOnUIThread(R.string.wrong_photocode, this);
		}
	}
}
