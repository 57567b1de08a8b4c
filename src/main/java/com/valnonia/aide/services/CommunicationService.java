/*
 * Runs as a background Android service that carries requests between two app users over a
 * transport that subclasses supply through the abstract connect, disconnect and write. UI intents
 * arrive in onStartCommand and are queued onto a background HandlerThread. There doAction sends
 * each one to a method that builds a small JSON message and writes it. Incoming text is handed to
 * read, which picks a handler by the message's "action" key. Both directions change the
 * communication mode held in State and report to the current activity through serviceResponse.
 * Found users and the connected user sit in static fields guarded by class-level synchronization,
 * so they are shared across every instance.
 */
package com.valnonia.aide.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.valnonia.aide.Config;
import com.valnonia.aide.ProfilesComparison;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.State.CommunicationMode;
import com.valnonia.aide.State.CommunicationType;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DB.HistoryType;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.services.types.ActivityAction;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.ProfileData;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.types.questionnaire.ComparisonResult;
import com.valnonia.aide.ui.BaseActivity;
import com.valnonia.aide.ui.IBaseActivity;
import com.valnonia.aide.ui.ScanReceivedRequestActivity;
import com.valnonia.aide.ui.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main communication service class
 * Handles sending messages (subclass methods) and receiving messages (read)
 */
@SuppressLint("UseSparseArrays")
public abstract class CommunicationService extends Service implements FileHelper.FileHelperListener {

    /**
     * Bundle key under which onStartCommand stores the intent's action, so the handler thread can
     * read it back from the message data; being private, only this class sets it.
     */
    private static final String INTENT_KEY_ACTION = "pl.valnonia.log.services.INTENT_KEY_ACTION";

    /**
     * Extra holding an action's argument: a boolean for the two agree actions, the message text
     * for chat, and a file path for file sending.
     */
    public static final String KEY_VALUE = "pl.valnonia.log.services.VALUE";

    // start/stop scan
    public static final String ACTION_START = "pl.valnonia.log.services.START";
    /**
     * Routed to doExit, so it cancels every timer and stops the whole service, not only discovery.
     */
    public static final String ACTION_STOP_SCAN = "pl.valnonia.log.services.STOP";

    // scan
    public static final String ACTION_SCAN = "pl.valnonia.log.services.START_SCAN";

    // profile exchange
    public static final String ACTION_ASK_FOR_PROFILE_EXCHANGE = "pl.valnonia.log.services.ASK_FOR_PROFILE_EXCHANGE";
    /**
     * The answer is read as a boolean under KEY_VALUE; Bundle.getBoolean returns false for a
     * missing extra, so an intent without it is sent as a refusal.
     */
    public static final String ACTION_AGREE_PROFILE_EXCHANGE = "pl.valnonia.log.services.AGREE_PROFILE_EXCHANGE";

    // chatting
    public static final String ACTION_ASK_FOR_CHAT = "pl.valnonia.log.services.ASK_FOR_CHAT";
    public static final String ACTION_AGREE_CHAT = "pl.valnonia.log.services.AGREE_CHAT";
    /**
     * The text is sent as the "data" string of a sendChatMessage JSON object.
     */
    public static final String ACTION_SEND_CHAT_MESSAGE = "pl.valnonia.log.services.SEND_CHAT_MESSAGE";
    public static final String ACTION_STOP_CHAT = "pl.valnonia.log.services.STOP_CHAT";

    // file sending
    public static final String ACTION_SEND_FILE = "pl.valnonia.log.services.SEND_FILE";

    // time in millis after which the service stops itself (unless chatting)
    private static final int STOP_TIMEOUT = 600000;

    /**
     * Every message on the wire is a JSON object whose "action" names the request; read ignores
     * objects without it. This key and JSON_ACTION_SEND_FILE are package-private, unlike the other
     * keys, so other classes in this package can use them.
     */
    static final String JSON_KEY_ACTION = "action";
    /**
     * Only present in an agreeExchange reply whose answer is true.
     */
    private static final String JSON_KEY_PROFILE_DATA = "profileData";
    /**
     * Its type depends on the action: the full profile as a JSON object for getProfile, the user
     * card as a string for startChat, a boolean for both agree replies and plain text for chat
     * messages.
     */
    private static final String JSON_KEY_DATA = "data";
    private static final String JSON_ACTION_GET_PROFILE = "getProfile";
    private static final String JSON_ACTION_AGREE_EXCHANGE_PROFILE = "agreeExchange";
    private static final String JSON_ACTION_SEND_CHAT_MESSAGE = "sendChatMessage";
    private static final String JSON_ACTION_START_CHAT = "startChat";
    private static final String JSON_ACTION_AGREE_CHAT = "agreeChat";
    private static final String JSON_ACTION_STOP_CHAT = "stopChat";
    /**
     * Matched by action alone; read does not require a "data" key for it.
     */
    static final String JSON_ACTION_SEND_FILE = "sendFile";
    /**
     * Id of the ongoing scanning notification; incoming requests use NOTIFICATION_ID, a different
     * id, so the two are tracked separately.
     */
    private static final int NOTIFICATION_IS_RUNNING = 1;

    /**
     * Both stay null when onCreate returns early, and onStartCommand relies on that to refuse
     * work.
     */
    private Looper mServiceLooper;
    private Handler mServiceHandler;
    /**
     * Id shared by every incoming-request notification, so a new request replaces the previous
     * one.
     */
    public static final int NOTIFICATION_ID = 2;

    // map of found users
    private static final Map<Integer, ComparedProfileData> comparedProfileUsers = new HashMap<Integer, ComparedProfileData>();
    // JSON with the app user profile data (user card, questionnaire etc)
    private JSONObject profileJson;
    // or only user card data
    private JSONObject userCardJson;
    // when asking for chat or profile exchange a timer is started;
    // if the other side doesn't respond before it runs out,
    // the connection is assumed to be lost
    // finishTimer stops the service after a timeout
    private Timer askForProfileTimer;
    /**
     * Each Timer owns its own thread; every one is cancelled before being replaced and again in
     * doExit, so no stale task fires later.
     */
    private Timer askForChatTimer;
    private Timer finishTimer;

    // selected user, available through getConnectedUser()
    private static ComparedProfileData connectedUser;

    // stuff for passing files between users
    private FileHelper fileHelper;

    /**
     * Kept so onDestroy can quit its looper.
     */
    private HandlerThread handlerThread;

    /**
     * Dispatches queued start commands one at a time on the background looper, so doAction calls
     * never overlap each other, though timer tasks and callers of read can run on other threads.
     */
    private static class ServiceHandler extends Handler {

        /**
         * Static, so each construction overwrites it and every ServiceHandler delivers to the most
         * recently created service.
         */
        private static CommunicationService service;

        public ServiceHandler(CommunicationService service, Looper looper) {
            super(looper);
            ServiceHandler.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            final Bundle bundle = msg.getData();
            // A null action matches no branch in doAction and the message is ignored.
            final String action = bundle.getString(INTENT_KEY_ACTION);
            service.doAction(action, bundle);
        }

    }

    @Override
    public void onCreate() {

        // The database is closed on both branches right after reading, before any JSON parsing can
        // fail.
        DbAdapter dba = new DbAdapter(this);
        SQLiteDatabase db = dba.getReadableDatabase();
        AuthorizationData ad = State.getInstance().getAuthorizationData();
        fileHelper = new FileHelper(this);

        // just in case
        if (ad == null) {
            // Without authorization data nothing is built, the handler stays null and
            // super.onCreate is never reached.
            db.close();
            doExit();
        } else {
            // License data is stored per user name; the raw JSON string is parsed into a
            // ProfileData below.
            String json = dba.readLicenseData(ad.getLoginData().getUserName(), db);
            db.close();

            try {
                ProfileData profileData = ProfileData
                        .createFromLicenseDataJSONString(json);
                // profileJson is the full profile sent with profile requests and agreed exchanges;
                // userCardJson is only the card, sent with chat requests.
                profileJson = profileData.toJSONObject("");
                userCardJson = profileData.getUserCardData().toJSONObject("");
            } catch (JSONException e) {
                e.printStackTrace();
                // Returning here leaves mServiceHandler null, so later start commands are turned
                // away by onStartCommand.
                doExit();
                return;
            }

            // The subclass is configured before the handler thread exists, so its setup cannot
            // depend on queued actions.
            configure();

            // Background priority keeps message handling below UI work.
            handlerThread = new HandlerThread("ServiceStartArguments",
                    Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();

            // Get the HandlerThread's Looper and use it for our Handler
            mServiceLooper = handlerThread.getLooper();
            mServiceHandler = new ServiceHandler(this, mServiceLooper);

            // just to be sure that service is stopped
            initFinishTimer(STOP_TIMEOUT);

            super.onCreate();
        }
    }

    /**
     * Schedules a single check after time ms on the Timer's own thread. If State reports CHATTING
     * the check re-arms itself with 60000 ms; otherwise it calls doExit. Example: created at t=0
     * with STOP_TIMEOUT 600000, the first check comes at ten minutes; during a chat it repeats
     * every minute until the mode changes.
     */
    private void initFinishTimer(int time) {
        // the timer of the last check is cancelled, so timer threads do not pile up
        if (finishTimer != null)
            finishTimer.cancel();
        finishTimer = new Timer();
        finishTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CommunicationMode cm = State.getInstance()
                        .getCommunicationMode();
                if (cm == CommunicationMode.CHATTING) {
                    // Calling initFinishTimer from inside the task cancels the timer that is
                    // running it; the current run still finishes and the new Timer takes over.
                    initFinishTimer(60000);
                } else {
                    doExit();
                }
            }
        }, time);
    }

    /**
     * Copies the intent's extras, or an empty bundle, adds the action under INTENT_KEY_ACTION and
     * queues it for the handler thread. msg.arg1 carries startId, but doAction reads only the
     * bundle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // mServiceHandler is null only when onCreate bailed out; nothing is queued in that case.
        if (mServiceHandler == null) {
            onDestroy();
            return START_STICKY_COMPATIBILITY;
        }

        final Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;

        String action = null;
        // getExtras returns null for an intent without extras, hence the second check below.
        Bundle extras = (intent == null ? new Bundle() : intent.getExtras());
        if (extras == null)
            extras = new Bundle();

        if (intent != null) {
            action = intent.getAction();
            extras.putString(INTENT_KEY_ACTION, action);
            msg.setData(extras);
            mServiceHandler.sendMessage(msg);
            // START_STICKY asks the system to recreate the service after it is killed; the restart
            // delivers a null intent, which queues nothing and falls to the last return.
            return START_STICKY;
        }

        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Puts the service in the foreground with a notification that opens SplashActivity using the
     * action "StartFromService". Request code 0 and flags 0 mean every call reuses the same
     * PendingIntent slot.
     */
    @SuppressWarnings("deprecation")
    protected void showNotification() {

        Context context = getApplicationContext();
        Intent startActivity = new Intent(context, SplashActivity.class);
        startActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity.setAction("StartFromService");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                startActivity, 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(getString(R.string.scan_in_background))
                .setContentTitle(getText(R.string.scan_background_title))
                .setContentText(getText(R.string.scan_background_msg))
                .setContentIntent(pendingIntent).build();

        // NO_CLEAR and ONGOING_EVENT keep the user from swiping the notification away while the
        // service runs.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

        startForeground(NOTIFICATION_IS_RUNNING, notification);
    }

    // clicks in the ui call these methods
    protected void doAction(final String action, final Bundle extras) {
        // doStart runs before showNotification, so the subclass starts its transport before the
        // service enters the foreground.
        if (ACTION_START.equals(action)) {
            doStart();
            showNotification();
        } else if (ACTION_SCAN.equals(action)) {
            doDiscovery();

        } else if (ACTION_STOP_SCAN.equals(action)) {
            doExit();

        } else if (ACTION_ASK_FOR_PROFILE_EXCHANGE.equals(action)) {
            askForProfile();

        } else if (ACTION_AGREE_PROFILE_EXCHANGE.equals(action)) {
            boolean agree = extras.getBoolean(KEY_VALUE);
            agreeExchange(agree);

        } else if (ACTION_ASK_FOR_CHAT.equals(action)) {
            askForStartChat();

        } else if (ACTION_AGREE_CHAT.equals(action)) {
            boolean agree = extras.getBoolean(KEY_VALUE);
            agreeChat(agree);

        } else if (ACTION_SEND_CHAT_MESSAGE.equals(action)) {
            String message = extras.getString(KEY_VALUE);
            sendChatMessage(message);

        } else if (ACTION_STOP_CHAT.equals(action)) {
            stopChatMessage();
        } else if (ACTION_SEND_FILE.equals(action)) {
            String path = extras.getString(KEY_VALUE);
            sendFile(path);
        }
    }

    /**
     * fileHelper was built with this service as its listener; sendFilePart forwards any part
     * string it is given straight to write.
     */
    private void sendFile(String path) {
        File file = new File(path);
        FileData fileObj = new FileData(file);
        fileHelper.sendFile(fileObj);
    }

    /**
     * Asks the connected user for a profile exchange
     */
    private void askForProfile() {

        // The mode is set before connecting because the timeout task below uses it to tell whether
        // a reply arrived; receivedAgreementForExchangeProfile moves it away from
        // ASKING_FOR_PROFILE.
        State.getInstance().setCommunicationMode(
                CommunicationMode.ASKING_FOR_PROFILE);

        try {

            // procedure is same for bt / wifi
            connect();

            JSONObject object = new JSONObject();
            // The profile goes in as a JSON object, not a string, because receivedAskForProfile
            // reads it with getJSONObject.
            object.put(JSON_KEY_DATA, profileJson);
            object.put(JSON_KEY_ACTION, JSON_ACTION_GET_PROFILE);

            // subclass implementation
            write(object.toString());

            // Only one profile timeout is pending at a time; an earlier one is cancelled first.
            if (askForProfileTimer != null)
                askForProfileTimer.cancel();

            askForProfileTimer = new Timer();
            askForProfileTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread after Config.ASKING_TIMEOUT; if no reply has
                    // changed the mode, the link is dropped and the activity is told the
                    // connection was lost.
                    if (State.getInstance().getCommunicationMode() == CommunicationMode.ASKING_FOR_PROFILE) {
                        disconnect();
                        trySendResponseToActivity(
                                ActivityAction.CONNECTION_LOST, null);
                    }
                }
            }, Config.ASKING_TIMEOUT);

        } catch (Exception e) {
            // Any failure, including connect throwing because nobody is selected, puts the mode
            // back to LISTENING and reports CONNECTION_USER_FAILED.
            State.getInstance()
                    .setCommunicationMode(CommunicationMode.LISTENING);
            trySendResponseToActivity(ActivityAction.CONNECTION_USER_FAILED,
                    null);
        }
    }

    /**
     * Throws a plain Exception when no user is selected, so callers handle it in the same catch as
     * a failed connection. Otherwise it passes the stored address, an opaque object taken from
     * read's source, to the subclass.
     */
    private void connect() throws Exception {
        if (connectedUser == null)
            throw new Exception();
        // subclass implementation
        connect(connectedUser.getAddress());
    }

    /**
     * Sends the user's answer to a profile exchange request
     * 
     * @param value whether the user agreed
     */
    private void agreeExchange(boolean value) {
        // The mode changes before the reply is written, so State already reflects the answer while
        // the message is sent.
        if (value)
            State.getInstance().setCommunicationMode(
                    CommunicationMode.SHOWING_PROFILE);
        else
            State.getInstance()
                    .setCommunicationMode(CommunicationMode.LISTENING);
        JSONObject object = new JSONObject();

        try {
            // JSONException is swallowed, so an object missing some keys would still be written
            // below.
            object.put(JSON_KEY_ACTION, JSON_ACTION_AGREE_EXCHANGE_PROFILE);
            object.put(JSON_KEY_DATA, value);
            if (value) {
                object.put(JSON_KEY_PROFILE_DATA, profileJson);
            }

        } catch (JSONException e) {

        }

        // This local variable shadows the static field. It assumes receivedAskForProfile has
        // already set a connected user; the history entry is written whether the answer is yes or
        // no.
        ComparedProfileData connectedUser = getConnectedUser();
        UserCardData ucd = connectedUser.getUserCardData();

        String avatarUrl = (ucd.getAvatar() != null ? ucd.getAvatar().getUrl()
                : null);
        // The boolean is false here and true in the handlers that process the other side's reply.
        Utils.addToHistory(this, ucd.getId(), false, State.getInstance()
                .getLicenseData().getUserCard().getUserName(),
                HistoryType.PROFILES_EXCHANGE, ucd.getUserName(), ucd
                        .toJSONObject("").toString(), avatarUrl);

        // An exchange is one round trip, so the link is closed right after the answer is written,
        // whichever it was.
        write(object.toString());

        disconnect();

        // a refusal stays LISTENING, as set above
        if (value) {
            // The requester's profile is the one shown; its comparison was stored by
            // calculateComparisonAndAddUser when the request arrived.
            State.getInstance().setShowProfileUserId(ucd.getId());
            State.getInstance().setCommunicationMode(
                    CommunicationMode.SHOWING_PROFILE);
            trySendResponseToActivity(ActivityAction.AGREE_EXCHANGE_SUCCESS, null);
        }
    }

    /**
     * Works like askForProfile, with its own timer and mode, but sends only the user card. The
     * card is put in as a string, and receivedAskForStartChat reads it with getString.
     */
    private void askForStartChat() {

        try {

            State.getInstance().setCommunicationMode(
                    CommunicationMode.ASKING_FOR_CHAT);

            // procedure is same for bt / wifi
            connect();

            // set basic user data to exchange
            JSONObject object = new JSONObject();
            object.put(JSON_KEY_ACTION, JSON_ACTION_START_CHAT);
            object.put(JSON_KEY_DATA, userCardJson.toString());

            write(object.toString());

            if (askForChatTimer != null)
                askForChatTimer.cancel();

            askForChatTimer = new Timer();
            askForChatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (State.getInstance().getCommunicationMode() == CommunicationMode.ASKING_FOR_CHAT) {
                        disconnect();
                        trySendResponseToActivity(
                                ActivityAction.CONNECTION_LOST, null);
                    }
                }
            }, Config.ASKING_TIMEOUT);

        } catch (Exception e) {

            State.getInstance()
                    .setCommunicationMode(CommunicationMode.LISTENING);
            trySendResponseToActivity(ActivityAction.CONNECTION_USER_FAILED,
                    null);

        }
    }

    /**
     * Writes stopChat with no data before disconnecting, since nothing can be sent afterwards; the
     * peer's receivedStopChat ends in the same LISTENING state.
     */
    private void stopChatMessage() {
        JSONObject object = new JSONObject();
        try {
            object.put(JSON_KEY_ACTION, JSON_ACTION_STOP_CHAT);
        } catch (JSONException e) {

        }
        write(object.toString());
        disconnect();
        State.getInstance().setCommunicationMode(CommunicationMode.LISTENING);
    }

    /**
     * A yes keeps the connection open and the mode at CHATTING, which also keeps initFinishTimer
     * re-arming; a no disconnects. The history entry and AGREE_CHAT_SUCCESS are reported for both
     * answers.
     */
    private void agreeChat(boolean value) {
        if (value)
            State.getInstance().setCommunicationMode(
                    CommunicationMode.CHATTING);
        else
            State.getInstance()
                    .setCommunicationMode(CommunicationMode.LISTENING);

        JSONObject object = new JSONObject();
        try {
            object.put(JSON_KEY_ACTION, JSON_ACTION_AGREE_CHAT);
            object.put(JSON_KEY_DATA, value);
        } catch (JSONException e) {

        }

        write(object.toString());

        if (!value) {
            disconnect();
        } else {
            State.getInstance().setCommunicationMode(
                    CommunicationMode.CHATTING);
        }

        ComparedProfileData connectedUser = getConnectedUser();
        UserCardData ucd = connectedUser.getUserCardData();
        String avatarUrl = (ucd.getAvatar() != null ? ucd.getAvatar().getUrl()
                : null);

        Utils.addToHistory(this, ucd.getId(), false, State.getInstance()
                .getLicenseData().getUserCard().getUserName(),
                HistoryType.CHAT, ucd.getUserName(), null, avatarUrl);

        trySendResponseToActivity(ActivityAction.AGREE_CHAT_SUCCESS, null);
    }

    /**
     * Cancels all three timers so none fires after the service has stopped, removes the foreground
     * notification and stops the service. It is called from the handler thread, from timer threads
     * and from onCreate before any handler exists.
     */
    protected void doExit() {
        if (askForProfileTimer != null)
            askForProfileTimer.cancel();

        if (askForChatTimer != null)
            askForChatTimer.cancel();

        if (finishTimer != null)
            finishTimer.cancel();

        stopForeground(true);
        stopSelf();
    }

    /**
     * Any exception from building or writing the message is reported to the activity as
     * CONNECTION_USER_FAILED.
     */
    private void sendChatMessage(String message) {
        try {
            JSONObject object = new JSONObject();
            object.put(JSON_KEY_ACTION, JSON_ACTION_SEND_CHAT_MESSAGE);
            object.put(JSON_KEY_DATA, message);

            write(object.toString());
        } catch (Exception e) {
            trySendResponseToActivity(ActivityAction.CONNECTION_USER_FAILED,
                    null);
        }
    }

    @Override
    public void onDestroy() {
        // HandlerThread.quit stops the looper and drops any actions still queued.
        if (handlerThread != null)
            handlerThread.quit();
        super.onDestroy();
    }

    /**
     * Reads the static BaseActivity.currentActivity and treats a finishing activity as absent, so
     * responses never reach a closing screen.
     */
    protected IBaseActivity getCurrentActivity() {
        IBaseActivity res = BaseActivity.currentActivity;
        if (res == null || res.isFinishing())
            res = null;
        return res;
    }

    /**
     * Based on type of JSONObject, do the action
     */
    public void read(final String result, final Object source) {

        try {
            JSONObject object = new JSONObject(result);
            if (object.has(JSON_KEY_ACTION)) {
                // get incoming messages
                if (object.getString(JSON_KEY_ACTION).equals(
                        JSON_ACTION_SEND_CHAT_MESSAGE)
                        && object.has(JSON_KEY_DATA)) {
                    receivedChatMessage(object);
                } else if (object.getString(JSON_KEY_ACTION).equals(
                        JSON_ACTION_GET_PROFILE)
                        && object.has(JSON_KEY_DATA)) {
                    receivedAskForProfile(object, source);
                } else if (object.getString(JSON_KEY_ACTION).equals(
                        JSON_ACTION_AGREE_EXCHANGE_PROFILE)
                        && object.has(JSON_KEY_DATA)) {
                    receivedAgreementForExchangeProfile(object);
                } else if (object.getString(JSON_KEY_ACTION).equals(
                        JSON_ACTION_AGREE_CHAT)
                        && object.has(JSON_KEY_DATA)) {
                    receivedAgreementForChat(object);
                } else if (object.getString(JSON_KEY_ACTION).equals(
                        JSON_ACTION_START_CHAT)
                        && object.has(JSON_KEY_DATA)) {
                    receivedAskForStartChat(object, source);
                } else if (object.getString(JSON_KEY_ACTION).equals(
                        JSON_ACTION_STOP_CHAT)) {
                    receivedStopChat();
                } else if (object.getString(JSON_KEY_ACTION).equals(
                        JSON_ACTION_SEND_FILE)) {
                    receivedFilePart(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void receivedFilePart(JSONObject data) {
        // files are only passed between users within an agreed chat
        if (State.getInstance().getCommunicationMode() != CommunicationMode.CHATTING
                || getConnectedUser() == null)
            return;
        // Parts arriving outside a chat, or with no connected user, are dropped by the check
        // above.
        fileHelper.receiveFilePart(data);
    }

    /**
     * The text is passed on only if an activity is current; otherwise it is lost.
     */
    private void receivedChatMessage(JSONObject data) throws JSONException {
        String message = data.getString(JSON_KEY_DATA);
        trySendResponseToActivity(ActivityAction.RECEIVED_CHAT_MESSAGE,
                message);
    }

    private void receivedAgreementForExchangeProfile(JSONObject data)
            throws JSONException {

        // getBoolean throws JSONException for a non-boolean value, which read catches and logs, so
        // no reply is reported.
        boolean result = data.getBoolean(JSON_KEY_DATA);
        if (result) {
            // The returned profile is compared and stored under the address of the connected user
            // whose request it answers.
            String profileData = data.getString(JSON_KEY_PROFILE_DATA);
            ProfileData pd = ProfileData.createFromJSONString(profileData);
            calculateComparisonAndAddUser(getConnectedUser().getAddress(), pd);

            UserCardData ucd = pd.getUserCardData();

            String avatarUrl = (ucd.getAvatar() != null ? ucd.getAvatar()
                    .getUrl() : null);
            Utils.addToHistory(this, ucd.getId(), true, State.getInstance()
                    .getMyUsername(), HistoryType.PROFILES_EXCHANGE, ucd
                    .getUserName(), ucd.toJSONObject("").toString(), avatarUrl);

            State.getInstance().setShowProfileUserId(ucd.getId());
            // Leaving ASKING_FOR_PROFILE on either branch stops the pending timeout task from
            // reporting a lost connection.
            State.getInstance().setCommunicationMode(
                    CommunicationMode.SHOWING_PROFILE);

        } else {
            State.getInstance().setCommunicationMode(
                    CommunicationMode.LISTENING);
        }

        // The activity learns the answer in both cases, and the link is closed afterwards because
        // the exchange is over.
        trySendResponseToActivity(
                ActivityAction.RECEIVED_AGREEMENT_FOR_PROFILE_EXCHANGE, result);
        disconnect();
    }

    private void receivedAgreementForChat(JSONObject data) throws JSONException {
        boolean result = data.getBoolean(JSON_KEY_DATA);
        ComparedProfileData cpd = getConnectedUser();
        // A yes with no connected user is treated as a refusal for local state, although the
        // reported result is still true.
        if (result && cpd != null) {

            // On a yes the link stays open for the chat; only the else branch disconnects.
            State.getInstance().setCommunicationMode(
                    CommunicationMode.CHATTING);

            UserCardData ucd = cpd.getUserCardData();
            String avatarUrl = (ucd.getAvatar() != null ? ucd.getAvatar()
                    .getUrl() : null);

            Utils.addToHistory(this, ucd.getId(), true, State.getInstance()
                    .getMyUsername(), HistoryType.CHAT, ucd.getUserName(),
                    null, avatarUrl);
        } else {
            State.getInstance().setCommunicationMode(
                    CommunicationMode.LISTENING);
            disconnect();
        }
        trySendResponseToActivity(ActivityAction.RECEIVED_AGREEMENT_FOR_CHAT,
                result);
    }

    private void receivedAskForProfile(JSONObject data, Object source)
            throws JSONException {

        // Cancels this side's own pending request, so a request arriving while we are asking does
        // not later raise a lost-connection report.
        if (askForProfileTimer != null)
            askForProfileTimer.cancel();

        State.getInstance().setCommunicationMode(
                CommunicationMode.RECEIVING_ASK_FOR_PROFILE);
        String profileData = data.getJSONObject(JSON_KEY_DATA).toString();

        // The requester's profile is compared with ours and stored, so the prompt can show
        // compatibility before the user answers.
        ProfileData pd = ProfileData.createFromJSONString(profileData);
        ComparedProfileData cpd = calculateComparisonAndAddUser(source, pd);
        // setConnectedUser finds the entry addUser just stored, so connectedUser becomes cpd.
        setConnectedUser(cpd.getUserCardData());
        getConnectedUser().setAddress(source);

        // if no activity is active - show the notification,
        // otherwise just play the ringtone
        boolean sent = sendResponseToActiveActivity(
                ActivityAction.RECEIVED_ASK_FOR_PROFILE, null);

        // A notification is used only when no active activity took the request; the screen is lit
        // in both cases.
        if (!sent) {
            showNotification(ActivityAction.RECEIVED_ASK_FOR_PROFILE);
        } else {
            Utils.playRingtone(this);
        }

        Utils.lightScreenUp(this);
    }

    /**
     * Compares our questionnaire template and answers with the other profile's answers, then
     * stores the result as a visible user carrying the sender's address. addUser replaces any
     * entry with the same id and refreshes connectedUser if it is that user.
     */
    private ComparedProfileData calculateComparisonAndAddUser(Object source,
            ProfileData pd) {
        LicenseData ld = State.getInstance().getLicenseData();
        ComparisonResult cr = ProfilesComparison.compareFull(ld
                .getQuestionnaireTemplateData(),
                ld.getCompletedQuestionnaire(),
                pd.getCompletedQuestionnaire());
        ComparedProfileData cpd = new ComparedProfileData(
                pd.getUserCardData(), cr, pd.getCompletedQuestionnaire());
        cpd.setAddress(source);
        cpd.setVisible(true);
        addUser(cpd);
        return cpd;
    }

    private void receivedAskForStartChat(JSONObject data, Object source)
            throws JSONException {

        if (askForChatTimer != null)
            askForChatTimer.cancel();

        State.getInstance().setCommunicationMode(
                CommunicationMode.RECEIVING_ASK_FOR_START_CHAT);

        String userCardData = data.getString(JSON_KEY_DATA);
        // Only card data arrives here, so setConnectedUser creates an entry with no comparison
        // result or questionnaire if the user was not found before.
        UserCardData ucd = UserCardData.createFromJSON(userCardData);
        setConnectedUser(ucd);
        getConnectedUser().setAddress(source);

        // if no activity is active - show the notification (it plays the ringtone itself),
        // otherwise just play the ringtone
        boolean sent = sendResponseToActiveActivity(
                ActivityAction.RECEIVED_ASK_FOR_START_CHAT, null);

        if (!sent) {
            showNotification(ActivityAction.RECEIVED_ASK_FOR_START_CHAT);
        } else {
            Utils.playRingtone(this);
        }

        Utils.lightScreenUp(this);
    }

    /**
     * Any action other than RECEIVED_ASK_FOR_PROFILE is treated as a chat request. The State flag
     * tells ScanReceivedRequestActivity which kind to answer, and the "bluetooth" extra tells it
     * the transport.
     */
    private void showNotification(ActivityAction action) {

        Context context = getApplicationContext();
        Intent startActivity = new Intent(context,
                ScanReceivedRequestActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bluetooth", State.getInstance()
                .getCommunicationType() == CommunicationType.BT);

        startActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String notificationText = null;
        if (action == ActivityAction.RECEIVED_ASK_FOR_PROFILE) {
            notificationText = getString(R.string.user_wants_exchange_profiles);
            State.getInstance().setUserWantsExchangeProfiles(true);
        } else {
            notificationText = getString(R.string.user_wants_chat);
            State.getInstance().setUserWantsExchangeProfiles(false);
        }

        startActivity.putExtras(bundle);
        @SuppressWarnings("deprecation")
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                startActivity, 0);
        @SuppressWarnings("deprecation")
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher).setTicker(notificationText)
                .setContentTitle(notificationText).setContentText(notificationText)
                .setContentIntent(pendingIntent).build();
        // AUTO_CANCEL removes the notification once it is tapped.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        // A newly built Notification starts at number 0, so this always sets 1.
        notification.number += 1;

        Utils.playRingtone(this);

        IBaseActivity ca = getCurrentActivity();
        // if an activity is shown - notify directly,
        // otherwise post it as the foreground notification
        if (ca != null) {
            NotificationManager notificationManager = (NotificationManager) ca
                    .getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void receivedStopChat() {

        // Mirrors stopChatMessage: the chat is left and the link closed before the activity is
        // told.
        State.getInstance().setCommunicationMode(CommunicationMode.LISTENING);
        disconnect();

        trySendResponseToActivity(ActivityAction.RECEIVED_STOP_CHAT, null);
    }

    /**
     * Delivers to a current activity even if it is not active, and returns whether it was
     * delivered.
     */
    protected boolean trySendResponseToActivity(ActivityAction action,
            Object value) {
        // send only if there is a current activity

        boolean sent = false;
        IBaseActivity ca = getCurrentActivity();
        if (ca != null) {
            ca.serviceResponse(new ServiceResponseData(action, value));
            sent = true;
        }

        return sent;
    }

    /**
     * Stricter than trySendResponseToActivity: it also requires isActive, so incoming requests
     * fall back to a notification when the screen is open but not active.
     */
    private boolean sendResponseToActiveActivity(ActivityAction action,
            Object value) {
        // send only if the current activity is active

        boolean sent = false;
        IBaseActivity ca = getCurrentActivity();
        if (ca != null && ca.isActive()) {
            ca.serviceResponse(new ServiceResponseData(action, value));
            sent = true;
        }

        return sent;
    }

    public static synchronized boolean foundNoUsers() {
        // Hidden users count as found.
        return comparedProfileUsers.isEmpty();
    }

    /**
     * Class method - returns only visible users, filtered by
     * compatibility percent; users without comparison result are always returned
     */
    public synchronized static List<ComparedProfileData> getScannedUsers(
            int minCompatibility) {
        // Example: a general score of 69.5 rounds to 70 and passes minCompatibility 70, while 69.4
        // rounds to 69 and is skipped. The order follows HashMap iteration and is not fixed.
        List<ComparedProfileData> compared = new ArrayList<ComparedProfileData>();
        for (ComparedProfileData cp : comparedProfileUsers.values()) {
            if (cp.getComparisonResult() != null) {
                if (!cp.isVisible())
                    continue;

                if ((int) Math.round(cp.getComparisonResult().getGeneral()) < minCompatibility)
                    continue;
            }

            compared.add(cp);
        }
        return compared;
    }

    public synchronized static void addUser(ComparedProfileData profileData) {

        // Keyed by user id, so a newer profile for the same id replaces the older one.
        comparedProfileUsers.put(profileData.getUserCardData().getId(),
                profileData);

        // keep the connected user in sync with the updated data
        if (connectedUser != null
                && connectedUser.getUserCardData().getId() == profileData
                        .getUserCardData().getId()) {
            connectedUser = profileData;
        }
    }

    protected synchronized static void clearFoundUsers() {
        // connectedUser is left untouched, so a selected user stays selected after the list is
        // cleared.
        comparedProfileUsers.clear();
    }

    protected synchronized static void replaceFoundUsers(
            Map<Integer, ComparedProfileData> profiles) {
        // connectedUser is not refreshed here, unlike in addUser.
        comparedProfileUsers.clear();
        comparedProfileUsers.putAll(profiles);
    }

    /**
     * Returns true only when the user is known and the flag really changes; for example, hiding an
     * already hidden user returns false.
     */
    protected synchronized static boolean changeVisibility(int userId,
            boolean visible) {
        // check if there is any user and we even need to change anything
        boolean result = false;

        // new visible state is different then old one
        if (comparedProfileUsers.containsKey(userId)
                && visible != comparedProfileUsers.get(userId).isVisible()) {

            // get user and change flag
            comparedProfileUsers.get(userId).setVisible(visible);

            result = true;
        }

        return result;
    }

    protected synchronized static boolean foundUser(int userId) {
        return comparedProfileUsers.containsKey(userId);
    }

    /**
     * Class method - adds the user if not known yet and marks it as connected
     */
    public static synchronized void setConnectedUser(UserCardData connectedUser) {

        // An existing entry, with its comparison result, is kept instead of the card passed in;
        // otherwise a placeholder without comparison or questionnaire is added. The argument must
        // not be null.
        if (!comparedProfileUsers.containsKey(connectedUser.getId()))
            comparedProfileUsers.put(connectedUser.getId(),
                    new ComparedProfileData(connectedUser, null, null));

        CommunicationService.connectedUser = comparedProfileUsers
                .get(connectedUser.getId());
    }

    /**
     * Class method
     * 
     * @return the connectedUser
     */
    public synchronized static ComparedProfileData getConnectedUser() {
        return connectedUser;
    }

    public synchronized static ComparedProfileData getUser(int id) {
        return comparedProfileUsers.get(id);
    }

    protected synchronized static Map<Integer, ComparedProfileData> getComparedProfileUsersCopy() {
        // A shallow copy: the map is new but shares its ComparedProfileData objects with the live
        // map.
        return new HashMap<Integer, ComparedProfileData>(comparedProfileUsers);
    }

    /**
     * Called once from onCreate, before the handler thread starts.
     */
    protected abstract void configure();

    /**
     * An IOException here is caught by the callers' catch blocks and reported as
     * CONNECTION_USER_FAILED.
     */
    protected abstract void connect(Object address) throws IOException;

    /**
     * Called from the handler thread, from timer threads and from read handlers.
     */
    protected abstract void disconnect();

    /**
     * Every outgoing JSON message and file part goes through here.
     */
    protected abstract void write(String string);

    /**
     * Runs for ACTION_SCAN on the handler thread.
     */
    protected abstract void doDiscovery();

    /**
     * Runs for ACTION_START, just before the foreground notification is shown.
     */
    protected abstract void doStart();

    @Override
    public void sendFilePart(String filePart) {
        // Writes the part string unchanged, without the JSON wrapping the other outgoing messages
        // get here.
        write(filePart);
    }

    @Override
    public void fileStartedDownloading(String name) {
        // These file callbacks pass the file name to the current activity; with no activity the
        // event is dropped.
        trySendResponseToActivity(ActivityAction.STARTED_DOWNLOADING_FILE, name);
    }

    @Override
    public void fileDownloaded(String name) {
        trySendResponseToActivity(ActivityAction.DOWNLOADED_FILE, name);
    }

    @Override
    public void fileSent(String name) {
        trySendResponseToActivity(ActivityAction.SENT_FILE, name);
    }
}
