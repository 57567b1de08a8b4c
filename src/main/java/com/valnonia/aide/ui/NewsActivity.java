package com.valnonia.aide.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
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
import com.valnonia.aide.types.NewsData;
import com.valnonia.aide.ui.adapter.NewsOrOffersAdapter;

import java.util.List;

/**
 * Lists the hot news, near the user while the GPS toggle is on: the twin of OffersActivity on the
 * same layout. Server replies may arrive off the UI thread, so every view change they cause is
 * posted with runOnUiThread.
 */
public class NewsActivity extends BaseActivity implements ServerResponseListener {

	/**
	 * Guards against overlapping news requests. It is set in populateNews and cleared in
	 * serverResponse, which may run on another thread, hence volatile.
	 */
	private volatile boolean inRequest = false;

	private ListView newsListView;
	private ToggleButton runToggleButton;

	private LinearLayout statusLayout;
	private TextView statusTextView;
	private ProgressBar statusProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_news);

		((TextView) findViewById(R.id.title1)).setText(R.string.find_news_gps);
		((TextView) findViewById(R.id.titleTextView)).setText(R.string.news_title);
		((TextView) findViewById(R.id.descriptionTextView)).setText(R.string.news_description);

		newsListView = (ListView) findViewById(R.id.newsListView);

		statusLayout = (LinearLayout) findViewById(R.id.statusLayout);
		statusTextView = (TextView) findViewById(R.id.statusTextView);
		statusProgressBar = (ProgressBar) findViewById(R.id.statusProgressBar);

		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle extras = new Bundle();
				extras.putSerializable(NewsDetailsActivity.KEY_NEWS_DATA,
						(NewsData) parent.getItemAtPosition(position));
				startActivity(new Intent(NewsActivity.this, NewsDetailsActivity.class).putExtras(extras));
			}
		});

		runToggleButton = (ToggleButton) findViewById(R.id.runToggleButton);
		runToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent intent = new Intent(NewsActivity.this, GeoService.class);
				if (isChecked) {
					intent.setAction("com.valnonia.aide.services.geo.START");
				} else {
					intent.setAction("com.valnonia.aide.services.geo.STOP");
					// Refreshes at once without location, as OffersActivity does.
					populateNews();
				}
				startService(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setChecked notifies the listener only when the state changes: the layout's toggle starts
		// checked, so with GPS off the first resume unchecks it and loads the news.
		runToggleButton.setChecked(getState().isGpsVisible());
	}

	private void populateNews() {
		if (!inRequest) {
			inRequest = true;

			// A cached list is shown straight away, but a fresh request is still sent below.
			if (getState().getNewsAndOffersState().isDownloadedNews()) {
				displayNews(getState().getNewsAndOffersState().getNewsList());
			} else {
				statusLayout.setVisibility(View.VISIBLE);
			}

			Location location = getState().getLocation();
			GeolocalizationData geolocalizationData = null;
			// Coordinates are sent only while the GPS toggle is on and a fix exists.
			if (location != null && runToggleButton.isChecked()) {
				geolocalizationData = new GeolocalizationData(location.getLongitude(),
						location.getLatitude());
			}
			Sender.getNews(getState().getAuthorizationData(), geolocalizationData, this);
		}
	}

	private void displayNews(List<NewsData> newsList) {
		newsListView.setAdapter(new NewsOrOffersAdapter(this, newsList));

		if (!newsList.isEmpty()) {
			statusLayout.setVisibility(View.GONE);
		} else {
			statusProgressBar.setVisibility(View.GONE);
			statusTextView.setText(R.string.empty_list);
		}
	}

	@Override
	protected Module getModule() {
		return Module.NEWS;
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
			final List<NewsData> newsList = (List<NewsData>) responseData.getParam();
			getState().getNewsAndOffersState().setDownloadedNews(true);
			getState().getNewsAndOffersState().setNewsList(newsList);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayNews(newsList);
				}
			});
			break;
		default:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusLayout.setVisibility(View.GONE);
					Toast.makeText(NewsActivity.this, R.string.communication_error,
							Toast.LENGTH_LONG).show();
				}
			});
			break;
		}
		inRequest = false;
	}

	@Override
	public void serviceResponse(ServiceResponseData responseData) {
		switch (responseData.getAction()) {
		case LOCATION_UPDATED:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					populateNews();
				}
			});
			break;
		default:
			super.serviceResponse(responseData);
			break;
		}
	}
}
