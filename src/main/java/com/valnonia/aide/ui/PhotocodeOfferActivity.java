/*
 * Reuses the OffersActivity screen for offers that came from a photocode scan. populateOffers
 * takes the list from the intent extras or from the saved instance state instead of asking the
 * server. The intent is replaced after it is read, and the list is kept in a field that is saved
 * on recreation. Taps open PhotocodeOfferDetailsActivity.
 */
package com.valnonia.aide.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;

import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.types.OfferData;

import java.util.ArrayList;

public class PhotocodeOfferActivity extends OffersActivity implements ServerResponseListener {

	public static final String PHOTOCODE_OFFERS = "photocodeoffers";

	private ArrayList<OfferData> offers;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent receives no saved state; this class restores only its own offers list from
		// the bundle.
		super.onCreate(null);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(PHOTOCODE_OFFERS)) {
				offers = (ArrayList<OfferData>) savedInstanceState.get(PHOTOCODE_OFFERS);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PHOTOCODE_OFFERS, offers);
	}

	@Override
	protected void populateOffers() {
		if (hasPhotocodeOffers()) {
			offers = getPhotocodeOffers();
			// Clean intent so offers displayed by this activity wouldn't be displayed once again
			// after resume
			setIntent(new Intent(this, PhotocodeOfferActivity.class));
		}
		// An empty list closes the screen. A null field, with nothing in the intent or saved
		// state, leaves the screen as it is.
		if (offers != null) {
			if (offers.isEmpty()) {
				finish();
			} else {
				displayOffers(offers);
			}
		}
	}

	private boolean hasPhotocodeOffers() {
		return getIntent().getExtras() != null
				&& getIntent().getExtras().getSerializable(KEY_OFFERS) != null;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<OfferData> getPhotocodeOffers() {
		return (ArrayList<OfferData>) getIntent().getExtras().getSerializable(KEY_OFFERS);
	}

	@Override
	protected Module getModule() {
		return Module.PHOTOCODE;
	}

	@Override
	protected void onOfferSelected(AdapterView<?> parent, int position,
			Class<? extends OfferDetailsActivity> clazz) {
		// Ignores the class it is given and always opens the photocode details screen.
		super.onOfferSelected(parent, position, PhotocodeOfferDetailsActivity.class);
	}
}
