/*
 * Runs as a started service that takes action intents, requests location updates from both the GPS
 * and network providers, and keeps a GeoCommunicator for the relayed chat. Each fix is stored in
 * State, shown to the front screen and, once logged in, posted to the server. The chat follows
 * GeoState's mode: a polled request moves NONE to RECEIVED_ASK_FOR_CHAT, START_CHAT moves it to
 * WAITING_FOR_AGREEMENT, and an agreement moves it to CHATTING. Refusals, failures and stops move
 * it back to NONE. Communicator callbacks come from its own thread and are reposted through the
 * main-thread handler before they touch GeoState or a screen. START has to come first, since every
 * chat action is ignored while the communicator is null.
 */
package com.valnonia.aide.services.geo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import com.valnonia.aide.GeoState;
import com.valnonia.aide.GeoState.GeoCommunicationMode;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.services.geo.types.ChatCandidateData;
import com.valnonia.aide.services.types.ActivityAction;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.GeolocalizationData;
import com.valnonia.aide.ui.BaseActivity;
import com.valnonia.aide.ui.GeoscanReceivedRequestActivity;
import com.valnonia.aide.ui.IBaseActivity;
import com.valnonia.aide.ui.receiver.ConnectionChangeReceiver;

import java.util.ArrayList;

/**
 * Location updates for geoscan, news and offers, and the chat relayed by the server through
 * GeoCommunicator. Screens drive it with the com.valnonia.aide.services.geo.* actions (a value, where
 * there is one, under KEY_PARAMETER) and get its reports through BaseActivity.currentActivity.
 * Actions and fixes are handled on the main thread; communicator calls are posted there.
 */
public class GeoService extends Service implements GeoCommunicator.GeoCommunicatorListener, LocationListener {

  /**
   * The extras read by these actions are an int id under KEY_PARAMETER for START_CHAT,
   * AGREE_FOR_CHAT and DISAGREE_FOR_CHAT, and a String for SEND_MESSAGE.
   */
  private static final String ACTION_START = "com.valnonia.aide.services.geo.START";
  private static final String ACTION_STOP = "com.valnonia.aide.services.geo.STOP";
  private static final String ACTION_START_CHAT = "com.valnonia.aide.services.geo.START_CHAT";
  private static final String ACTION_AGREE_FOR_CHAT = "com.valnonia.aide.services.geo.AGREE_FOR_CHAT";
  private static final String ACTION_DISAGREE_FOR_CHAT = "com.valnonia.aide.services.geo.DISAGREE_FOR_CHAT";
  private static final String ACTION_SEND_MESSAGE = "com.valnonia.aide.services.geo.SEND_MESSAGE";
  private static final String ACTION_STOP_CHAT = "com.valnonia.aide.services.geo.STOP_CHAT";

  private static final String KEY_PARAMETER = "key_parameter";

  /**
   * Cancelled by GeoscanReceivedRequestActivity once it is in front.
   */
  private static final int NOTIFICATION_ID = 33;

  /**
   * Given to both providers: an update comes at most every 10000 ms and only after a move of at
   * least 10 metres.
   */
  private static final long MIN_UPDATE_TIME = 10000;
  private static final float MIN_UPDATE_DISTANCE = 10;

  private LocationManager locationManager;

  private Handler handler;

  /**
   * Null until START for a logged-in user, and again after STOP or when polling has given up.
   */
  private GeoCommunicator communicator;

  @Override
  public void onCreate() {
    super.onCreate();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Lets the GeoCommunicator callbacks, which arrive on other threads, change State and call
    // screens on the main thread only.
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or null extras falls back to no action and an empty Bundle. getInt then yields
    // 0 and no branch throws.
    String action = intent == null ? null : intent.getAction();
    Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
    GeoState geoState = State.getInstance().getGeoState();

    if (ACTION_START.equals(action)) {
      start();
    } else if (ACTION_STOP.equals(action)) {
      // stop() runs before the flags are cleared, so the communicator is gone before the screen's
      // connection state is refreshed. stopSelf then destroys the service, and onDestroy calls
      // stop() again with nothing left to stop.
      stop();
      geoState.setGeoCommunicationRun(false);
      geoState.setGeoCommunicationMode(GeoCommunicationMode.NONE);
      State.getInstance().setGpsVisible(false);
      updateConnectionState();
      stopSelf();
    } else if (communicator == null) {
      // The chat actions need the running communicator; without it there is no chat to act on.
    } else if (ACTION_START_CHAT.equals(action)) {
      communicator.askForStartChat(extras.getInt(KEY_PARAMETER));
      // The mode changes before the server answers. geoCommunicatorAgreed or
      // geoCommunicatorFailedWaitingForAgreement moves it on later.
      geoState.setGeoCommunicationMode(GeoCommunicationMode.WAITING_FOR_AGREEMENT);
      trySendResponseToActivity(ActivityAction.GEO_WAITS_FOR_AGREEMENT, null);
    } else if (ACTION_AGREE_FOR_CHAT.equals(action)) {
      communicator.agreeForChat(extras.getInt(KEY_PARAMETER));
      // The communicator refuses every other candidate, so none is left.
      geoState.getChatStartCandidates().clear();
      geoState.setGeoCommunicationMode(GeoCommunicationMode.CHATTING);
    } else if (ACTION_DISAGREE_FOR_CHAT.equals(action)) {
      int chatId = extras.getInt(KEY_PARAMETER);
      communicator.disagreeForChat(chatId);
      ArrayList<ChatCandidateData> candidates = geoState.getChatStartCandidates();
      // The loop walks backwards so that removing by index does not skip the next entry. Every
      // candidate with this chatId is removed, duplicates included.
      for (int i = candidates.size() - 1; i >= 0; i--) {
        if (candidates.get(i).getChatId() == chatId) {
          candidates.remove(i);
        }
      }
      // Only the refusal of the last pending request leaves RECEIVED_ASK_FOR_CHAT. Any other mode,
      // such as CHATTING, is kept.
      if (candidates.isEmpty() && geoState.getGeoCommunicationMode() == GeoCommunicationMode.RECEIVED_ASK_FOR_CHAT) {
        geoState.setGeoCommunicationMode(GeoCommunicationMode.NONE);
      }
    } else if (ACTION_SEND_MESSAGE.equals(action)) {
      communicator.sendMessage(extras.getString(KEY_PARAMETER));
    } else if (ACTION_STOP_CHAT.equals(action)) {
      communicator.stopChat();
      geoState.setGeoCommunicationMode(GeoCommunicationMode.NONE);
    }
    // If the process is killed, the service is not restarted. Geo work resumes only on a new
    // START.
    return START_NOT_STICKY;
  }

  /**
   * Repeated STARTs (offers, then geoscan) keep the one communicator; the updates are requested
   * again with the same listener, which replaces the earlier request.
   */
  private void start() {
    State state = State.getInstance();
    // Both providers report to this same listener, so State keeps whichever fix arrived last.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
    state.setGpsVisible(true);
    state.getGeoState().setGeoCommunicationRun(true);
    // Without a login, only the location is tracked. A later START after logging in creates the
    // communicator.
    if (state.isLoggedIn() && communicator == null) {
      communicator = new GeoCommunicator(this, this);
      communicator.start();
    }
    updateConnectionState();
  }

  private void stop() {
    // A single call removes the requests of both providers, because both share this listener.
    locationManager.removeUpdates(this);
    if (communicator != null) {
      communicator.stop();
      communicator = null;
    }
  }

  @Override
  public void onDestroy() {
    // Covers a service that is destroyed without a STOP action, so the updates and the
    // communicator do not outlive it.
    stop();
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    State state = State.getInstance();
    state.setLocation(location);
    trySendResponseToActivity(ActivityAction.LOCATION_UPDATED, location);
    if (state.isLoggedIn()) {
      // Both the longitude and the latitude are sent, in that order, with the current
      // authorization data.
      Sender.sendGeolocalizationData(new GeolocalizationData(location.getLongitude(), location.getLatitude()),
          state.getAuthorizationData(), new ServerResponseListener() {
            @Override
            public void serverResponse(ServerResponseData responseData) {
              // Do nothing: the next fix sends the position again.
            }
          });
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
    gpsChanged(provider, true);
  }

  @Override
  public void onProviderDisabled(String provider) {
    gpsChanged(provider, false);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  private void gpsChanged(String provider, boolean enabled) {
    IBaseActivity activity = getCurrentActivity();
    // Only the GPS provider is reported to the screen. Turning the network provider on or off
    // changes nothing shown.
    if (activity != null && LocationManager.GPS_PROVIDER.equals(provider)) {
      activity.setGpsEnabled(enabled);
    }
  }

  @Override
  public void geoCommunicatorStopped() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Clearing the field makes the chat actions no-ops, and a later START builds a new
        // communicator. With the run flag false, Utils.openGeoscanActivity routes to the invisible
        // screen.
        communicator = null;
        State.getInstance().getGeoState().setGeoCommunicationRun(false);
        updateConnectionState();
      }
    });
  }

  /**
   * Called with the whole set on every poll while requests are pending; only the first call of a
   * round rings, and only when no screen is active to show the request. The set is read when the
   * post runs, so a request refused in between is not reported again.
   */
  @Override
  public void geoCommunicatorAskForStartChat(final SparseArray<ChatCandidateData> chatCandidates) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The copy replaces the candidate list in GeoState wholesale, so a request the server no
        // longer lists drops out.
        final ArrayList<ChatCandidateData> candidates = new ArrayList<ChatCandidateData>();
        for (int i = 0; i < chatCandidates.size(); i++) {
          candidates.add(chatCandidates.valueAt(i));
        }
        if (candidates.isEmpty()) {
          return;
        }
        GeoState geoState = State.getInstance().getGeoState();
        geoState.setChatStartCandidates(candidates);
        // Take two polls in a row. On the first the mode is NONE, so it becomes
        // RECEIVED_ASK_FOR_CHAT and, with no active screen, the notification rings. On the second,
        // first is false: an active screen is told again, but nothing rings. In
        // WAITING_FOR_AGREEMENT or CHATTING the candidates are stored but not reported.
        boolean first = geoState.getGeoCommunicationMode() == GeoCommunicationMode.NONE;
        if (first) {
          geoState.setGeoCommunicationMode(GeoCommunicationMode.RECEIVED_ASK_FOR_CHAT);
        }
        if (geoState.getGeoCommunicationMode() == GeoCommunicationMode.RECEIVED_ASK_FOR_CHAT) {
          IBaseActivity activity = getCurrentActivity();
          if (activity != null && activity.isActive()) {
            activity.serviceResponse(new ServiceResponseData(ActivityAction.GEO_RECEIVED_ASK_FOR_CHAT, null));
          } else if (first) {
            showNotification();
          }
        }
      }
    });
  }

  @Override
  public void geoCommunicatorAgreed(final boolean agreed) {
    // An acceptance makes the mode CHATTING and a refusal makes it NONE, each with its own action
    // for the screen.
    report(agreed ? ActivityAction.GEO_AGREED : ActivityAction.GEO_DISAGREED, null,
        agreed ? GeoCommunicationMode.CHATTING : GeoCommunicationMode.NONE);
  }

  @Override
  public void geoCommunicatorFailedWaitingForAgreement() {
    report(ActivityAction.GEO_WAITS_FOR_AGREEMENT_FAILED, null, GeoCommunicationMode.NONE);
  }

  @Override
  public void geoCommunicatorFailedAgreeForChat() {
    report(ActivityAction.GEO_AGREE_FOR_CHAT_FAILED, null, GeoCommunicationMode.NONE);
  }

  @Override
  public void geoCommunicatorChatStopped() {
    report(ActivityAction.GEO_CHAT_FINISHED, null, GeoCommunicationMode.NONE);
  }

  @Override
  public void geoCommunicatorMessageReceived(String message) {
    // A null mode leaves the chat mode as it is, since a message does not change it.
    report(ActivityAction.GEO_RECEIVED_MESSAGE, message, null);
  }

  /**
   * Sets the mode (unless null) and sends the action, both on the main thread.
   */
  private void report(final ActivityAction action, final Object value, final GeoCommunicationMode mode) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (mode != null) {
          State.getInstance().getGeoState().setGeoCommunicationMode(mode);
        }
        trySendResponseToActivity(action, value);
      }
    });
  }

  @SuppressWarnings("deprecation")
  private void showNotification() {
    Context context = getApplicationContext();
    Intent startActivity = new Intent(context, GeoscanReceivedRequestActivity.class);
    // SINGLE_TOP reuses a request screen already on top instead of stacking a second one.
    startActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivity, 0);
    String text = getString(R.string.user_wants_chat);
    Notification notification = new Notification.Builder(context)
        .setSmallIcon(R.drawable.ic_launcher).setTicker(text)
        .setContentTitle(text).setContentText(text)
        .setContentIntent(pendingIntent).build();
    // A tap removes the notification. The request screen also cancels it by NOTIFICATION_ID.
    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    // Plays the ringtone chosen in the settings, or the default notification sound.
    Utils.playRingtone(this);
  }

  private void updateConnectionState() {
    IBaseActivity activity = getCurrentActivity();
    // ConnectionChangeReceiver needs an Activity, so an IBaseActivity that is not one is skipped.
    if (activity instanceof Activity) {
      ConnectionChangeReceiver.updateConnectionState((Activity) activity);
    }
  }

  private void trySendResponseToActivity(ActivityAction action, Object value) {
    IBaseActivity activity = getCurrentActivity();
    // With no usable screen, the action is dropped. The mode already stored in GeoState still lets
    // the next opened screen show the right step.
    if (activity != null) {
      activity.serviceResponse(new ServiceResponseData(action, value));
    }
  }

  /**
   * A finishing activity counts as none, so responses are not delivered to it.
   */
  private IBaseActivity getCurrentActivity() {
    IBaseActivity activity = BaseActivity.currentActivity;
    return activity == null || activity.isFinishing() ? null : activity;
  }
}
