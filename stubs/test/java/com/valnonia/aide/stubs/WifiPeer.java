/*
 * Stand-in for the other phone of a Wi-Fi meeting, which can't be had here: a second user of the
 * app on this machine at 127.0.0.2 (a PeerPhone, logged in to the replacement server for its own
 * profile), speaking the app's LAN protocol as services/wifi and CommunicationService write it:
 * - every 2 s a visibility announcement {action meetport_visibility, id, hash, visible} to the
 *   multicast group 235.1.1.1:39876, sent on the loopback interface;
 * - a get-profile request {action meetport_get_profile} to that socket is answered to the group
 *   with {action meetport_get_profile, id, profile} in numbered parts (message id, part number,
 *   part count, payload size, then the payload); the announcements of others make it ask for
 *   their profiles, which it rebuilds from their parts;
 * - TCP port 39875 (its own server, and the connections it opens): the framed messages of the
 *   app's local protocol, which its PeerPhone reads, answers and sends.
 */
package com.valnonia.aide.stubs;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiPeer {

    public static final String ADDRESS = "127.0.0.2";
    private static final int GROUP_PORT = 39876;
    private static final int TCP_PORT = 39875;
    private static final int PART_SIZE = 1008;
    private static final Charset BYTES = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Speaks the app's local protocol on the TCP links. */
    public final PeerPhone phone;
    private final int id;
    private final InetAddress address = InetAddress.getByName(ADDRESS);
    private final InetAddress group = InetAddress.getByName("235.1.1.1");
    private final DatagramSocket udp = new DatagramSocket(0, address);
    private final MulticastSocket multicast = new MulticastSocket(GROUP_PORT);
    private final ServerSocket server = new ServerSocket(TCP_PORT, 50, address);
    private final Map<Integer, Boolean> visibility = new ConcurrentHashMap<Integer, Boolean>();
    private final Map<Integer, InetAddress> addresses = new ConcurrentHashMap<Integer, InetAddress>();
    private final Map<Integer, String> profiles = new ConcurrentHashMap<Integer, String>();
    private final Map<Integer, byte[][]> parts = new ConcurrentHashMap<Integer, byte[][]>();
    private volatile boolean visible = true;
    /** Set, the network loses the first part of the next profile answer. */
    public volatile boolean losesPart;
    private volatile boolean closed;
    private volatile Socket link;

    public WifiPeer(String login, String password) throws Exception {
        phone = new PeerPhone(login, password);
        id = phone.card.getInt("id");

        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        udp.setOption(StandardSocketOptions.IP_MULTICAST_IF, lo);
        multicast.setNetworkInterface(lo);
        multicast.joinGroup(group);
        loop(() -> {
            announce();
            Thread.sleep(2000);
        });
        loop(this::answerProfileRequest);
        loop(this::listen);
        loop(() -> {
            Socket socket = server.accept();
            link = socket;
            phone.connected(socket.getOutputStream());
            talk(socket);
        });
    }

    public void setVisible(boolean visible) throws Exception {
        this.visible = visible;
        announce();
    }

    /** The last visibility announced by the user, or null when none was heard. */
    public Boolean isVisible(int userId) {
        return visibility.get(userId);
    }

    /** The user's profile rebuilt from the parts it sent to the group, or null. */
    public String profileOf(int userId) {
        return profiles.get(userId);
    }

    /** The last message read with the action, or null. */
    public JSONObject received(String action) {
        List<JSONObject> messages = phone.heard(action);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Opens a link to the user's phone (at the address it announces from). */
    public void connect(int userId) throws Exception {
        final Socket socket = new Socket(addresses.get(userId), TCP_PORT, address, 0);
        link = socket;
        phone.connected(socket.getOutputStream());
        new Thread(() -> {
            try {
                talk(socket);
            } catch (Exception e) {
                // the link closed
            }
        }).start();
    }

    public void close() throws Exception {
        closed = true;
        udp.close();
        multicast.close();
        server.close();
        if (link != null) {
            link.close();
        }
    }

    private void announce() throws Exception {
        JSONObject message = new JSONObject().put("action", "meetport_visibility").put("id", id)
                .put("hash", phone.profile.toString().hashCode()).put("visible", visible);
        byte[] bytes = message.toString().getBytes(UTF8);
        udp.send(new DatagramPacket(bytes, bytes.length, group, GROUP_PORT));
    }

    private void answerProfileRequest() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        udp.receive(packet);
        if (!"meetport_get_profile".equals(json(packet).optString("action"))) {
            return;
        }
        byte[] data = new JSONObject().put("action", "meetport_get_profile").put("id", id)
                .put("profile", phone.profile.toString()).toString().getBytes(UTF8);
        int count = (data.length + PART_SIZE - 1) / PART_SIZE;
        int messageId = (int) System.nanoTime();
        int first = losesPart ? 1 : 0;
        losesPart = false;
        for (int nr = first; nr < count; nr++) {
            int size = Math.min(PART_SIZE, data.length - nr * PART_SIZE);
            ByteBuffer part = ByteBuffer.allocate(16 + size).putInt(messageId).putInt(nr).putInt(count).putInt(size);
            part.put(data, nr * PART_SIZE, size);
            udp.send(new DatagramPacket(part.array(), part.capacity(), group, GROUP_PORT));
        }
    }

    /** Announcements and profile parts of the others in the group. */
    private void listen() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        multicast.receive(packet);
        if (packet.getAddress().equals(address)) {
            return;
        }
        try {
            JSONObject message = json(packet);
            int userId = message.getInt("id");
            if ("meetport_visibility".equals(message.getString("action"))) {
                visibility.put(userId, message.getBoolean("visible"));
                addresses.put(userId, packet.getAddress());
                if (message.getBoolean("visible") && !profiles.containsKey(userId)) {
                    byte[] ask = "{\"action\":\"meetport_get_profile\"}".getBytes(UTF8);
                    udp.send(new DatagramPacket(ask, ask.length, packet.getSocketAddress()));
                }
            }
            return;
        } catch (JSONException e) {
            // not a JSON text: a profile part
        }
        ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        int messageId = buffer.getInt();
        int nr = buffer.getInt();
        int count = buffer.getInt();
        byte[] data = new byte[buffer.getInt()];
        buffer.get(data);
        if (!parts.containsKey(messageId)) {
            parts.put(messageId, new byte[count][]);
        }
        byte[][] message = parts.get(messageId);
        message[nr] = data;
        StringBuilder text = new StringBuilder();
        for (byte[] part : message) {
            if (part == null) {
                return;
            }
            text.append(new String(part, BYTES));
        }
        JSONObject whole = new JSONObject(new String(text.toString().getBytes(BYTES), UTF8));
        profiles.put(whole.getInt("id"), whole.getString("profile"));
    }

    /** Hands the bytes of one link to the phone, until the link closes. */
    private void talk(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0) {
            phone.read(buffer, length);
        }
        socket.close();
    }

    private static JSONObject json(DatagramPacket packet) throws JSONException {
        return new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF8).trim());
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs the step again and again on a daemon thread until close(). */
    private void loop(final Step step) {
        Thread thread = new Thread(() -> {
            while (!closed) {
                try {
                    step.run();
                } catch (Exception e) {
                    // a malformed datagram, or the sockets closed
                }
            }
        }, "WifiPeer");
        thread.setDaemon(true);
        thread.start();
    }
}
