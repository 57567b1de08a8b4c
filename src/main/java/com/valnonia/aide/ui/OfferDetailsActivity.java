package com.valnonia.aide.ui;

// SKELETON: to be written for real
public class OfferDetailsActivity extends BaseActivity {
	@Override
	protected Module getModule() {
		return Module.OFFERS;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	protected com.valnonia.aide.types.OfferData getOfferData() {
		return null;
	}
}
