/*
 * Stand-in for the other phone: another user of this app nearby. It logs in to JsonServer for its
 * own user card and questionnaire and speaks the app's local protocol as CommunicationService
 * writes and reads it: JSON messages framed as "$!" + message + "!$" (getProfile, agreeExchange,
 * startChat, agreeChat, sendChatMessage, sendFile in Base64 parts of 64 KB, stopChat). It answers
 * requests as `agrees` says, keeps what it heard and puts received pictures together. A transport
 * (BluetoothRadio) hands it each connection's output stream and the bytes read from it.
 */
package com.valnonia.aide.stubs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PeerPhone {

    public final JSONObject card;
    /** As CommunicationService sends its own: user card, questionnaire, hot features. */
    public final JSONObject profile;
    public volatile boolean agrees = true;
    private final Map<String, List<JSONObject>> heard = new ConcurrentHashMap<String, List<JSONObject>>();
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream picture = new ByteArrayOutputStream();
    private OutputStream out;

    public PeerPhone(String login, String password) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
        JSONObject request = new JSONObject().put("action", "login").put("username", login)
                .put("pass", String.format("%032x", new BigInteger(1, md5))).put("deviceId", 0);
        URLConnection connection = new URL(System.getProperty(JsonServer.ADDRESS_PROPERTY)).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("request=" + URLEncoder.encode(request.toString(), "UTF-8")).getBytes());
        JSONObject data = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("data");
        card = data.getJSONObject("userCard");
        profile = new JSONObject().put("userCard", card)
                .put("completedQuestionnaireDataPartner", data.getJSONObject("completedQuestionnaireDataPartner"))
                .put("hotFeatures", data.isNull("hotFeatures") ? "null" : data.get("hotFeatures"));
    }

    public synchronized void connected(OutputStream out) {
        this.out = out;
        pending.reset();
    }

    /** Bytes from the connection: each whole frame is a message. */
    public synchronized void read(byte[] bytes, int length) throws Exception {
        pending.write(bytes, 0, length);
        String text = pending.toString("ISO-8859-1");
        int start;
        int end;
        while ((start = text.indexOf("$!")) >= 0 && (end = text.indexOf("!$", start + 2)) >= 0) {
            handle(new JSONObject(new String(text.substring(start + 2, end).getBytes("ISO-8859-1"))));
            text = text.substring(end + 2);
        }
        pending.reset();
        pending.write(text.getBytes("ISO-8859-1"));
    }

    private void handle(JSONObject message) throws Exception {
        String action = message.getString("action");
        heard(action).add(message);
        if (action.equals("getProfile")) {
            JSONObject answer = message("agreeExchange").put("data", agrees);
            send(agrees ? answer.put("profileData", profile) : answer);
        } else if (action.equals("startChat")) {
            send(message("agreeChat").put("data", agrees));
        } else if (action.equals("sendFile")) {
            picture.write(Base64.getMimeDecoder().decode(message.getString("buffer")));
            if (picture.size() == message.getInt("size")) {
                pictures.put(message.getString("name"), picture.toByteArray());
                picture.reset();
            }
        }
    }

    /** The messages heard with this action, oldest first. */
    public synchronized List<JSONObject> heard(String action) {
        if (!heard.containsKey(action)) {
            heard.put(action, new CopyOnWriteArrayList<JSONObject>());
        }
        return heard.get(action);
    }

    public void askForProfile() throws Exception {
        send(message("getProfile").put("data", profile));
    }

    public void askForChat() throws Exception {
        send(message("startChat").put("data", card.toString()));
    }

    /** Chat messages, sent in one write. */
    public void say(String... texts) throws Exception {
        JSONObject[] messages = new JSONObject[texts.length];
        for (int i = 0; i < texts.length; i++) {
            messages[i] = message("sendChatMessage").put("data", texts[i]);
        }
        send(messages);
    }

    public void sendPicture(String name, byte[] bytes) throws Exception {
        int size = 64 * 1024;
        for (int pos = 0; pos < bytes.length; pos += size) {
            byte[] part = Arrays.copyOfRange(bytes, pos, Math.min(bytes.length, pos + size));
            send(message("sendFile").put("buffer", Base64.getEncoder().encodeToString(part))
                    .put("parts", (bytes.length + size - 1) / size).put("pos", pos).put("name", name)
                    .put("size", bytes.length));
        }
    }

    public void stopChat() throws Exception {
        send(message("stopChat"));
    }

    private static JSONObject message(String action) throws Exception {
        return new JSONObject().put("action", action);
    }

    private synchronized void send(JSONObject... messages) throws Exception {
        StringBuilder frames = new StringBuilder();
        for (JSONObject message : messages) {
            frames.append("$!").append(message).append("!$");
        }
        out.write(frames.toString().getBytes());
        out.flush();
    }
}
