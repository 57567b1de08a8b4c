/*
 * Runs Wi-Fi discovery and chat as a CommunicationService. doStart takes a multicast lock, starts
 * the TCP server, loads the user's license and profile from the database and starts the broadcast
 * sender and scanner, and doExit stops them again. Scanner callbacks report other users'
 * visibility and profiles, which are compared with the user's own questionnaire and added as found
 * users. At most one WifiCommunicator chat link is kept, made by connect or accepted from the
 * server, and while it is open the user is announced as invisible.
 */
package com.valnonia.aide.services.wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;

import com.valnonia.aide.Preferences;
import com.valnonia.aide.ProfilesComparison;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.types.ActivityAction;
import com.valnonia.aide.services.types.ServiceResponseData;
import com.valnonia.aide.services.wifi.types.GetProfileData;
import com.valnonia.aide.services.wifi.types.VisibilityData;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.ProfileData;
import com.valnonia.aide.types.questionnaire.ComparisonResult;
import com.valnonia.aide.ui.IBaseActivity;
import com.valnonia.aide.ui.receiver.ConnectionChangeReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class WifiCommunicationService extends CommunicationService
        implements WifiScanner.WifiScannerListener, WifiServer.WifiServerListener,
        WifiCommunicator.WifiCommunicatorListener {

    /**
     * Held from doStart until doExit so that multicast datagrams reach this device; it stays null
     * if no WifiManager is available.
     */
    private WifiManager.MulticastLock lock;
    private WifiBroadcastSender broadcastSender;
    private WifiScanner scanner;
    private WifiServer server;
    /**
     * The one open chat link, or null. connect replaces it, openedConnection fills it and
     * disconnect clears it.
     */
    private WifiCommunicator communicator;

    /**
     * The user's own license, loaded in doStart and used as the local side of every profile
     * comparison.
     */
    private LicenseData licenseData;

    /**
     * Also runs from the failure path in doStart, when some parts were never created, hence the
     * null checks. The mode is reset to NONE only when Wi-Fi is the current communication type.
     */
    @Override
    protected synchronized void doExit() {
        setVisible(false);

        if (broadcastSender != null) {
            broadcastSender.stop();
        }
        if (scanner != null) {
            scanner.stop();
        }
        if (server != null) {
            server.stop();
        }
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
        clearFoundUsers();

        if (State.getInstance().getCommunicationType() == State.CommunicationType.WIFI) {
            State.getInstance().setCommunicationMode(State.CommunicationMode.NONE);
        }

        super.doExit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        trySendResponseToActivity(ActivityAction.SERVICE_STOPPED, false);
    }

    @Override
    protected void doDiscovery() {
        // empty
    }

    /**
     * With no open link the message is dropped and the activity is told CONNECTION_USER_FAILED.
     */
    @Override
    protected synchronized void write(String message) {
        if (communicator != null) {
            communicator.write(message);
        } else {
            trySendResponseToActivity(ActivityAction.CONNECTION_USER_FAILED, null);
        }
    }

    /**
     * Only an InetAddress is accepted. Any existing link is closed first; if the new connection
     * throws IOException, the exception propagates and communicator stays null.
     */
    @Override
    protected synchronized void connect(Object address) throws IOException {
        if (address instanceof InetAddress) {
            if (communicator != null) {
                // finished first, so the old reader does not report the close as a lost connection
                communicator.setFinished(true);
                communicator.close();
                communicator = null;
            }

            communicator = new WifiCommunicator(this, (InetAddress) address);
            setVisible(false);
        } else {
            throw new IllegalArgumentException("connect to address wrong type");
        }
    }

    /**
     * Closing without setFinished lets the link's reader thread report the loss, which calls
     * disconnect again; with communicator already null, that second call only sets visibility.
     */
    @Override
    protected synchronized void disconnect() {
        if (communicator != null) {
            communicator.close();
            communicator = null;
        }
        setVisible(true);
    }

    @Override
    @SuppressLint("UseSparseArrays")
    protected synchronized void configure() {
        // empty
    }

    /**
     * Sender and scanner threads start only after every object in the try block is built. On any
     * exception, doExit tears down what exists and SERVICE_NOT_STARTED is sent; otherwise the user
     * becomes visible and SERVICE_STARTED is sent.
     */
    @Override
    @SuppressLint("UseSparseArrays")
    protected void doStart() {
        WifiManager wifi =
                (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            lock = wifi.createMulticastLock("MeetPort");
            lock.acquire();
        }

        try {
            this.server = new WifiServer(this);
            this.server.start();
            this.askedForProfile = new HashMap<Integer, Long>();

            State state = State.getInstance();
            DbAdapter dbAdapter = new DbAdapter(this);
            SQLiteDatabase db = dbAdapter.getReadableDatabase();
            String licenseDataJSON =
                    dbAdapter.readLicenseData(state.getAuthorizationData().getLoginData()
                            .getUserName(), db);
            db.close();
            this.licenseData = LicenseData.createFromJSON(licenseDataJSON);
            ProfileData profileData =
                    ProfileData.createFromLicenseDataJSONString(licenseDataJSON);
            int userId = state.getLicenseData().getUserCard().getId();
            this.broadcastSender =
                    new WifiBroadcastSender(this, userId, profileData.toJSONObject("").toString());
            this.scanner = new WifiScanner(this, this, userId);

            state.setCommunicationMode(State.CommunicationMode.LISTENING);
            state.setCommunicationType(State.CommunicationType.WIFI);
        } catch (Exception e) {
            e.printStackTrace();
            doExit();
            trySendResponseToActivity(ActivityAction.SERVICE_NOT_STARTED, null);
            return;
        }

        this.broadcastSender.start();
        this.scanner.start();

        setVisible(true);

        trySendResponseToActivity(ActivityAction.SERVICE_STARTED, null);
    }

    /**
     * Maps a user id to the System.currentTimeMillis value of the last profile request for that
     * user.
     */
    private Map<Integer, Long> askedForProfile;

    /**
     * A change reported by changeVisibility goes to the current activity as VISIBILITY_CHANGED.
     * Otherwise a visible user not yet found gets a profile download at most every 10 s: if asked
     * at t=0 ms, announcements at 4000 and 10000 are skipped and one at 10001 asks again.
     */
    @Override
    public synchronized void receivedVisibility(VisibilityData visibilityData) {
        int userId = visibilityData.getUserId();

        if (changeVisibility(visibilityData.getUserId(), visibilityData.isVisible())) {
            IBaseActivity ba = getCurrentActivity();
            if (ba != null) {
                ba.serviceResponse(new ServiceResponseData(ActivityAction.VISIBILITY_CHANGED, null));
            }
        } else if (!foundUser(visibilityData.getUserId()) && visibilityData.isVisible()) {
            if (!askedForProfile.containsKey(userId)
                    || (askedForProfile.containsKey(userId) && System.currentTimeMillis()
                    - askedForProfile.get(userId) > (10 * 1000))) {
                askedForProfile.put(userId, System.currentTimeMillis());
                scanner.downloadProfile(visibilityData);
            }
        }
    }

    /**
     * An unparsable profile is dropped. Otherwise it is compared with the user's questionnaire and
     * added as a visible user with the sender's address; the ringtone and FOUND_USER follow only
     * when the general score reaches the Preferences minimum.
     */
    @Override
    public synchronized void receivedProfile(GetProfileData getProfileData) {
        ProfileData profileData;
        try {
            profileData = ProfileData.createFromJSONString(getProfileData.getProfileJson());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ComparisonResult comparisonResult =
                ProfilesComparison.compareFull(this.licenseData.getQuestionnaireTemplateData(),
                        this.licenseData.getCompletedQuestionnaire(),
                        profileData.getCompletedQuestionnaire());
        ComparedProfileData comparedProfileData =
                new ComparedProfileData(profileData.getUserCardData(), comparisonResult,
                        profileData.getCompletedQuestionnaire());
        comparedProfileData.setVisible(true);
        comparedProfileData.setAddress(getProfileData.getAddress());
        addUser(comparedProfileData);

        if (comparedProfileData.getComparisonResult().getGeneral() >= new Preferences(this)
                .getMinimumCompatibility()) {
            Utils.playRingtone(this);
            trySendResponseToActivity(ActivityAction.FOUND_USER, null);
        }
    }

    /**
     * Only one chat at a time: an incoming socket is wrapped and hides the user when no link
     * exists, and is closed at once otherwise.
     */
    @Override
    public synchronized void openedConnection(Socket socket) {
        if (communicator == null) {
            try {
                communicator = new WifiCommunicator(this, socket);
                setVisible(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A lost link is handled like a user disconnect: it is closed and the user becomes visible
     * again.
     */
    @Override
    public synchronized void communicatorLostConnection() {
        disconnect();
    }

    /**
     * Not synchronized, so read runs on the communicator's reader thread without the service lock.
     */
    @Override
    public void communicatorRead(String message, InetAddress address) {
        read(message, address);
    }

    /**
     * Before doStart creates the sender, only State is updated. The current activity is cast to
     * Activity, so it must be one or null.
     */
    public void setVisible(boolean visible) {
        if (broadcastSender != null) {
            broadcastSender.setVisible(visible);
        }
        State.getInstance().setWifiVisible(visible);
        ConnectionChangeReceiver.updateConnectionState((Activity) getCurrentActivity());
    }
}
