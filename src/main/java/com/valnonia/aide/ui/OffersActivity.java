/*
 * Shows a list of offers from the server, optionally narrowed by the device location. The toggle
 * starts or stops GeoService. Each LOCATION_UPDATED reply in serviceResponse calls populateOffers,
 * which first draws any offers cached in the shared state and then asks Sender for a fresh list,
 * passing this activity as the listener. serverResponse stores the reply in state, redraws on the
 * UI thread and clears inRequest so the next populate call can send again. A tapped row opens a
 * details screen with its OfferData as a serializable extra.
 */
package com.valnonia.aide.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valnonia.aide.R;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.services.geo.GeoService;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.GeolocalizationData;
import com.valnonia.aide.types.OfferData;
import com.valnonia.aide.ui.adapter.NewsOrOffersAdapter;

import java.util.Collections;
import java.util.List;

public class OffersActivity extends BaseActivity implements ServerResponseListener {

	/**
	 * Extra key for a list of offers, used by PhotocodeActivity to hand several offers to
	 * PhotocodeOfferActivity.
	 */
	public static final String KEY_OFFERS = "offers";

	/**
	 * Allows at most one getOffers request at a time. It is set in populateOffers and cleared in
	 * serverResponse, which posts its UI work with runOnUiThread and so may run on another thread;
	 * volatile makes the cleared value visible.
	 */
	private volatile boolean inRequest = false;

	private ListView offersListView;
	private ToggleButton runToggleButton;

	private LinearLayout statusLayout;
	private TextView statusTextView;
	private ProgressBar statusProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the news layout, so the views below are found by their news IDs and only the
		// titles are changed.
		setContentLayout(R.layout.activity_news);

		((TextView) findViewById(R.id.title1)).setText(R.string.find_offers_gps);
		((TextView) findViewById(R.id.titleTextView)).setText(R.string.offers_title);
		((TextView) findViewById(R.id.descriptionTextView)).setText(R.string.offers_description);

		offersListView = (ListView) findViewById(R.id.newsListView);

		statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
		statusTextView = (TextView) findViewById(R.id.statusTextView);
		statusProgressBar = (ProgressBar) findViewById(R.id.statusProgressBar);

		// Goes through the overridable onOfferSelected, which lets a subclass choose another
		// details screen.
		offersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onOfferSelected(parent, position, OfferDetailsActivity.class);
			}
		});

		runToggleButton = (ToggleButton) findViewById(R.id.runToggleButton);
		// The listener also fires when onResume calls setChecked with a value that differs from
		// the current one, so restoring the state can start or stop the service.
		runToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onRunButtonChanged(isChecked);
			}
		});
	}

	/**
	 * Unchecking also reloads the offers. Because the toggle is already off at that point, the
	 * request is sent without location data.
	 */
	private void onRunButtonChanged(boolean isChecked) {
		Intent intent = new Intent(OffersActivity.this, GeoService.class);
		if (isChecked) {
			intent.setAction("com.valnonia.aide.services.geo.START");
		} else {
			intent.setAction("com.valnonia.aide.services.geo.STOP");
			populateOffers();
		}
		// Both cases go through startService, and the action string tells GeoService whether to
		// start or stop.
		startService(intent);
	}

	protected void onOfferSelected(AdapterView<?> parent, int position,
			Class<? extends OfferDetailsActivity> clazz) {

		// The adapter is built from OfferData lists, so the item at that position casts to
		// OfferData.
		OfferData offerData = (OfferData) parent.getItemAtPosition(position);
		Intent intent = new Intent(OffersActivity.this, clazz);
		Bundle extras = new Bundle();
		extras.putSerializable("offer_data", offerData);
		intent.putExtras(extras);

		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hiding the list and showing it again requests a new layout pass for it.
		offersListView.setVisibility(View.GONE);
		offersListView.setVisibility(View.VISIBLE);

		// Brings the toggle in line with the stored GPS visibility; a change fires the listener
		// set in onCreate.
		runToggleButton.setChecked(getState().isGpsVisible());
	}

	protected void populateOffers() {
		if (!inRequest) {
			inRequest = true;

			// Cached offers are shown at once while the fresh request runs. With no cache, the
			// status layout with its progress bar is shown instead.
			if (getState().getNewsAndOffersState().isDownloadedOffers()) {
				List<OfferData> offersList = getState().getNewsAndOffersState().getOffersList();
				offersListView.setAdapter(new NewsOrOffersAdapter(this, offersList));

				if (!offersList.isEmpty()) {
					statusLayout.setVisibility(View.GONE);
				} else {
					statusProgressBar.setVisibility(View.GONE);
					statusTextView.setText(R.string.empty_list);
				}
			} else {
				statusLayout.setVisibility(View.VISIBLE);
			}

			Location location = getState().getLocation();
			GeolocalizationData geolocalizationData = null;
			// A position is sent only when a fix exists and the toggle is on; otherwise null is
			// passed and the request carries no location.
			if (location != null && runToggleButton.isChecked()) {
				geolocalizationData = new GeolocalizationData(location.getLongitude(),
						location.getLatitude());
			}
			// The reply arrives in serverResponse, which clears inRequest.
			Sender.getOffers(getState().getAuthorizationData(), geolocalizationData, this);
		}
	}

	protected void displayOffers(List<OfferData> offersList) {
		// Reverses the given list object itself, not a copy, before binding it.
		Collections.reverse(offersList);
		offersListView.setAdapter(new NewsOrOffersAdapter(this, offersList));

		if (!offersList.isEmpty()) {
			statusLayout.setVisibility(View.GONE);
		} else {
			statusProgressBar.setVisibility(View.GONE);
			statusTextView.setText(R.string.empty_list);
		}
	}

	@SuppressWarnings("unused")
	private void setOffersNotification() {
		// Both the fixed notification id 4 and FLAG_UPDATE_CURRENT mean a repeat call updates the
		// one notification rather than adding another.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getText(R.string.offers));
		Intent intent = new Intent(this, OffersActivity.class);

		// The task stack makes tapping the notification reopen this activity.
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
		stackBuilder.addNextIntent(intent);
		PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pIntent);
		notificationManager.notify(4, mBuilder.getNotification());
	}

	@Override
	protected Module getModule() {
		return Module.OFFERS;
	}

	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}

	@Override
	public void serverResponse(ServerResponseData responseData) {
		// OK caches the list and draws it. Any other type hides the status area and shows a
		// communication error toast.
		switch (responseData.getType()) {
		case OK:
			@SuppressWarnings("unchecked")
			final List<OfferData> offersList = (List<OfferData>) responseData.getParam();
			getState().getNewsAndOffersState().setDownloadedOffers(true);
			getState().getNewsAndOffersState().setOffersList(offersList);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayOffers(offersList);
				}
			});
			break;
		default:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusLayout.setVisibility(View.GONE);
					Toast.makeText(OffersActivity.this, R.string.communication_error,
							Toast.LENGTH_LONG).show();
				}
			});
			break;
		}
		// Runs right after the Runnable is posted, possibly before it has run, so a new request
		// can start while the previous result is still being drawn.
		inRequest = false;
	}

	@Override
	public void serviceResponse(ServiceResponseData responseData) {
		switch (responseData.getAction()) {
		// Every location update triggers a reload, which populateOffers skips while a request is
		// still pending.
		case LOCATION_UPDATED:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					populateOffers();
				}
			});
			break;
		default:
			super.serviceResponse(responseData);
			break;
		}
	}
}
