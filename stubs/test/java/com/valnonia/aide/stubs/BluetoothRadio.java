/*
 * Stand-in for the Bluetooth radio between this phone and the phones nearby (PeerPhone), as custom
 * shadows: @Config(shadows = {BluetoothRadio.Adapter.class, BluetoothRadio.Device.class}).
 * Adapter: also broadcasts ACTION_STATE_CHANGED when turned on or off, as the system does; a
 * discovery finds the phones in range, named as the app names its adapter, and ends 12 s later
 * (main looper clock). Device: an RFCOMM connection reaches the phone in range with that address,
 * else fails. A phone serves a connection over the socket's pipes while the app keeps it open.
 */
package com.valnonia.aide.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public final class BluetoothRadio {

    private static final Map<String, PeerPhone> inRange = new ConcurrentHashMap<String, PeerPhone>();
    /** The app's listening socket. */
    private static volatile BluetoothServerSocket listening;
    private static volatile int generation;

    public static void inRange(PeerPhone phone, String address) {
        inRange.put(address, phone);
    }

    /** The phone connects to the app. */
    public static void call(PeerPhone phone) {
        for (String address : inRange.keySet()) {
            if (inRange.get(address) == phone) {
                serve(phone, shadowOf(listening).deviceConnected(device(address)));
            }
        }
    }

    /** Takes the phones out of range and ends their connections. */
    public static void clear() {
        inRange.clear();
        listening = null;
        generation++;
    }

    private static BluetoothDevice device(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        try {
            shadowOf(device).setName(name(inRange.get(address).profile));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return device;
    }

    /** nick&birthDate&sex&id&hotFeatures&(first answer to 201, 386, 28, or null) */
    private static String name(JSONObject profile) throws Exception {
        JSONObject card = profile.getJSONObject("userCard");
        String name = card.get("userName") + "&" + card.get("birthDate") + "&" + card.get("sex") + "&"
                + card.get("id") + "&" + profile.get("hotFeatures");
        JSONArray answers = profile.getJSONObject("completedQuestionnaireDataPartner").getJSONArray("answeredQuestionsData");
        for (int question : new int[] {201, 386, 28}) {
            Object answer = "null";
            for (int i = answers.length() - 1; i >= 0; i--) {
                if (answers.getJSONObject(i).getInt("questionId") == question) {
                    answer = answers.getJSONObject(i).get("answerId");
                }
            }
            name += "&" + answer;
        }
        return name;
    }

    private static void serve(final PeerPhone phone, final BluetoothSocket socket) {
        final ShadowBluetoothSocket pipes = Shadow.extract(socket);
        final int current = generation;
        phone.connected(pipes.getInputStreamFeeder());
        new Thread("PeerPhone") {
            @Override
            public void run() {
                InputStream in = pipes.getOutputStreamSink();
                byte[] buffer = new byte[8192];
                try {
                    for (int wait = 0; !socket.isConnected() && wait < 2500; wait++) {
                        sleep(2);
                    }
                    while (current == generation && (socket.isConnected() || in.available() > 0)) {
                        if (in.available() > 0) {
                            phone.read(buffer, in.read(buffer));
                            // wakes the app's write waiting for room, as a waiting reader would
                            synchronized (in) {
                                in.notifyAll();
                            }
                        } else {
                            sleep(2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        @Implementation
        protected boolean enable() {
            // Goes straight to STATE_ON and sends no EXTRA_PREVIOUS_STATE, whereas Android first
            // passes through STATE_TURNING_ON and puts both extras on every state broadcast.
            return super.enable() && stateChanged(BluetoothAdapter.STATE_ON);
        }

        @Implementation
        protected boolean disable() {
            // Likewise goes straight to STATE_OFF, where Android first passes through
            // STATE_TURNING_OFF.
            return super.disable() && stateChanged(BluetoothAdapter.STATE_OFF);
        }

        private boolean stateChanged(int state) {
            broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            return true;
        }

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            return listening = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }

        @Implementation
        protected boolean startDiscovery() {
            super.startDiscovery();
            for (String address : inRange.keySet()) {
                broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(address)));
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelDiscovery();
                    broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                }
            }, 12000);
            return true;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setField(socket, "mDevice", device);
            PeerPhone phone = inRange.get(device.getAddress());
            // Making the socket here already starts the peer's session, or closes the socket when
            // no phone is in range; on Android this call only makes an unconnected socket, and a
            // device that can't be reached fails later, when connect() throws IOException.
            if (phone == null) {
                socket.close();
            } else {
                serve(phone, socket);
            }
            return socket;
        }
    }
}
