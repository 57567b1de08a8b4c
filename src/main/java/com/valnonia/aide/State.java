/*
 * Keeps the app's shared runtime state in one instance that is created when the class loads and is
 * reached through getInstance. The private constructor means no second instance can be made.
 * Nearly every field is a plain get/set pair with no validation or synchronization, so a value
 * stays as the last caller left it. The news-and-offers and geo sub-states are created once with
 * the instance and are returned by reference, so callers change them in place. getMyUsername only
 * works once license data carrying a user card has been stored.
 */
package com.valnonia.aide;

import android.annotation.SuppressLint;
import android.location.Location;

import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.LicenseData;

import java.util.Date;

@SuppressLint("UseSparseArrays")
public class State {
  /**
   * Created during class initialization, before any caller can reach getInstance, so getInstance
   * never returns null.
   */
  private static State state = new State();

  /**
   * The transport chosen for nearby communication; the field below starts as BT until
   * setCommunicationType changes it.
   */
  public enum CommunicationType {
    BT, WIFI
  }

  /**
   * The current step of a nearby exchange, from idle (NONE, the starting value) through scanning
   * or listening to the asking, chatting and profile-showing steps.
   */
  public enum CommunicationMode {
    NONE, SCANNING, LISTENING, ASKING_FOR_CHAT, ASKING_FOR_PROFILE, CHATTING, SHOWING_PROFILE, RECEIVING_ASK_FOR_PROFILE, RECEIVING_ASK_FOR_START_CHAT
  }

  /**
   * Final and built with State, so every getNewsAndOffersState call returns this same object.
   */
  private final NewsAndOffersState newsAndOffersState = new NewsAndOffersState();

  public static State getInstance() {
    return state;
  }

  /**
   * These visibility flags, like the other uninitialized booleans, start as false until a setter
   * runs.
   */
  private boolean wifiVisible;
  private boolean internetVisible;
  private boolean bluetoothVisible;
  private boolean gpsVisible;

  private LicenseData licenseData;
  private CommunicationMode communicationMode = CommunicationMode.NONE;
  private CommunicationType communicationType = CommunicationType.BT;
  private String bluetoothDeviceName;
  private AuthorizationData authorizationData;
  private boolean userWantsExchangeProfiles;
  private Location location;
  /**
   * Starts at 5 until setMaximumDistance replaces it; no range check is applied to new values.
   */
  private int maximumDistance = 5;
  private boolean loggedIn;
  /**
   * Defaults to the moment State was constructed, not to epoch zero.
   */
  private Date adsValidDate = new Date();
  private String language;
  private boolean needsRestart;
  /**
   * Boxed so it can hold null, which it does until setShowProfileUserId is called.
   */
  private Integer showProfileUserId;
  private ServiceResponseData serviceResponseDataFromAdvertActivity;
  /**
   * Unlike the other flags this one starts as true.
   */
  private boolean gpsEnabled = true;
  private boolean downloadingAdverts;
  private final GeoState geoState = new GeoState();

  /**
   * Private so getInstance's single instance is the only one.
   */
  private State() {
  }

  public boolean isWifiVisible() {
    return wifiVisible;
  }

  public void setWifiVisible(final boolean wifiVisible) {
    this.wifiVisible = wifiVisible;
  }

  public boolean isInternetVisible() {
    return internetVisible;
  }

  public void setInternetVisible(final boolean internetVisible) {
    this.internetVisible = internetVisible;
  }

  public boolean isBluetoothVisible() {
    return bluetoothVisible;
  }

  public void setBluetoothVisible(final boolean bluetoothVisible) {
    this.bluetoothVisible = bluetoothVisible;
  }

  public boolean isGpsVisible() {
    return gpsVisible;
  }

  public void setGpsVisible(final boolean gpsVisible) {
    this.gpsVisible = gpsVisible;
  }

  public void setLicenseData(final LicenseData licenseData) {
    this.licenseData = licenseData;
  }

  public LicenseData getLicenseData() {
    return licenseData;
  }

  public CommunicationMode getCommunicationMode() {
    return communicationMode;
  }

  public void setCommunicationMode(final CommunicationMode communicationMode) {
    this.communicationMode = communicationMode;
  }

  public void setBluetoothDeviceName(final String bluetoothDeviceName) {
    this.bluetoothDeviceName = bluetoothDeviceName;
  }

  public String getBluetoothDeviceName() {
    return this.bluetoothDeviceName;
  }

  public AuthorizationData getAuthorizationData() {
    return authorizationData;
  }

  public void setAuthorizationData(final AuthorizationData authorizationData) {
    this.authorizationData = authorizationData;
  }

  public NewsAndOffersState getNewsAndOffersState() {
    return newsAndOffersState;
  }

  public void setCommunicationType(final CommunicationType communicationType) {
    this.communicationType = communicationType;
  }

  public CommunicationType getCommunicationType() {
    return communicationType;
  }

  /**
   * Throws NullPointerException if license data has not been set yet or it has no user card, since
   * both results are used without a check.
   */
  public String getMyUsername() {
    return getLicenseData().getUserCard().getUserName();
  }

  public boolean isUserWantsExchangeProfiles() {
    return userWantsExchangeProfiles;
  }

  public void setUserWantsExchangeProfiles(final boolean userWantsExchangeProfiles) {
    this.userWantsExchangeProfiles = userWantsExchangeProfiles;
  }

  public void setLocation(final Location location) {
    this.location = location;
  }

  public Location getLocation() {
    return location;
  }

  public void setMaximumDistance(final int maximumDistance) {
    this.maximumDistance = maximumDistance;
  }

  public int getMaximumDistance() {
    return maximumDistance;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public void setLoggedIn(final boolean loggedIn) {
    this.loggedIn = loggedIn;
  }

  public Date getAdsValidDate() {
    return adsValidDate;
  }

  public void setAdsValidDate(final Date adsValidDate) {
    this.adsValidDate = adsValidDate;
  }

  public void setLanguage(final String language) {
    this.language = language;
  }

  public String getLanguage() {
    return language;
  }

  public void setNeedsRestart(final boolean needsRestart) {
    this.needsRestart = needsRestart;
  }

  public boolean isNeedsRestart() {
    return needsRestart;
  }

  public void setShowProfileUserId(final Integer showProfileUserId) {
    this.showProfileUserId = showProfileUserId;
  }

  public Integer getShowProfileUserId() {
    return showProfileUserId;
  }

  public ServiceResponseData getServiceResponseDataFromAdvertActivity() {
    return serviceResponseDataFromAdvertActivity;
  }

  public void setServiceResponseDataFromAdvertActivity(
      final ServiceResponseData serviceResponseDataFromAdvertActivity) {
    this.serviceResponseDataFromAdvertActivity = serviceResponseDataFromAdvertActivity;
  }

  public void setGpsEnabled(final boolean gpsEnabled) {
    this.gpsEnabled = gpsEnabled;
  }

  public boolean isGpsEnabled() {
    return gpsEnabled;
  }

  public void setDownloadingAdverts(final boolean downloadingAdverts) {
    this.downloadingAdverts = downloadingAdverts;
  }

  public boolean isDownloadingAdverts() {
    return downloadingAdverts;
  }

  /**
   * Returns the one GeoState made with this instance; there is no setter to replace it.
   */
  public GeoState getGeoState() {
    return geoState;
  }
}
