/*
 * Base screen for the app's activities, built on the YouTube player activity, giving every
 * subclass a shared layout with status indicators and a side or top menu. onCreate applies the
 * stored language and inflates that layout, and subclasses add their own views through
 * setContentLayout and name their menu entry through getModule. onResume rebuilds the menu for the
 * login state and license, refreshes the indicators, fetches adverts once their validity date has
 * passed, and starts the advert viewer, which onPause stops. A static counter of live instances
 * lets the last onDestroy stop the geo service and, when a restart is flagged, reopen the scan
 * screen. Service responses and activity results lead to navigation or to stopping the Bluetooth
 * or Wi-Fi communication service.
 */
package com.valnonia.aide.ui;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.valnonia.aide.Config;
import com.valnonia.aide.GeoState;
import com.valnonia.aide.Preferences;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.State.CommunicationType;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.net.types.ServerResponseData.ResponseType;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.bluetooth.BluetoothCommunicationService;
import com.valnonia.aide.services.geo.GeoService;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.services.wifi.WifiCommunicationService;
import com.valnonia.aide.types.AdType;
import com.valnonia.aide.types.AdvertData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.ServiceType;
import com.valnonia.aide.ui.receiver.ConnectionChangeReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements IBaseActivity so code holding the static currentActivity can push connection and GPS
 * state, adverts and service responses into the most recently resumed screen.
 */
public abstract class BaseActivity extends YouTubeBaseActivity implements
		IBaseActivity {

	/**
	 * Request code for the system discoverability prompt; onActivityResult matches it and passes
	 * the outcome to btDiscoverableResponse.
	 */
	protected static final int DISCOVERABLE_REQUEST_CODE = 101;

	/**
	 * Request code used when setAdvert starts AdvertActivity; onActivityResult matches it to look
	 * for a forwarded service response.
	 */
	public static final int ADVERT_REQUEST_CODE = 102;

	/**
	 * Boolean extra in the AdvertActivity result; when true, the response itself is read from
	 * State rather than from the intent.
	 */
	public static final String KEY_SERVICE_RESPOND = "serviceRespond";

	protected AdvertsViewer advertsViewer;

	private TextView wifiTextView;

	private TextView btTextView;

	private TextView gpsTextView;

	private TextView internetTextView;

	/**
	 * True between a successful onResume and the next onPause; it stays false while a restart is
	 * pending, because onResume then finishes instead.
	 */
	private boolean active;

	private State state;

	private HorizontalScrollView menuScrollView;

	private ScrollView vMenuScrollView;

	/**
	 * Set only in onResume and never reset in this class, so it names the last screen that resumed
	 * without a pending restart.
	 */
	public static IBaseActivity currentActivity = null;

	/**
	 * Keys are the modules whose menu entries depend on a licensed service; a module without a key
	 * is never hidden for licensing.
	 */
	public static Map<Module, ServiceType> moduleServiceMap = new HashMap<BaseActivity.Module, ServiceType>();

	private ImageView scanAdvertView;

	private List<TextView> menuItems;

	private TextView currentMenuButton;
	/**
	 * Live BaseActivity instances across all subclasses; raised in every onCreate and lowered in
	 * every onDestroy, so zero means the last screen is gone.
	 */
	static int activitiesCounter;

	static {
		// The static block adds three entries: News, Offers and Photocode entries are hidden
		// unless the license lists HOTNEWS, OFFERS or BARCODE respectively.
		moduleServiceMap.put(Module.NEWS, ServiceType.HOTNEWS);
		moduleServiceMap.put(Module.OFFERS, ServiceType.OFFERS);
		moduleServiceMap.put(Module.PHOTOCODE, ServiceType.BARCODE);
	}

	protected static enum Module {
		SCAN_BT, SCAN_WIFI, SETTINGS, NEWS, OFFERS, PHOTOCODE, CALENDAR, HISTORY, GEOSCAN
	}

	/**
	 * Compared against each entry's module while building the menu, to highlight and disable this
	 * screen's own entry.
	 */
	protected abstract Module getModule();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Raised before the language check, so a screen that finishes at once still has a matching
		// decrement in onDestroy.
		activitiesCounter++;
		state = State.getInstance();
		advertsViewer = new AdvertsViewer(this);
		String language = state.getLanguage();
		if (language == null) {
			// Finishing inside onCreate skips onResume, so the views below that were never
			// inflated are not touched.
			finish();
		} else {
			// Must precede setContentView so the layout's strings resolve in the chosen locale.
			setLanguage(language);
			setContentView(R.layout.activity_base);
			internetTextView = (TextView) findViewById(R.id.internetTextView);
			wifiTextView = (TextView) findViewById(R.id.wifiTextView);
			btTextView = (TextView) findViewById(R.id.btTextView);
			gpsTextView = (TextView) findViewById(R.id.gpsTextView);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activitiesCounter--;
		// Only the last remaining screen stops geo updates and acts on the restart flag.
		if (activitiesCounter == 0) {
			stopInternetCommunication();
			// A pending restart clears the news and offers download flags so both are fetched
			// again, clears itself, then reopens the scan screen in a new task.
			if (this.getState().isNeedsRestart()) {
				this.getState().getNewsAndOffersState()
						.setDownloadedNews(false);
				this.getState().getNewsAndOffersState()
						.setDownloadedOffers(false);
				this.getState().setNeedsRestart(false);
				Utils.openScanActivityNewTask(this, true);
			}
		}
	}

	/**
	 * Sends the STOP action to GeoService through startService, turns GPS off and resets GPS
	 * visibility and the geo mode, so the indicators turn gray.
	 */
	private void stopInternetCommunication() {
		Intent intent = new Intent(this, GeoService.class);
		intent.setAction("com.valnonia.aide.services.geo.STOP");
		startService(intent);
		Utils.turnGPSOff(this);
		getState().setGpsVisible(false);
		getState().getGeoState().setGeoCommunicationMode(GeoState.GeoCommunicationMode.NONE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// While a restart is pending every resumed screen finishes, unwinding the stack until the
		// counter in onDestroy reaches zero and the restart runs.
		if (this.getState().isNeedsRestart() == false) {
			active = true;
			currentActivity = this;
			ConnectionChangeReceiver.updateConnectionState(this);
			setGpsEnabled(state.isGpsEnabled());
			// Rebuilt on every resume because the login state or license may have changed while
			// this screen was paused.
			if (this.getState().isLoggedIn()) {
				initMenuButtons();
			} else {
				initNotLoggedMenuButtons();
			}
			// Clears a pressed highlight left by the touch that started navigation; the current
			// entry is not in menuItems, so it keeps its highlight.
			for (TextView menuItemTextView : menuItems) {
				menuItemTextView.setBackgroundColor(Color.TRANSPARENT);
			}
			// Scrolling is posted so it runs after layout, when the current entry's left or top
			// offset is known; horizontal menus scroll by left, vertical ones by top.
			if (menuScrollView != null) {
				menuScrollView.post(new Runnable() {
					@Override
					public void run() {
						if (currentMenuButton != null) {
							int left = currentMenuButton.getLeft();
							menuScrollView.scrollTo(left, 0);
						}
					}
				});
			} else if (vMenuScrollView != null) {
				vMenuScrollView.post(new Runnable() {
					@Override
					public void run() {
						if (currentMenuButton != null) {
							int top = currentMenuButton.getTop();
							vMenuScrollView.scrollTo(0, top);
						}
					}
				});
			}
			// The download is asynchronous; when it succeeds its listener calls
			// advertsViewer.restart.
			checkAdverts();
			advertsViewer.start();
			EasyTracker.getInstance().activityStart(this);

			// a pending connection request is handled on the scan screen
			if (getState().getCommunicationMode() == State.CommunicationMode.RECEIVING_ASK_FOR_PROFILE
					|| getState().getCommunicationMode() == State.CommunicationMode.RECEIVING_ASK_FOR_START_CHAT) {
				// The received-request screen handles the pending request itself, so only other
				// screens redirect; the transport flag comes from the current communication type.
				if (!(this instanceof ScanReceivedRequestActivity)) {

					boolean bluetooth = getState().getCommunicationType() == State.CommunicationType.BT;

					Utils.openScanActivity(this, bluetooth);

				}
			}
		} else {
			finish();
		}

	}

	/**
	 * Fetches adverts only when no fetch is running and the stored validity date is at or before
	 * now; for example a date of yesterday starts a fetch, one of tomorrow does nothing. The flag
	 * lives in the shared State, so screens resuming during a fetch do not start another.
	 */
	private void checkAdverts() {
		if (state.isDownloadingAdverts() == false
				&& state.getAdsValidDate().getTime() <= new Date().getTime()) {
			state.setDownloadingAdverts(true);
			// Captured here so the listener can size the downloaded bitmaps to this display.
			final Display display = getWindowManager().getDefaultDisplay();
			Sender.getAdverts(state.getAuthorizationData(),
					new ServerResponseListener() {

						@Override
						public void serverResponse(
								ServerResponseData responseData) {
							// Any other response only clears the flag and leaves the validity date
							// as it was, so the next resume retries.
							if (responseData.getType() == ResponseType.OK) {
								@SuppressWarnings("unchecked")
								List<AdvertData> adverts = (List<AdvertData>) responseData
										.getParam();
								DbAdapter dbAdapter = new DbAdapter(
										BaseActivity.this);
								SQLiteDatabase db = dbAdapter
										.getWritableDatabase();
								try {
									for (AdvertData advertData : adverts) {
										// Images are stored keyed by their media URL, so an image
										// already in the database is not downloaded again.
										if (!dbAdapter.containsImage(
												advertData.getMedia().getUrl(),
												db)) {
											Bitmap bmp = downloadAdvertBitmap(
													display, advertData);
											if (bmp != null) {
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												// Stored as JPEG at quality 100; if compression
												// fails the image is skipped and that advert gets no
												// stored image.
												if (bmp.compress(
														CompressFormat.JPEG,
														100, baos)) {
													dbAdapter.addImage(
															db,
															advertData
																	.getMedia()
																	.getUrl(),
															baos.toByteArray());
												}
											}

										}
									}

									// adverts stay valid for 30 days
									Date adsValidDate = new Date(
											new Date().getTime()
													+ 2592000000L);
									// 2592000000 ms is 30 × 24 × 3600 × 1000. The date and the
									// advert list are written to the database only for a logged-in
									// user.
									state.setAdsValidDate(adsValidDate);
									if (state.isLoggedIn()) {
										dbAdapter.setAdsValidDate(
												state.getMyUsername(),
												adsValidDate, db);
										dbAdapter.setAdverts(db,
												state.getMyUsername(), adverts);
									}
								} catch (Exception e) {
									// A failure before setAdsValidDate, including a download
									// IOException, abandons the remaining adverts and keeps the
									// old validity date, so the next resume retries; the database
									// is still closed and the flag cleared below.
									e.printStackTrace();
								}
								db.close();
								state.setDownloadingAdverts(false);
								advertsViewer.restart();
							} else {
								state.setDownloadingAdverts(false);
							}
						}
					});
		}
	}

	/**
	 * Picks the target size by advert type: FULLSCR uses the whole display, SCAN_VERT a square of
	 * 90% of the display width, e.g. 720 px gives 648 × 648. Other types return null, so the
	 * caller stores no image for them.
	 */
	private Bitmap downloadAdvertBitmap(Display display, AdvertData advertData)
			throws IOException {
		final String urlPath = advertData.getMedia().getUrl();
		int height, width;
		if (advertData.getType() == AdType.FULLSCR) {
			height = display.getHeight();
			width = display.getWidth();
		} else if (advertData.getType() == AdType.SCAN_VERT) {
			height = (int) (display.getWidth() * 0.9);
			width = (int) (display.getWidth() * 0.9);
		} else {
			return null;
		}
		Bitmap bitmap = Utils.downloadBitmap(urlPath, width, height);
		// A null bitmap is only logged; the caller skips storing it.
		if (bitmap == null) {
			Utils.log("bitmap is null");
		}
		return bitmap;
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		// Adverts run only while the screen is in the foreground; onResume starts the viewer
		// again.
		advertsViewer.stop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean isActive() {
		return active;
	}

	/**
	 * Menu for a logged-in user. menuItems is recreated first because each init method below
	 * appends to it, and the layout decides whether the menu scrolls horizontally or vertically.
	 */
	private void initMenuButtons() {
		menuItems = new ArrayList<TextView>();
		View scrollView = findViewById(R.id.menuScrollView);
		if (scrollView instanceof HorizontalScrollView) {
			menuScrollView = (HorizontalScrollView) scrollView;
		} else {
			vMenuScrollView = (ScrollView) scrollView;
		}

		initMenuButton(SettingsActivity.class, R.id.menuSettingsTextView,
				Module.SETTINGS);
		// Passes btMode false, so this entry opens the scan screen in Wi-Fi mode.
		initScanMenuButton(R.id.menuScanWifiTextView, Module.SCAN_WIFI, false);
		initMenuButton(NewsActivity.class, R.id.menuNewsTextView, Module.NEWS);
		initMenuButton(OffersActivity.class, R.id.menuOffersTextView,
				Module.OFFERS);
		initMenuButton(PhotocodeActivity.class, R.id.menuPhotocodeTextView,
				Module.PHOTOCODE);
		initMenuButton(CalendarActivity.class, R.id.menuCalendarTextView,
				Module.CALENDAR);
		initMenuButton(HistoryActivity.class, R.id.menuHistoryTextView,
				Module.HISTORY);
		initGeoscanMenuButton();

		final TextView logoutTextView = (TextView) findViewById(R.id.menuLogoutTextView);
		logoutTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		});
		// Returns false so the click listener still fires; the touch handler only drives the
		// pressed highlight.
		logoutTextView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					logoutTextView.setBackgroundColor(getResources().getColor(
							R.color.menu_in));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					logoutTextView.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});

	}

	/**
	 * Menu for a guest: entries that need an account open the login screen and finish this one,
	 * while News, Offers and Photocode keep their normal behaviour. REORDER_TO_FRONT brings an
	 * existing login screen forward instead of stacking a new one.
	 */
	private void initNotLoggedMenuButtons() {
		OnClickListener redirectToLoginListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseActivity.this,
						LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
		};
		menuItems = new ArrayList<TextView>();
		View scrollView = findViewById(R.id.menuScrollView);
		if (scrollView instanceof HorizontalScrollView) {
			menuScrollView = (HorizontalScrollView) scrollView;
		} else {
			vMenuScrollView = (ScrollView) scrollView;
		}

		findViewById(R.id.menuSettingsTextView).setOnClickListener(
				redirectToLoginListener);
		findViewById(R.id.menuScanWifiTextView).setOnClickListener(
				redirectToLoginListener);
		initMenuButton(NewsActivity.class, R.id.menuNewsTextView, Module.NEWS);
		initMenuButton(OffersActivity.class, R.id.menuOffersTextView,
				Module.OFFERS);
		initMenuButton(PhotocodeActivity.class, R.id.menuPhotocodeTextView,
				Module.PHOTOCODE);
		findViewById(R.id.menuCalendarTextView).setOnClickListener(
				redirectToLoginListener);
		findViewById(R.id.menuHistoryTextView).setOnClickListener(
				redirectToLoginListener);
		findViewById(R.id.menuGeoscanTextView).setOnClickListener(
				redirectToLoginListener);

		final TextView logoutTextView = (TextView) findViewById(R.id.menuLogoutTextView);
		// The logout entry is relabelled and reused as the login entry.
		logoutTextView.setText(R.string.login);
		logoutTextView.setOnClickListener(redirectToLoginListener);
		logoutTextView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					logoutTextView.setBackgroundColor(getResources().getColor(
							R.color.menu_in));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					logoutTextView.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});

	}

	/**
	 * Stops the scan service, clears the stored login, marks the next launch as first use and
	 * stops geo updates. CLEAR_TOP closes screens above an existing login screen in its task
	 * before it is shown.
	 */
	private void logout() {
		stopCommunicationService();
		Preferences pref = new Preferences(this);
		pref.setLoggedIn(null);
		getState().setLoggedIn(false);
		Config.firstUse = true;
		stopInternetCommunication();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		Toast.makeText(this, R.string.logout_success, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Same teardown as logout except first use is not set; the isLoggedIn guard makes any call
	 * after the first do nothing.
	 */
	public void sessionExpired() {
		if (this.getState().isLoggedIn()) {
			stopCommunicationService();
			Preferences pref = new Preferences(this);
			pref.setLoggedIn(null);
			getState().setLoggedIn(false);
			stopInternetCommunication();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			Utils.showToastOnUIThread(R.string.session_expired,
					BaseActivity.this);
			finish();
		}
	}

	/**
	 * Wires one menu entry: highlighted and disabled when it is this screen's module, otherwise
	 * added to menuItems. A click logs an analytics event and brings the target screen forward
	 * with REORDER_TO_FRONT. The entry is hidden when its module maps to a service that the
	 * license does not list.
	 */
	private void initMenuButton(
			final Class<? extends BaseActivity> activityClass, int id,
			final Module module) {
		final TextView textView = (TextView) findViewById(id);
		textView.setBackgroundColor(module == getModule() ? getResources()
				.getColor(R.color.menu_in) : Color.TRANSPARENT);
		textView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					textView.setBackgroundColor(getResources().getColor(
							R.color.menu_in));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					textView.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("UI ACTION",
						"PRESS MENU BUTTON", module.name(), 0L);
				Intent intent = new Intent(BaseActivity.this, activityClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}

		});
		if (getModule() == module) {
			// A disabled view gets no clicks, so pressing the current screen's entry does nothing.
			textView.setEnabled(false);
			currentMenuButton = textView;
		} else {
			menuItems.add(textView);
		}
		LicenseData licenseData = getState().getLicenseData();
		if (licenseData == null) {
			// Without license data the screen finishes, though the remaining entries are still set
			// up by the caller.
			finish();

		} else if (moduleServiceMap.containsKey(module)
				&& !licenseData.getActiveServices().contains(
						moduleServiceMap.get(module))) {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same wiring as initMenuButton, but a click opens the scan screen in the given mode through
	 * Utils and finishes the current screen when it is ScanChooseTypeActivity.
	 */
	private void initScanMenuButton(int id, final Module module,
			final boolean btMode) {
		final TextView textView = (TextView) findViewById(id);
		textView.setBackgroundColor(module == getModule() ? getResources()
				.getColor(R.color.menu_in) : Color.TRANSPARENT);
		textView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					textView.setBackgroundColor(getResources().getColor(
							R.color.menu_in));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					textView.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("UI ACTION",
						"PRESS MENU BUTTON", module.name(), 0L);
				Utils.openScanActivity(BaseActivity.this, btMode);
				if (BaseActivity.this instanceof ScanChooseTypeActivity) {

					finish();
				}
			}
		});
		if (getModule() == module) {
			textView.setEnabled(false);
			currentMenuButton = textView;
		} else {
			menuItems.add(textView);
		}
		LicenseData licenseData = getState().getLicenseData();
		// SCAN_WIFI gets no key in the static block, so this check leaves the entry visible unless
		// the map gains one.
		if (moduleServiceMap.containsKey(module)
				&& !licenseData.getActiveServices().contains(
						moduleServiceMap.get(module))) {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same wiring for the Geoscan entry; a click opens it through Utils and finishes the current
	 * screen when it is GeoscanStartActivity.
	 */
	private void initGeoscanMenuButton() {
		final TextView textView = (TextView) findViewById(R.id.menuGeoscanTextView);
		textView.setBackgroundColor(Module.GEOSCAN == getModule() ? getResources().getColor(
				R.color.menu_in) : Color.TRANSPARENT);
		textView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					textView.setBackgroundColor(getResources().getColor(
							R.color.menu_in));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					textView.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
				return false;
			}
		});
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("UI ACTION",
						"PRESS MENU BUTTON", Module.GEOSCAN.name(), 0L);
				Utils.openGeoscanActivity(BaseActivity.this);
				if (BaseActivity.this instanceof GeoscanStartActivity) {

					finish();
				}
			}
		});
		if (getModule() == Module.GEOSCAN) {
			textView.setEnabled(false);
			currentMenuButton = textView;
		} else {
			menuItems.add(textView);
		}
		LicenseData licenseData = getState().getLicenseData();
		// GEOSCAN gets no key in the static block, so this entry is not hidden for licensing.
		if (moduleServiceMap.containsKey(Module.GEOSCAN)
				&& !licenseData.getActiveServices().contains(
						moduleServiceMap.get(Module.GEOSCAN))) {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Subclass content goes into the content frame of the base layout; if that frame is missing
	 * the base layout is set again first. Inflating with attachToRoot false and then addView
	 * appends the view, so calling this twice stacks both layouts.
	 */
	protected void setContentLayout(int id) {
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content);
		if (frameLayout == null) {
			setContentView(R.layout.activity_base);
			frameLayout = (FrameLayout) findViewById(R.id.content);
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		frameLayout.addView(inflater.inflate(id, frameLayout, false));
	}

	/**
	 * Runs on the UI thread, so it can be called from any thread. Each indicator is green only
	 * when its link is up and State marks the feature in use; for example Wi-Fi on but not visible
	 * shows gray. Losing Wi-Fi while in Wi-Fi mode stops the communication service.
	 */
	@Override
	public void setConnectionState(final boolean wifiEnabled,
			final boolean internetEnabled, final boolean btEnabled) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Resources r = getResources();
				internetTextView
						.setTextColor(r.getColor((internetEnabled && state.getGeoState().isGeoCommunicationRun()) ? R.color.green
								: R.color.gray));
				wifiTextView
						.setTextColor(r.getColor((wifiEnabled && state
								.isWifiVisible()) ? R.color.green : R.color.gray));
				btTextView
						.setTextColor(r.getColor((btEnabled && state
								.isBluetoothVisible()) ? R.color.green
								: R.color.gray));
				// if connection has change stop current scanning process
				if (!wifiEnabled
						&& getState().getCommunicationType() == CommunicationType.WIFI) {
					stopCommunicationService();
				}
			}
		});
	}

	protected State getState() {
		return state;
	}

	@Override
	public void setBtDiscoverable() {
		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
				Config.BT_DISCOVERABLE_TIME);
		startActivityForResult(discoverableIntent, DISCOVERABLE_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == DISCOVERABLE_REQUEST_CODE) {
			// The discoverability prompt returns the granted duration as the result code when
			// accepted and RESULT_CANCELED (0) when refused, so above zero means success.
			btDiscoverableResponse(resultCode > 0);
		} else if (requestCode == ADVERT_REQUEST_CODE) {
			// The advert result carries only a flag; the response itself is kept in State by the
			// advert screen.
			if (data != null) {
				boolean hasServiceData = data.getBooleanExtra(KEY_SERVICE_RESPOND, false);
				if (hasServiceData) {
					ServiceResponseData responseData = getState().getServiceResponseDataFromAdvertActivity();
					serviceResponse(responseData);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A refused prompt stops communication only in Bluetooth mode.
	 */
	protected void btDiscoverableResponse(boolean discoverableSuccess) {
		if (!discoverableSuccess
				&& state.getCommunicationType() == CommunicationType.BT) {
			stopCommunicationService();
		}
	}

	/**
	 * Routes the action to the Bluetooth service in BT mode and to the Wi-Fi service for any other
	 * type; extras, when given, ride on the same intent.
	 */
	protected void sendActionToCommunicationService(String action, Bundle bundle) {
		CommunicationType communicationType = state.getCommunicationType();
		Class<? extends Service> serviceClass = communicationType == CommunicationType.BT ? BluetoothCommunicationService.class
				: WifiCommunicationService.class;
		Intent intent = new Intent(this, serviceClass);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		intent.setAction(action);
		startService(intent);
	}

	protected void sendActionToGeoService(String action, Bundle bundle) {
		Intent intent = new Intent(this, GeoService.class);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		intent.setAction(action);
		startService(intent);
	}

	protected void stopCommunicationService() {
		sendActionToCommunicationService(CommunicationService.ACTION_STOP_SCAN,
				null);
	}

	/**
	 * SERVICE_STOPPED refreshes the indicators and FOUND_USER shows a toast. A profile request
	 * sets userWantsExchangeProfiles true and a chat request sets it false; both then open the
	 * received-request screen with the current transport. Other actions are ignored.
	 */
	@Override
	public void serviceResponse(ServiceResponseData serviceResponseData) {
		switch (serviceResponseData.getAction()) {
		case SERVICE_STOPPED:
			ConnectionChangeReceiver.updateConnectionState(this);
			break;
		case FOUND_USER:
			Utils.showToastOnUIThread(R.string.found_user, this);
			break;
		case RECEIVED_ASK_FOR_PROFILE: {
			getState().setUserWantsExchangeProfiles(true);
			Bundle extras = new Bundle();
			boolean bluetooth = getState().getCommunicationType() == State.CommunicationType.BT;
			extras.putBoolean(ScanActivity.KEY_BLUETOOTH, bluetooth);

			goTo(ScanReceivedRequestActivity.class, extras);
			break;
		}
		case RECEIVED_ASK_FOR_START_CHAT: {
			getState().setUserWantsExchangeProfiles(false);
			Bundle extras = new Bundle();
			boolean bluetooth = getState().getCommunicationType() == State.CommunicationType.BT;

			extras.putBoolean(ScanActivity.KEY_BLUETOOTH, bluetooth);

			goTo(ScanReceivedRequestActivity.class, extras);
			break;
		}
		default:
			break;
		}
	}

	protected void goToAndFinish(Class<? extends Activity> cls, Bundle extras) {
		goTo(cls, extras);
		this.finish();
	}

	protected void goTo(Class<? extends Activity> cls, Bundle extras) {
		Intent intent = new Intent(this, cls);
		// NO_ANIMATION makes the switch between screens instant.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	protected void goToAndFinish(Class<? extends Activity> cls) {
		goToAndFinish(cls, null);
	}

	@Override
	public void setAdvert(AdType type, final Bitmap bitmap) {
		if (isShowingScanAdverts() && type == AdType.SCAN_VERT) {
			if (scanAdvertView == null) {
				scanAdvertView = (ImageView) findViewById(R.id.scanAdvertImageView);
			}
			if (scanAdvertView != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						scanAdvertView.setImageBitmap(bitmap);
					}
				});
			}
		} else if (type == AdType.FULLSCR) {
			if (bitmap != null) {
				Intent intent = new Intent(this, AdvertActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, ADVERT_REQUEST_CODE);
			}
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each user interaction is reported to the advert viewer.
		advertsViewer.interact();
	}

	/**
	 * Compares the stored name with the localized language names and maps it to a code, e.g. the
	 * German name gives "de"; anything unmatched falls back to "pl". The configuration is updated
	 * only when the default language differs, and it is applied to the application's resources so
	 * later screens share it.
	 */
	private void setLanguage(String lang) {

		if (lang.equals(getString(R.string.english))) {
			lang = "en";
		} else if (lang.equals(getString(R.string.russian))) {
			lang = "ru";
		} else if (lang.equals(getString(R.string.german))) {
			lang = "de";
		} else if (lang.equals(getString(R.string.spanish))) {
			lang = "es";
		} else if (lang.equals(getString(R.string.portugal))) {
			lang = "pt";
		} else if (lang.equals(getString(R.string.french))) {
			lang = "fr";
		} else if (lang.equals(getString(R.string.italian))) {
			lang = "it";
		}else {
			lang = "pl";
		}
		Locale locale = new Locale(lang);
		if (!Locale.getDefault().getLanguage().equals(locale.getLanguage())) {
			Locale.setDefault(locale);
			Configuration localeSettings = new Configuration();
			localeSettings.locale = locale;
			getApplicationContext().getResources().updateConfiguration(
					localeSettings, null);
		}
	}

	/**
	 * Stores the flag, then recolors the indicator on the UI thread; it turns green only when GPS
	 * is enabled and State marks it visible.
	 */
	@Override
	public void setGpsEnabled(final boolean enabled) {
		state.setGpsEnabled(enabled);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gpsTextView.setTextColor(getResources().getColor(
						((enabled && state.isGpsVisible()) ? R.color.green : R.color.gray)));
			}
		});

	}
}
