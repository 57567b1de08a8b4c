/*
 * Announces this user on the local network and serves their profile over UDP multicast, using one
 * socket shared by two threads. The sender thread repeatedly sends a prebuilt visible or invisible
 * announcement, chosen by a synchronized flag, and paces itself with the broadcast interval. The
 * receiver thread blocks on the same socket and answers each get-profile request by sending the
 * prebuilt profile part packets to the group. Callers construct the object, call start, toggle
 * setVisible, then call stop, after which the sender announces invisibility and closes the socket.
 */
package com.valnonia.aide.services.wifi;

import android.content.Context;

import com.valnonia.aide.Config;
import com.valnonia.aide.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiBroadcastSender {

    public static final String ACTION_VISIBILITY = "meetport_visibility";
    public static final String ACTION_GET_PROFILE = "meetport_get_profile";

    public static final String KEY_ACTION = "action";
    public static final String KEY_ID = "id";
    public static final String KEY_HASH = "hash";
    public static final String KEY_VISIBLE = "visible";
    public static final String KEY_PROFILE_JSON = "profile";

    /**
     * Bound to an ephemeral port. The sender thread sends on it and finally closes it, while the
     * receiver thread receives on it and sends profile parts through it.
     */
    private final DatagramSocket socket;
    private final DatagramPacket visiblePacket;
    private final DatagramPacket invisiblePacket;
    private List<DatagramPacket> profilePackets;
    private SenderThread senderThread;
    private ReceiverThread receiverThread;
    private final DatagramPacket receiverPacket;
    private final byte[] buffer;
    /**
     * Read by the sender thread and written by other threads, so it is only touched through the
     * synchronized accessors.
     */
    private boolean visible;

    public WifiBroadcastSender(Context context, int userId, String profileAsJSONString)
            throws IOException {
        // With the local address property unset, the address is null and the socket binds to the
        // wildcard address. When the property is set and an interface is found, multicast sent
        // from here leaves through that interface.
        this.socket = new DatagramSocket(0, WifiHelper.getLocalAddress());
        NetworkInterface localInterface = WifiHelper.getLocalInterface();
        if (localInterface != null) {
            this.socket.setOption(StandardSocketOptions.IP_MULTICAST_IF, localInterface);
        }
        this.socket.setBroadcast(true);

        JSONObject visibilityObj = new JSONObject();
        try {
            visibilityObj.put(KEY_ACTION, ACTION_VISIBILITY);
            visibilityObj.put(KEY_ID, userId);
            // The hash is String.hashCode of the profile text, so profileAsJSONString must not be
            // null.
            visibilityObj.put(KEY_HASH, profileAsJSONString.hashCode());
            visibilityObj.put(KEY_VISIBLE, true);
        } catch (JSONException e) {
        }
        // createPacket pads the payload with zeros to BROADCAST_SIZE bytes; a payload longer than
        // that makes its array copy throw.
        this.visiblePacket = WifiHelper.createPacket(context, visibilityObj.toString().getBytes());

        // The same object is reused, so the invisible packet differs from the visible one only in
        // the visible flag.
        visibilityObj.remove(KEY_VISIBLE);
        try {
            visibilityObj.put(KEY_VISIBLE, false);
        } catch (JSONException e) {
        }
        this.invisiblePacket = WifiHelper.createPacket(context, visibilityObj.toString()
                .getBytes());

        this.buffer = new byte[WifiHelper.BROADCAST_SIZE];
        this.receiverPacket = new DatagramPacket(buffer, buffer.length);

        JSONObject profileObj = new JSONObject();
        try {
            profileObj.put(KEY_ACTION, ACTION_GET_PROFILE);
            profileObj.put(KEY_ID, userId);
            profileObj.put(KEY_PROFILE_JSON, profileAsJSONString);
        } catch (JSONException e) {
        }
        initPackets(context, profileObj.toString());
    }

    /**
     * Splits the profile message into byte buffers with Utils.messageToPartBuffers, under one
     * time-seeded random message id, and wraps each buffer in a group-addressed packet. If one
     * packet fails to build, the parts after it are not added.
     */
    private void initPackets(Context context, String dataJSONString) {
        this.profilePackets = new ArrayList<DatagramPacket>();
        int messageId = new Random(System.currentTimeMillis()).nextInt();

        List<byte[]> bytesList = Utils.messageToPartBuffers(dataJSONString, messageId);
        try {
            for (byte[] bytes : bytesList) {
                this.profilePackets.add(WifiHelper.createPacket(context, bytes));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        this.senderThread = new SenderThread();
        this.senderThread.start();

        this.receiverThread = new ReceiverThread();
        this.receiverThread.start();
    }

    /**
     * Only sets the finish flags and returns without waiting; the receiver leaves its loop once
     * its current receive returns or throws.
     */
    public void stop() {
        if (this.senderThread != null) {
            this.senderThread.finish();
        }
        if (this.receiverThread != null) {
            this.receiverThread.finish();
        }
    }

    public synchronized void setVisible(boolean visible) {
        this.visible = visible;
    }

    private synchronized boolean isVisible() {
        return visible;
    }

    /**
     * Reads the flag once per call and reports send errors only by printing them. It then sleeps
     * BROADCAST_INTERVAL_IN_MILLIS, which paces the sender loop.
     */
    public void sendBroadcast() {
        DatagramPacket packet = isVisible() ? visiblePacket : invisiblePacket;
        try {
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.sleep(Config.BROADCAST_INTERVAL_IN_MILLIS);
    }

    public void receiveRequest() {
        try {
            socket.receive(receiverPacket);
            String received =
                    new String(receiverPacket.getData(), receiverPacket.getOffset(),
                            receiverPacket.getLength());
            if (isGetProfileRequest(received)) {
                // Parts go to the multicast group, not to the requester's address, with a 100 ms
                // gap after each; a failed send skips only that part.
                for (DatagramPacket p : profilePackets) {
                    try {
                        socket.send(p);
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.sleep(100);
    }

    /**
     * Anything that is not a JSON object whose action is meetport_get_profile gives false, for
     * example a visibility announcement.
     */
    private boolean isGetProfileRequest(String receivedData) {
        boolean result = false;
        try {
            JSONObject receivedObj = new JSONObject(receivedData);
            if (receivedObj.has(KEY_ACTION)) {
                String action = receivedObj.getString(KEY_ACTION);
                if (action.equals(ACTION_GET_PROFILE)) {
                    result = true;
                }
            }
        } catch (JSONException e) {
        }
        return result;
    }

    private class SenderThread extends Thread {

        private boolean finished;

        @Override
        public void run() {
            while (!isFinished()) {
                sendBroadcast();
            }
            // After the loop, one last invisible announcement goes out before the socket is
            // closed; closing it also makes a receive blocked in the receiver thread throw.
            setVisible(false);
            sendBroadcast();
            socket.close();
        }

        private synchronized boolean isFinished() {
            return finished;
        }

        public synchronized void finish() {
            this.finished = true;
        }
    }

    private class ReceiverThread extends Thread {

        private boolean finished;

        @Override
        public void run() {
            while (!isFinished()) {
                receiveRequest();
            }
        }

        private synchronized boolean isFinished() {
            return finished;
        }

        public synchronized void finish() {
            this.finished = true;
        }
    }
}
