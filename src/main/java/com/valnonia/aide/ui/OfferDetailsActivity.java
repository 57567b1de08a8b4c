package com.valnonia.aide.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.types.OfferData;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one offer handed in under "offer_data": title, message and medium as on the news details
 * screen, then the promo code, the regular and the user's price and the discount, each only when
 * the offer has it.
 */
public class OfferDetailsActivity extends BaseActivity {

	private OfferData offerData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_news_details);

		offerData = (OfferData) getIntent().getSerializableExtra("offer_data");
		NewsDetailsActivity.showDetails(this, offerData.getTitle(), offerData.getMsg(), offerData.getMedia());

		List<String> terms = new ArrayList<String>();
		if (offerData.getPromoCode() != null) {
			terms.add(offerData.getPromoCode());
		}
		if (offerData.getRegularPrice() > 0) {
			terms.add(String.format("%.2f \u2192 %.2f", offerData.getRegularPrice(), offerData.getUserPrice()));
		}
		if (offerData.getDiscount() > 0) {
			terms.add(getString(R.string.discount_formatted, offerData.getDiscount()));
		}
		if (!terms.isEmpty()) {
			TextView infoTextView = (TextView) findViewById(R.id.infoTextView);
			infoTextView.setText(TextUtils.join("\n", terms));
			infoTextView.setVisibility(View.VISIBLE);
		}
	}

	protected OfferData getOfferData() {
		return offerData;
	}

	@Override
	protected Module getModule() {
		return Module.OFFERS;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}
}
