/*
 * Shows the people in the shared geolocation state as markers on a Google map, keeping only those
 * within the user-chosen maximum distance, and carries the app's common top bar and side menu with
 * connection indicators. onCreate builds the layout, menu and controls, then places the markers;
 * the distance seek bar redraws them when a drag ends. Tapping a marker's info window starts a
 * request for that person's questionnaire answers. serverResponse compares those answers with the
 * local completed questionnaire and opens the profile screen. Turning off the run toggle stops the
 * geolocation service and replaces this screen with the invisible-mode screen. Shared settings and
 * flags live in the State singleton.
 */
package com.valnonia.aide.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valnonia.aide.Config;
import com.valnonia.aide.GeoState;
import com.valnonia.aide.Preferences;
import com.valnonia.aide.ProfilesComparison;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.bluetooth.BluetoothCommunicationService;
import com.valnonia.aide.services.geo.GeoService;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.services.wifi.WifiCommunicationService;
import com.valnonia.aide.types.AdType;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.QuestionnaireAnswersData;
import com.valnonia.aide.types.UserCardAndGeolocalization;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.types.questionnaire.ComparisonResult;
import com.valnonia.aide.ui.receiver.ConnectionChangeReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoscanUsersMapActivity extends FragmentActivity implements IBaseActivity, SeekBar.OnSeekBarChangeListener,
        ServerResponseListener, GoogleMap.OnInfoWindowClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * True only between onResume and onPause; isActive reports it to callers.
     */
    private boolean active;
    private TextView gpsTextView;
    private TextView btTextView;
    private TextView wifiTextView;
    private TextView internetTextView;
    private FrameLayout contentLayout;
    private ToggleButton runToggleButton;
    private SeekBar seekBar;
    private TextView maxDistanceTextView;
    private GoogleMap map;
    /**
     * Card of the user whose info window was last tapped; serverResponse reads it when the answers
     * arrive, so it must be set before the request starts.
     */
    private UserCardData userCardData;
    private State state;
    /**
     * Menu buttons other than the current module's; onResume resets only these to a transparent
     * background.
     */
    private List<TextView> menuItems;
    /**
     * Button of the current module; onResume scrolls the menu so it is in view.
     */
    private TextView currentMenuButton;
    private HorizontalScrollView menuScrollView;
    /**
     * The pending questionnaire-answers request, if any; a new tap or cancelling the progress
     * dialog cancels it.
     */
    private AsyncTask<Void, Void, Void> task;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = State.getInstance();
        
        // The locale is applied before any layout is inflated, so the inflated views pick up
        // strings in the chosen language.
        setLanguage(state.getLanguage());
        setContentView(R.layout.activity_base);
        setContentLayout(R.layout.activity_scan);
        
        initMenuButtons();
        
        internetTextView = (TextView) findViewById(R.id.internetTextView);
        internetTextView.setTextColor(getResources().getColor(R.color.green));
        wifiTextView = (TextView) findViewById(R.id.wifiTextView);
        btTextView = (TextView) findViewById(R.id.btTextView);
        gpsTextView = (TextView) findViewById(R.id.gpsTextView);
        
        contentLayout = (FrameLayout) findViewById(R.id.contentLayout);
        
        runToggleButton = (ToggleButton) findViewById(R.id.runToggleButton);
        // The initial checked state is set before the listener is attached, so this assignment
        // does not call onRunButtonChanged.
        runToggleButton.setChecked(getState().getCommunicationMode() != State.CommunicationMode.NONE);
        runToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GeoscanUsersMapActivity.this.onRunButtonChanged(isChecked);
            }
        });
        
        // Replaces whatever activity_scan placed in contentLayout with the map layout, so the list
        // toggle and seek bar looked up below come from this layout.
        setContent(R.layout.geoscan_users_map);
        
        ToggleButton listToggleButton = (ToggleButton) findViewById(R.id.listToggleButton);
        listToggleButton.setOnCheckedChangeListener(this);
        
        // With the listener attached this calls onRunButtonChanged(true), which does nothing; only
        // unchecking leaves the screen.
        runToggleButton.setChecked(true);
        
        seekBar = (SeekBar) findViewById(R.id.maxDistanceSeekBar);
        // The seek bar is zero-based and distances start at 1 km, so a stored maximum of 10
        // becomes progress 9.
        seekBar.setProgress(getState().getMaximumDistance() - 1);
        maxDistanceTextView = (TextView) findViewById(R.id.maxDistanceTextView);
        maxDistanceTextView.setText(String.valueOf(seekBar.getProgress() + 1));
        seekBar.setOnSeekBarChangeListener(this);
        
        BaseActivity.currentActivity = this;
        // Markers cannot be drawn until the map is fetched, which is why refreshUsers is called
        // last.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setOnInfoWindowClickListener(this);
        
        refreshUsers();
    }

    
    /**
     * Filters the known geo users by straight-line distance from the current location and redraws
     * all markers from scratch.
     */
    private void refreshUsers() {
        List<UserCardAndGeolocalization> displayedUsers = new ArrayList<UserCardAndGeolocalization>();
        int maxDistance = getState().getMaximumDistance();
        for (UserCardAndGeolocalization geoUser : getState().getGeoState().getGeoUsers().values()) {
            Location myLocation = getState().getLocation();
            float[] distanceArr = new float[1];
            // distanceBetween writes the result in metres into distanceArr[0].
            Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), geoUser.getGeolocalizationData().getLatitude(),
                    geoUser.getGeolocalizationData().getLongitude(), distanceArr);
            // The metre value is turned into kilometres and compared strictly: with a maximum of
            // 5, a user 4800 m away (4.8) is shown, one 5000 m away (5.0) is not.
            if (distanceArr[0] / 1000 < maxDistance) {
                displayedUsers.add(geoUser);
            }
        }
        // Clearing first removes markers of users who moved out of range or whose entry is gone.
        map.clear();
        for (UserCardAndGeolocalization userData : displayedUsers) {
            // The marker title is the user name, and onInfoWindowClick looks the user up in
            // getGeoUsers() by that title, so a tap resolves a user only when that map is keyed by
            // the same name.
            map.addMarker(new MarkerOptions().position(
                    new LatLng(userData.getGeolocalizationData().getLatitude(), userData.getGeolocalizationData().getLongitude())).title(
                    userData.getUserCardData().getUserName()));
        }
    }


    /**
     * Only the unchecked case acts: it switches geo communication off, turns GPS off and hides GPS
     * visibility, opens the invisible screen, stops GeoService and finishes this screen.
     */
    private void onRunButtonChanged(boolean isActive) {
        if (!isActive) {
            getState().getGeoState().setGeoCommunicationMode(GeoState.GeoCommunicationMode.NONE);
            Utils.turnGPSOff(this);
            getState().setGpsVisible(false);

            Intent i = new Intent(this, GeoscanInvisibleActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            
            Intent gpsServiceIntent = new Intent(this, GeoService.class);
            gpsServiceIntent.setAction("com.valnonia.aide.services.geo.STOP");
            startService(gpsServiceIntent);
            
            finish();
        }
    }
    
    private State getState() {
        return State.getInstance();
    }

    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        // When no counted activities remain and a restart was requested, the flag is cleared first
        // and the scan screen is opened in a new task.
        if (BaseActivity.activitiesCounter == 0 && getState().isNeedsRestart()) {
            getState().setNeedsRestart(false);
            Utils.openScanActivityNewTask(this, true);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // If a restart is pending the screen closes at once, and onDestroy then handles the
        // relaunch.
        if (!getState().isNeedsRestart()) {
            if (!getState().getGeoState().isGeoCommunicationRun()) {
                // If geo communication is no longer running, unchecking the toggle calls
                // onRunButtonChanged(false), which leaves this screen for the invisible one.
                runToggleButton.setChecked(false);
            }
            overridePendingTransition(0, 0);
            active = true;
            BaseActivity.currentActivity = this;
            // Bluetooth/Wifi visibility handling
            ConnectionChangeReceiver.updateConnectionState(this);
            setGpsEnabled(state.isGpsEnabled());
            // Clears any highlight left on other menu buttons by the touch listeners.
            for (TextView menuItemTextView : menuItems) {
                menuItemTextView.setBackgroundColor(Color.TRANSPARENT);
            }
            // Scroll menu to focus on current activity
            menuScrollView.post(new Runnable() {

                @Override
                public void run() {
                    int buttonLeft = currentMenuButton.getLeft();
                    menuScrollView.scrollTo(buttonLeft, 0);
                }
            });
            
            Location location = getState().getLocation();
            // Centres the map on the current location, then applies a fixed zoom level of 12.
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            map.moveCamera(CameraUpdateFactory.zoomTo(12));
        } else {
            finish();
        }
    }

    /**
     * Maps the stored display name of a language to its language code by comparing it with
     * localized string resources; any name that does not match falls back to "pl". The
     * configuration is updated only when the code differs from the current default, so repeated
     * calls with the same language change nothing.
     */
    private void setLanguage(String selectedLanguageString) {
        String selectedLanguage = "pl";
        if (selectedLanguageString.equals(getString(R.string.english))) {
            selectedLanguage = "en";
        } else if (selectedLanguageString.equals(getString(R.string.russian))) {
            selectedLanguage = "ru";
        } else if (selectedLanguageString.equals(getString(R.string.german))) {
            selectedLanguage = "de";
        } else if (selectedLanguageString.equals(getString(R.string.spanish))) {
            selectedLanguage = "es";
        } else if (selectedLanguageString.equals(getString(R.string.portugal))) {
            selectedLanguage = "pt";
        } else if (selectedLanguageString.equals(getString(R.string.french))) {
            selectedLanguage = "fr";
        } else if (selectedLanguageString.equals(getString(R.string.italian))) {
            selectedLanguage = "it";
        }
        Locale locale = new Locale(selectedLanguage);
        if (!Locale.getDefault().getLanguage().equals(locale.getLanguage())) {
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getApplicationContext().getResources().updateConfiguration(config, null);
        }
    }

    @Override
    protected void onPause() {
        // Passing 0, 0 turns off the transition animation when the screen is left.
        overridePendingTransition(0, 0);
        active = false;
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The state is updated on every move, but the markers are redrawn only in
        // onStopTrackingTouch, so a drag causes a single redraw.
        getState().setMaximumDistance(progress + 1);
        maxDistanceTextView.setText(String.valueOf(progress + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        refreshUsers();
    }

    /**
     * Inflates a layout into the base layout's content frame and adds it next to any existing
     * children, unlike setContent, which replaces them.
     */
    protected void setContentLayout(int layoutId) {
        FrameLayout content = (FrameLayout) findViewById(R.id.content);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutId, content, false);
        content.addView(view);
    }

    /**
     * Replaces all children of contentLayout with the inflated layout; contentLayout must already
     * be looked up.
     */
    protected void setContent(int layoutId) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentLayout.removeAllViews();
        View view = layoutInflater.inflate(layoutId, contentLayout, false);
        contentLayout.addView(view);
    }

    /**
     * May be called from any thread, so the indicator colours change on the UI thread; an
     * indicator is green only when its service is active and the state marks it visible.
     */
    public void setConnectionState(final boolean wifiServiceActive, boolean internetServiceActive, final boolean btServiceActive) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources r = GeoscanUsersMapActivity.this.getResources();
                wifiTextView.setTextColor(r.getColor((wifiServiceActive && state.isWifiVisible()) ? R.color.green : R.color.gray));
                btTextView.setTextColor(r.getColor((btServiceActive && state.isBluetoothVisible()) ? R.color.green : R.color.gray));
                // When WiFi drops while WiFi is the chosen transport, the scan service is told to
                // stop.
                if (wifiServiceActive == false && getState().getCommunicationType() == State.CommunicationType.WIFI) {
                    stopCommunicationService();
                }
            }
        });
    }

    protected void stopCommunicationService() {
        sendActionToCommunicationService(CommunicationService.ACTION_STOP_SCAN, null);
    }

    /**
     * Picks the Bluetooth service when the communication type is BT and the WiFi service for any
     * other type, then delivers the action and optional extras through startService.
     */
    protected void sendActionToCommunicationService(String action, Bundle bundle) {
        State.CommunicationType communicationType = state.getCommunicationType();
        Class<?> serviceClass = (communicationType == State.CommunicationType.BT) ? BluetoothCommunicationService.class : WifiCommunicationService.class;

        Intent serviceIntent = new Intent(this, serviceClass);
        if (bundle != null) {
            serviceIntent.putExtras(bundle);
        }
        serviceIntent.setAction(action);
        startService(serviceIntent);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void setBtDiscoverable() {
        // Asks the system to make the device discoverable for Config.BT_DISCOVERABLE_TIME seconds;
        // the result comes back with DISCOVERABLE_REQUEST_CODE.
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, Config.BT_DISCOVERABLE_TIME);
        startActivityForResult(i, BaseActivity.DISCOVERABLE_REQUEST_CODE);
    }
    
    /**
     * menuItems and menuScrollView must exist before the init methods run, since those methods add
     * to the list and onResume scrolls the view.
     */
    private void initMenuButtons() {
        menuItems = new ArrayList<TextView>();
        menuScrollView = (HorizontalScrollView) findViewById(R.id.menuScrollView);
        
        initMenuButton(SettingsActivity.class, R.id.menuSettingsTextView, BaseActivity.Module.SETTINGS);
        initScanMenuButton(R.id.menuScanBtTextView, BaseActivity.Module.SCAN_BT, true);
        initScanMenuButton(R.id.menuScanWifiTextView, BaseActivity.Module.SCAN_WIFI, false);
        initMenuButton(NewsActivity.class, R.id.menuNewsTextView, BaseActivity.Module.NEWS);
        initMenuButton(OffersActivity.class, R.id.menuOffersTextView, BaseActivity.Module.OFFERS);
        initMenuButton(PhotocodeActivity.class, R.id.menuPhotocodeTextView, BaseActivity.Module.PHOTOCODE);
        initMenuButton(CalendarActivity.class, R.id.menuCalendarTextView, BaseActivity.Module.CALENDAR);
        initMenuButton(HistoryActivity.class, R.id.menuHistoryTextView, BaseActivity.Module.HISTORY);
        initGeoscanMenuButton();
        final TextView logoutTextView = (TextView) findViewById(R.id.menuLogoutTextView);
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        // Highlights the logout item while pressed; returning false lets the click listener still
        // receive the tap.
        logoutTextView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    logoutTextView.setBackgroundColor(getResources().getColor(R.color.menu_in));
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
     * Sets up a menu item that opens activityClass, bringing an existing instance to the front,
     * with a pressed highlight and an analytics event for each press.
     */
    private void initMenuButton(final Class<? extends BaseActivity> activityClass, int resourceId, final BaseActivity.Module module) {
        final TextView textView = (TextView) findViewById(resourceId);
        textView.setBackgroundColor(module == getModule() ? getResources().getColor(R.color.menu_in) : Color.TRANSPARENT);
        textView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    textView.setBackgroundColor(getResources().getColor(R.color.menu_in));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
                return false;
            }
        });
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("UI ACTION", "PRESS MENU BUTTON", module.name(), 0L);
                Intent i = new Intent(GeoscanUsersMapActivity.this, activityClass);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
        });
        // The current module's button is disabled and remembered; all others go into menuItems.
        if (getModule() == module) {
            textView.setEnabled(false);
            currentMenuButton = textView;
        } else {
            menuItems.add(textView);
        }
        LicenseData licenseData = getState().getLicenseData();
        // Without license data the screen finishes, since it cannot decide which modules are
        // allowed.
        if (licenseData == null) {
            finish();
        } else {
            // Hide menu elements that are not on active services list
            if (BaseActivity.moduleServiceMap.containsKey(module)) {
                if (!licenseData.getActiveServices().contains(BaseActivity.moduleServiceMap.get(module))) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    private BaseActivity.Module getModule() {
        return BaseActivity.Module.GEOSCAN;
    }
    
    /**
     * Same as initMenuButton, but the tap opens the Bluetooth or WiFi scan screen according to bt,
     * a missing view is skipped, and a null license keeps the item visible instead of finishing.
     */
    private void initScanMenuButton(int resourceId, final BaseActivity.Module module, final boolean bt) {
        final TextView textView = (TextView) findViewById(resourceId);
        if (textView != null) {
            textView.setBackgroundColor(module == getModule() ? getResources().getColor(R.color.menu_in) : Color.TRANSPARENT);
            textView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        textView.setBackgroundColor(getResources().getColor(R.color.menu_in));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        textView.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    }
                    return false;
                }
            });
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EasyTracker.getTracker().sendEvent("UI ACTION", "PRESS MENU BUTTON", module.name(), 0L);
                    Utils.openScanActivity(GeoscanUsersMapActivity.this, bt);
                }
            });
            if (getModule() == module) {
                textView.setEnabled(false);
                currentMenuButton = textView;
            } else {
                menuItems.add(textView);
            }

            LicenseData licenseData = getState().getLicenseData();
            // Hide menu elements that are not on active services list
            if (licenseData != null && BaseActivity.moduleServiceMap.containsKey(module)) {
                if (!licenseData.getActiveServices().contains(BaseActivity.moduleServiceMap.get(module))) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Since getModule always returns GEOSCAN, this item is always highlighted, disabled and made
     * the button the menu scrolls to.
     */
    private void initGeoscanMenuButton() {
        final TextView textView = (TextView) findViewById(R.id.menuGeoscanTextView);
        textView.setBackgroundColor(BaseActivity.Module.GEOSCAN == getModule() ? getResources().getColor(R.color.menu_in) : Color.TRANSPARENT);
        textView.setEnabled(false);
        currentMenuButton = textView;
    }

    @Override
    public void serviceResponse(ServiceResponseData serviceResponseData) {
        // Do nothing
    }

    @Override
    public void serverResponse(final ServerResponseData responseData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.hideProgress();
                if (responseData.getType() != ServerResponseData.ResponseType.OK) {
                    Toast.makeText(GeoscanUsersMapActivity.this, R.string.communication_error, Toast.LENGTH_LONG).show();
                }
            }
        });

        if (responseData.getType() == ServerResponseData.ResponseType.OK) {
            QuestionnaireAnswersData data = (QuestionnaireAnswersData) responseData.getParam();
            // Compares the local completed questionnaire with the fetched one using the license's
            // questionnaire template.
            ComparisonResult comparisonResult = ProfilesComparison.compareFull(getState().getLicenseData().getQuestionnaireTemplateData(), 
                    getState().getLicenseData().getCompletedQuestionnaire(), data.getCompletedQuestionnaire());
            ComparedProfileData comparedProfileData = new ComparedProfileData(userCardData, comparisonResult, data.getCompletedQuestionnaire());
            Bundle bundle = new Bundle();
            try {
                // The compared profile, which includes userCardData from the last tapped marker,
                // is passed serialized as bytes; if serializing fails, a toast is shown and the
                // screen stays.
                bundle.putByteArray(GeoscanProfileActivity.KEY_GEO_COMPARED_PROFILE_DATA, comparedProfileData.serialize());
                goTo(GeoscanProfileActivity.class, bundle);
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GeoscanUsersMapActivity.this, R.string.communication_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    /**
     * Starts cls without animation, adding the bundle's extras when one is given.
     */
    protected void goTo(Class<? extends Activity> cls, Bundle bundle) {
        Intent i = new Intent(this, cls);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (bundle != null) {
            i.putExtras(bundle);
        }
        startActivity(i);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only a title that matches a key in the geo users map starts a request; any other title
        // is ignored.
        UserCardAndGeolocalization geoUser = getState().getGeoState().getGeoUsers().get(marker.getTitle());
        if (geoUser != null) {
            userCardData = geoUser.getUserCardData();
            // Cancels any earlier request so that only the newest tap leads to a response.
            if (task != null) {
                task.cancel(true);
                task = null;
            }
            // Cancelling the progress dialog also cancels the pending request.
            Utils.showProgress(this, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (task != null) {
                        task.cancel(true);
                        task = null;
                    }
                }
            });
            // The response comes back through serverResponse, since this activity is passed as the
            // listener.
            task = Sender.getUserQuestionnaireAnswers(geoUser.getUserCardData().getId(), getState().getAuthorizationData(), this);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the list toggle switches to the list view of the same users and closes the map.
        if (isChecked) {
            goTo(GeoscanUsersActivity.class, null);
            finish();
        }
    }

    @Override
    public boolean isShowingScanAdverts() {
        return false;
    }

    @Override
    public void setAdvert(AdType adType, final Bitmap img) {
        // Only a full-screen advert with a loaded image opens the advert screen; other types and
        // null images are ignored.
        if (adType == AdType.FULLSCR && img != null) {
            Intent i = new Intent(this, AdvertActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
        
    }

    @Override
    public void setGpsEnabled(final boolean gpsEnabled) {
        // The flag is stored at once, while the indicator is recoloured on the UI thread: green
        // only when GPS is both enabled and visible.
        state.setGpsEnabled(gpsEnabled);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gpsTextView.setTextColor(getResources().getColor((gpsEnabled && state.isGpsVisible()) ? R.color.green : R.color.gray));
            }
        });
    } 
    
    /**
     * Stops the scan service, clears the saved and in-memory login, stops geo communication, then
     * opens the login screen with CLEAR_TOP and finishes this one.
     */
    private void logout() {
        stopCommunicationService();
        Preferences mPreferences = new Preferences(this);
        mPreferences.setLoggedIn(null);
        getState().setLoggedIn(false);
        stopInternetCommunication();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    
    /**
     * Sends the STOP action to GeoService, turns GPS off, hides GPS visibility and sets geo
     * communication mode to NONE; onRunButtonChanged does the same steps when the toggle is turned
     * off.
     */
    private void stopInternetCommunication() {
        Intent gpsServiceIntent = new Intent(this, GeoService.class);
        gpsServiceIntent.setAction("com.valnonia.aide.services.geo.STOP");
        startService(gpsServiceIntent);
        Utils.turnGPSOff(this);
        getState().setGpsVisible(false);
        getState().getGeoState().setGeoCommunicationMode(GeoState.GeoCommunicationMode.NONE);
    }
}
