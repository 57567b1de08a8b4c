/*
 * Stand-in for the app's JSON server, which can't be had: a small working server for exactly the
 * actions the app sends (net/QueryBuilder, net/ResponseParser), on the JDK's HTTP server at
 * 127.0.0.1 on a free port, inside the tests' JVM.
 *
 * - Every request is a POST to /json.php with the form field "request" (JSON); the answer is a 200
 *   with application/json; charset=utf-8: {"result":"OK",...} or {"result":"ERR","errorMsg":...}.
 *   Bad or unknown credentials give errorMsg "invalid_authorization_data".
 * - State: users (passwords as the MD5 hex the app sends), questionnaire answers and preferences,
 *   devices, positions, meeting states, meet journals, chats and their queues. News, offers,
 *   adverts, meetings, photocode links, the questionnaire template and the seeded users come from
 *   server-data.json beside this class; reset() seeds again.
 * - setReachable(false) drops every connection unanswered, as when the server can't be reached.
 * - The images whose URLs it hands out (tiny solid-colour PNGs under img/ beside this class) are
 *   served by GET at http://127.0.0.1:PORT/img/...
 * - Licence: every account gets the free tier only: type AD, validDate null, active services
 *   BARCODE, HOTNEWS and OFFERS.
 *
 * Seeded accounts (login by e-mail or nick): anna@example.com / anna / anna123 (id 1),
 * bartek@example.com / bartek / bartek123 (id 2), celina@example.com / celina / celina123 (id 3).
 *
 * start() sets the system property aide.server.address, which Config.SERVER_ADDRESS reads once,
 * so call it before the app's Config class is first used. One server runs per JVM: a copy of this
 * class loaded by another class loader (Robolectric's sandbox) forwards to the copy loaded by the
 * system class loader, so all tests share one server and one state.
 */
package com.valnonia.aide.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonServer {

    public static final String ADDRESS_PROPERTY = "aide.server.address";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /** How long receiveChatMessages holds an empty queue before answering with no items. */
    private static final long LONG_POLL_MILLIS = 500;
    /** getNearestUsers returns the other users within this distance of the caller. */
    private static final double NEAR_KM = 50;
    private static final List<String> SERVICES = Arrays.asList("BARCODE", "HOTNEWS", "OFFERS");
    private static final List<String> CONTACT_TYPES = Arrays.asList("SCANNED", "PROFILE", "CHAT", "FIND_LATER");
    private static final List<String> MEETING_STATES = Arrays.asList("YES", "NO", "NOSTATE");
    private static final Pattern TIME = Pattern.compile("now(?:([+-]\\d+)([smhd]?))?");

    /** This class loader's handle on the server. */
    private static JsonServer instance;

    /** The server of the system class loader when this copy forwards to it, else null. */
    private final Object home;
    private String base;

    // Seeded data (after reset) and state.
    private JSONObject data;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<Integer, JSONObject> devices = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, double[]> positions = new LinkedHashMap<Integer, double[]>();
    private final Map<Integer, JSONArray> journals = new LinkedHashMap<Integer, JSONArray>();
    private final Map<String, String> meetingStates = new LinkedHashMap<String, String>();
    /** chatId → {asker, asked, state}: state 0 asked, 1 agreed, 2 closed. */
    private final Map<Integer, int[]> chats = new LinkedHashMap<Integer, int[]>();
    private final Map<Integer, JSONArray> queues = new LinkedHashMap<Integer, JSONArray>();
    /** messageId → recipient, until the recipient confirms it. */
    private final Map<Integer, Integer> unconfirmed = new LinkedHashMap<Integer, Integer>();
    private int nextUserId, nextDeviceId, nextChatId, nextMessageId;
    /** While false, each connection is dropped unanswered, as by a server that can't be reached. */
    private volatile boolean reachable = true;

    private JsonServer(Object home) {
        this.home = home;
    }

    /**
     * Starts the JVM's server on first use (later calls return the same one), and points
     * aide.server.address at it.
     */
    public static synchronized JsonServer start() {
        if (instance == null) {
            ClassLoader system = ClassLoader.getSystemClassLoader();
            Object home = null;
            if (JsonServer.class.getClassLoader() != system) {
                try {
                    home = Class.forName(JsonServer.class.getName(), true, system).getMethod("start").invoke(null);
                } catch (ClassNotFoundException e) {
                    home = null; // not on the system class path: this copy serves
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            JsonServer server = new JsonServer(home);
            if (home == null) {
                server.listen();
            }
            instance = server;
        }
        System.setProperty(ADDRESS_PROPERTY, instance.address());
        return instance;
    }

    /** The URL the app posts to: http://127.0.0.1:PORT/json.php. */
    public String address() {
        if (home != null) {
            return (String) forward("address");
        }
        return base + "json.php";
    }

    /** Restores the seeded state: drops registered users, devices, chats, journals and changes. */
    public void reset() {
        if (home != null) {
            forward("reset");
            return;
        }
        reachable = true;
        synchronized (this) {
            seed();
            notifyAll();
        }
    }

    /** Takes the server off the network (false) or back (true) until the next reset(). */
    public void setReachable(boolean reachable) {
        if (home != null) {
            forward("setReachable", reachable);
            return;
        }
        this.reachable = reachable;
    }

    /**
     * The id of the account with this e-mail or nick (case-insensitive), also of one registered
     * without accepted regulations (by e-mail), or null.
     */
    public Integer userId(String login) {
        if (home != null) {
            return (Integer) forward("userId", login);
        }
        synchronized (this) {
            for (User user : users.values()) {
                if (user.email.equalsIgnoreCase(login.trim()) || login.trim().equalsIgnoreCase(user.nick)) {
                    return user.id;
                }
            }
            return null;
        }
    }

    /** A user's last known position as {latitude, longitude}, or null. */
    public double[] position(int userId) {
        if (home != null) {
            return (double[]) forward("position", userId);
        }
        synchronized (this) {
            double[] position = positions.get(userId);
            return position == null ? null : position.clone();
        }
    }

    /** The meet journal items a user has sent, oldest request first, as a JSON array text. */
    public String journal(int userId) {
        if (home != null) {
            return (String) forward("journal", userId);
        }
        synchronized (this) {
            JSONArray journal = journals.get(userId);
            return journal == null ? "[]" : journal.toString();
        }
    }

    /** A user's status for a meeting (by meetingID): "YES", "NO" or "NOSTATE". */
    public String meetingStatus(int userId, int meetingId) {
        if (home != null) {
            return (String) forward("meetingStatus", userId, meetingId);
        }
        synchronized (this) {
            return status(userId, meetingId);
        }
    }

    private Object forward(String name, Object... args) {
        try {
            for (Method method : home.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    return method.invoke(home, args);
                }
            }
            throw new IllegalStateException("no method " + name);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void listen() {
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "JsonServer");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::exchange);
        synchronized (this) {
            seed();
        }
        http.start();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            if (!reachable) {
                return; // closed with no answer
            }
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/img/") && !path.contains("..")) {
                InputStream in = JsonServer.class.getResourceAsStream(path.substring(1));
                if (in == null) {
                    reply(exchange, 404, "text/plain", "not found".getBytes(UTF8));
                } else {
                    String type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                    reply(exchange, 200, type, readAll(in));
                }
                return;
            }
            JSONObject answer;
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/json.php")) {
                String form = new String(readAll(exchange.getRequestBody()), UTF8);
                answer = answer(field(form, "request"));
            } else {
                answer = error("not_found");
            }
            reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF8));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String field(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Actions

    /** A refused request: answered with {"result":"ERR","errorMsg":message}. */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private synchronized JSONObject answer(String requestText) {
        try {
            if (requestText == null) {
                throw new Refusal("no_request");
            }
            JSONObject request;
            try {
                request = new JSONObject(requestText);
            } catch (JSONException e) {
                throw new Refusal("bad_request");
            }
            String action = request.optString("action");
            switch (action) {
                case "register": return register(request);
                case "acceptRegulations": return acceptRegulations(request.getJSONObject("data"));
                case "login": return login(request);
                case "getHotNews": return news(request);
                case "getOffers": return offers(request);
                case "getPhotocodeOffer": return photocodeOffer(request);
                case "getAds": return adverts(request);
                case "syncMeetings": return syncMeetings(authorised(request));
                case "updateMeetingStates": return updateMeetingStates(authorised(request), request.getJSONArray("items"));
                case "sendMeetJournal": return sendMeetJournal(authorised(request), request.getJSONArray("items"));
                case "updateGeolocalizationData": return updatePosition(authorised(request), request.getJSONObject("data"));
                case "getNearestUsers": return nearestUsers(authorised(request), request.getJSONObject("data"));
                case "getUserQuestionnaireAnswers": return questionnaireAnswers(authorised(request), request.getInt("userId"));
                case "sendChatMessages": return sendChatMessage(authorised(request), request.getJSONObject("data"));
                case "receiveChatMessages": return receiveChatMessages(request);
                case "confirmChatMessage": return confirmChatMessage(authorised(request), request.getInt("messageId"));
                case "checkMacAddress": return checkMacAddress(authorised(request), request.getJSONObject("data"));
                default: throw new Refusal("unknown_action");
            }
        } catch (Refusal e) {
            return error(e.getMessage());
        } catch (JSONException e) {
            return error("bad_request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return error("server_error: " + e);
        }
    }

    private JSONObject register(JSONObject request) throws JSONException {
        String email = request.optString("email").trim();
        String pass = request.optString("pass");
        if (!email.contains("@") || pass.isEmpty()) {
            throw new Refusal("invalid_registration_data");
        }
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                throw new Refusal("Duplicate entry '" + email + "' for key 'usr_email_UNIQUE'");
            }
        }
        User user = new User();
        user.id = nextUserId++;
        user.email = email;
        user.pass = pass;
        user.loc = request.optString("lang", "pl");
        users.put(user.id, user);
        return ok().put("id", user.id).put("questionnaire", data.getJSONObject("questionnaire"));
    }

    private JSONObject acceptRegulations(JSONObject form) throws JSONException {
        User user = users.get(form.getInt("id"));
        if (user == null || !user.pass.equalsIgnoreCase(form.optString("pass"))) {
            throw new Refusal("invalid_authorization_data");
        }
        if (user.nick != null) {
            throw new Refusal("regulations_already_accepted");
        }
        String nick = form.optString("username").trim();
        if (nick.isEmpty() || nick.contains("&")) {
            throw new Refusal("invalid_nick");
        }
        if (byLogin(nick) != null) {
            throw new Refusal("Duplicate entry '" + nick + "' for key 'usr_nick_UNIQUE'");
        }
        int country = form.getInt("country");
        int age = form.getInt("age");
        int sex = form.getInt("sex");
        JSONArray interests = form.getJSONArray("interests");
        JSONArray searchingAge = form.getJSONArray("searchingAge");
        JSONArray searchingSex = form.getJSONArray("searchingSex");
        String sexName = data.getJSONObject("sexOfAnswer").optString(String.valueOf(sex), null);
        int years = data.getJSONObject("ageOfAnswer").optInt(String.valueOf(age), -1);
        if (!isAnswer(0, country) || sexName == null || years < 0 || !isAnswer(11, sex) || !isAnswer(14, age)
                || !areAnswers(27, interests) || !areAnswers(14, searchingAge) || !areAnswers(11, searchingSex)) {
            throw new Refusal("invalid_answer");
        }
        user.nick = nick;
        user.sex = sexName;
        user.birthDate = now() - years * 31557600L;
        user.answers = new JSONArray();
        addAnswer(user.answers, 0, country, null);
        addAnswer(user.answers, 14, age, null);
        addAnswer(user.answers, 11, sex, null);
        for (int i = 0; i < interests.length(); i++) {
            addAnswer(user.answers, 27, interests.getInt(i), null);
        }
        user.preferences = new JSONArray();
        for (int i = 0; i < searchingAge.length(); i++) {
            addAnswer(user.preferences, 14, searchingAge.getInt(i), 2);
        }
        for (int i = 0; i < searchingSex.length(); i++) {
            addAnswer(user.preferences, 11, searchingSex.getInt(i), 2);
        }
        return ok();
    }

    private JSONObject login(JSONObject request) throws JSONException {
        User user = authorised(request);
        JSONObject device = request.optJSONObject("data");
        if (device == null) {
            device = new JSONObject();
        }
        String mac = device.optString("bluetoothMAC", null);
        String name = device.optString("deviceName");
        Integer deviceId = null;
        for (Map.Entry<Integer, JSONObject> known : devices.entrySet()) {
            JSONObject other = known.getValue();
            boolean same = mac != null ? mac.equalsIgnoreCase(other.optString("bluetoothMAC"))
                    : !other.has("bluetoothMAC") && name.equals(other.optString("deviceName"));
            if (same && other.getInt("userId") == user.id) {
                deviceId = known.getKey();
            }
        }
        if (deviceId == null) {
            deviceId = nextDeviceId++;
        }
        devices.put(deviceId, new JSONObject(device.toString()).put("userId", user.id));

        JSONObject licence = new JSONObject()
                .put("validDate", JSONObject.NULL)
                .put("hotFeatures", user.hotFeatures == null ? JSONObject.NULL : user.hotFeatures)
                .put("hotFeatureName", user.hotFeatureName == null ? JSONObject.NULL : user.hotFeatureName)
                .put("serverTime", now())
                .put("type", "AD")
                .put("runsToReloadAds", 5)
                .put("daysToReloadAds", 30)
                .put("userCard", card(user))
                .put("profileSettings", user.profileSettings == null ? new JSONArray() : user.profileSettings)
                .put("active_services", new JSONArray(SERVICES))
                .put("questionnaireTemplateData", data.getJSONObject("questionnaire"))
                .put("completedQuestionnaireDataPartner", questionnaire(user));
        return ok().put("deviceId", deviceId).put("data", licence);
    }

    private JSONObject news(JSONObject request) throws JSONException {
        User user = optionallyAuthorised(request);
        JSONArray items = new JSONArray();
        for (JSONObject item : current(data.getJSONArray("news"))) {
            if (user != null) {
                item.put("alreadyReserved", false);
            }
            items.put(item);
        }
        return ok().put("data", items);
    }

    private JSONObject offers(JSONObject request) throws JSONException {
        optionallyAuthorised(request);
        List<JSONObject> offers = new ArrayList<JSONObject>();
        JSONArray all = data.getJSONArray("offers");
        for (int i = 0; i < all.length(); i++) {
            offers.add(all.getJSONObject(i));
        }
        JSONObject position = request.optJSONObject("position");
        if (position != null) {
            final double lat = position.getDouble("lat");
            final double lon = position.getDouble("long");
            offers.sort((a, b) -> Double.compare(distanceKm(a, lat, lon), distanceKm(b, lat, lon)));
        }
        JSONArray items = new JSONArray();
        for (JSONObject offer : offers) {
            items.put(offerOut(offer));
        }
        return ok().put("data", items);
    }

    private JSONObject photocodeOffer(JSONObject request) throws JSONException {
        optionallyAuthorised(request);
        String link = request.optString("link").trim();
        JSONArray items = new JSONArray();
        JSONArray codes = data.getJSONArray("photocodes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("link").equals(link)) {
                JSONArray ids = codes.getJSONObject(i).getJSONArray("offers");
                for (int j = 0; j < ids.length(); j++) {
                    items.put(offerOut(offer(ids.getInt(j))));
                }
            }
        }
        return ok().put("data", items);
    }

    private JSONObject adverts(JSONObject request) throws JSONException {
        optionallyAuthorised(request);
        return ok().put("data", new JSONArray(current(data.getJSONArray("adverts"))));
    }

    private JSONObject syncMeetings(User user) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray meetings = data.getJSONArray("meetings");
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject meeting = meetings.getJSONObject(i);
            if (!sees(meeting, user.id)) {
                continue;
            }
            JSONObject item = copy(meeting);
            item.remove("users");
            if ("MEET".equals(meeting.getString("type"))) {
                int meetingId = meeting.getInt("meetingID");
                JSONArray attending = new JSONArray();
                JSONArray invited = meeting.getJSONArray("users");
                for (int j = 0; j < invited.length(); j++) {
                    User other = users.get(invited.getInt(j));
                    if (other != null && "YES".equals(status(other.id, meetingId))) {
                        attending.put(card(other));
                    }
                }
                item.put("attending", attending).put("myStatus", status(user.id, meetingId));
            }
            items.put(item);
        }
        return ok().put("data", items);
    }

    private JSONObject updateMeetingStates(User user, JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject meeting = meeting(item.getInt("id"));
            if (meeting == null || !sees(meeting, user.id)) {
                throw new Refusal("unknown_meeting");
            }
            if (!MEETING_STATES.contains(item.getString("state"))) {
                throw new Refusal("invalid_state");
            }
            item.getLong("modificationDate");
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            meetingStates.put(user.id + "/" + item.getInt("id"), item.getString("state"));
        }
        return ok();
    }

    private JSONObject sendMeetJournal(User user, JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.getInt("userId");
            item.getLong("foundTime");
            item.getBoolean("myRequest");
            if (!CONTACT_TYPES.contains(item.getString("contactType"))) {
                throw new Refusal("invalid_contact_type");
            }
        }
        JSONArray journal = journals.get(user.id);
        if (journal == null) {
            journals.put(user.id, journal = new JSONArray());
        }
        for (int i = 0; i < items.length(); i++) {
            journal.put(items.getJSONObject(i));
        }
        return ok();
    }

    private JSONObject updatePosition(User user, JSONObject position) throws JSONException {
        double lat = position.getDouble("lat");
        double lon = position.getDouble("long");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new Refusal("invalid_position");
        }
        positions.put(user.id, new double[] {lat, lon});
        return ok();
    }

    private JSONObject nearestUsers(User user, JSONObject position) throws JSONException {
        updatePosition(user, position);
        double[] mine = positions.get(user.id);
        JSONArray items = new JSONArray();
        for (User other : users.values()) {
            double[] theirs = positions.get(other.id);
            if (other.id != user.id && other.nick != null && theirs != null
                    && distanceKm(mine[0], mine[1], theirs[0], theirs[1]) <= NEAR_KM) {
                items.put(new JSONObject().put("userCard", card(other)).put("lat", theirs[0]).put("long", theirs[1]));
            }
        }
        return ok().put("data", items);
    }

    private JSONObject questionnaireAnswers(User user, int targetId) throws JSONException {
        User target = users.get(targetId);
        if (target == null || target.nick == null) {
            throw new Refusal("unknown_user");
        }
        JSONObject answer = ok().put("completedQuestionnaireDataPartner", questionnaire(target))
                .put("hotFeatureName", target.hotFeatureName == null ? JSONObject.NULL : target.hotFeatureName);
        if (target.hotFeatures != null) {
            answer.put("hotFeatures", target.hotFeatures);
        }
        return answer;
    }

    private JSONObject sendChatMessage(User user, JSONObject message) throws JSONException {
        String type = message.getString("type");
        if ("ask_for_start_chat".equals(type)) {
            User target = users.get(message.getInt("userId"));
            if (target == null || target.nick == null || target.id == user.id) {
                throw new Refusal("unknown_user");
            }
            int chatId = nextChatId++;
            chats.put(chatId, new int[] {user.id, target.id, 0});
            queue(target.id, new JSONObject().put("type", type).put("chatId", chatId).put("userCard", card(user)));
            return ok().put("chatId", chatId);
        }
        int chatId = message.getInt("chatId");
        int[] chat = chats.get(chatId);
        boolean open = chat != null && chat[2] < 2 && (chat[0] == user.id || chat[1] == user.id);
        int other = chat == null ? 0 : chat[0] == user.id ? chat[1] : chat[0];
        if ("agreed_for_start_chat".equals(type)) {
            boolean agreed = message.getBoolean("agreed");
            if (open) {
                chat[2] = agreed ? 1 : 2;
                queue(other, new JSONObject().put("type", type).put("chatId", chatId).put("agreed", agreed));
            }
        } else if ("message".equals(type)) {
            String text = message.getString("message");
            if (open && chat[2] == 1) {
                int messageId = nextMessageId++;
                unconfirmed.put(messageId, other);
                queue(other, new JSONObject().put("type", type).put("chatId", chatId).put("message", text)
                        .put("messageId", messageId));
            }
        } else if ("finish_chat".equals(type)) {
            if (open) {
                chat[2] = 2;
                queue(other, new JSONObject().put("type", type).put("chatId", chatId));
            }
        } else {
            throw new Refusal("unknown_message_type");
        }
        return ok();
    }

    private JSONObject receiveChatMessages(JSONObject request) throws JSONException {
        long end = System.currentTimeMillis() + LONG_POLL_MILLIS;
        User user;
        try {
            user = authorised(request);
        } catch (Refusal e) {
            // The app polls again at once after an error: hold the refusal as long as a poll.
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                try {
                    wait(left);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            throw e;
        }
        JSONArray queue = queues.get(user.id);
        for (long left; (queue == null || queue.length() == 0) && (left = end - System.currentTimeMillis()) > 0; ) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            queue = queues.get(user.id);
        }
        queues.remove(user.id);
        return ok().put("items", queue == null ? new JSONArray() : queue);
    }

    private JSONObject confirmChatMessage(User user, int messageId) throws JSONException {
        Integer recipient = unconfirmed.get(messageId);
        if (recipient == null || recipient != user.id) {
            throw new Refusal("unknown_message");
        }
        unconfirmed.remove(messageId);
        return ok();
    }

    private JSONObject checkMacAddress(User user, JSONObject form) throws JSONException {
        String mac = form.optString("mac");
        for (JSONObject device : devices.values()) {
            if (mac.equalsIgnoreCase(device.optString("bluetoothMAC"))) {
                return ok();
            }
        }
        throw new Refusal("unknown_mac");
    }

    // ---------------------------------------------------------------------------------------
    // State helpers

    private static final class User {
        int id;
        String email, nick, pass, sex, loc, hotFeatureName;
        long birthDate;
        Integer hotFeatures;
        JSONObject avatar, profileSettings;
        JSONArray answers = new JSONArray(), preferences = new JSONArray();
    }

    private void seed() {
        try {
            JSONObject seed = new JSONObject(new String(readAll(JsonServer.class.getResourceAsStream("server-data.json")), UTF8));
            data = (JSONObject) prepare(seed, null, now());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.clear();
        devices.clear();
        positions.clear();
        journals.clear();
        meetingStates.clear();
        chats.clear();
        queues.clear();
        unconfirmed.clear();
        nextUserId = nextDeviceId = nextChatId = nextMessageId = 1;
        try {
            JSONArray seededUsers = data.getJSONArray("users");
            for (int i = 0; i < seededUsers.length(); i++) {
                JSONObject seeded = seededUsers.getJSONObject(i);
                User user = new User();
                user.id = seeded.getInt("id");
                user.email = seeded.getString("email");
                user.nick = seeded.getString("nick");
                user.pass = seeded.getString("pass");
                user.sex = seeded.getString("sex");
                user.birthDate = seeded.getLong("birthDate");
                user.loc = seeded.optString("loc", "pl");
                user.avatar = seeded.optJSONObject("avatar");
                user.hotFeatures = seeded.has("hotFeatures") ? seeded.getInt("hotFeatures") : null;
                user.hotFeatureName = seeded.optString("hotFeatureName", null);
                user.profileSettings = seeded.optJSONObject("profileSettings");
                user.answers = seeded.getJSONArray("answeredQuestionsData");
                user.preferences = seeded.getJSONArray("preferencesData");
                JSONObject position = seeded.optJSONObject("position");
                if (position != null) {
                    positions.put(user.id, new double[] {position.getDouble("lat"), position.getDouble("long")});
                }
                users.put(user.id, user);
                nextUserId = Math.max(nextUserId, user.id + 1);
            }
            JSONArray statuses = data.getJSONArray("meetingStatuses");
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.getJSONObject(i);
                meetingStates.put(status.getInt("userId") + "/" + status.getInt("meetingID"), status.getString("state"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns "now±N[smhd]" into epoch seconds and relative "url"s into this server's URLs. */
    private Object prepare(Object value, String key, long now) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                object.put(name, prepare(object.get(name), name, now));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                array.put(i, prepare(array.get(i), key, now));
            }
        } else if (value instanceof String) {
            String text = (String) value;
            Matcher time = TIME.matcher(text);
            if (time.matches()) {
                long offset = time.group(1) == null ? 0 : Long.parseLong(time.group(1).replace("+", ""));
                String unit = time.group(2) == null ? "" : time.group(2);
                long scale = unit.equals("d") ? 86400 : unit.equals("h") ? 3600 : unit.equals("m") ? 60 : 1;
                return now + offset * scale;
            }
            if ("url".equals(key) && !text.contains("://")) {
                return base + text;
            }
        }
        return value;
    }

    private User authorised(JSONObject request) {
        String login = request.optString("username", null);
        String pass = request.optString("pass", null);
        User user = login == null ? null : byLogin(login);
        if (user == null || pass == null || !user.pass.equalsIgnoreCase(pass)) {
            throw new Refusal("invalid_authorization_data");
        }
        return user;
    }

    /** Anonymous requests (no username) pass; a given username must hold. */
    private User optionallyAuthorised(JSONObject request) {
        return request.has("username") ? authorised(request) : null;
    }

    /** An account that has finished registration, by e-mail or nick. */
    private User byLogin(String login) {
        for (User user : users.values()) {
            if (user.nick != null && (user.email.equalsIgnoreCase(login.trim()) || user.nick.equalsIgnoreCase(login.trim()))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject card(User user) throws JSONException {
        JSONObject card = new JSONObject()
                .put("userName", user.nick)
                .put("id", user.id)
                .put("birthDate", user.birthDate)
                .put("loc", user.loc)
                .put("sex", user.sex)
                .put("profileCompletion", profileCompletion(user));
        if (user.avatar != null) {
            card.put("avatar", user.avatar);
        }
        if (user.hotFeatureName != null) {
            card.put("hotFeatureName", user.hotFeatureName);
        }
        return card;
    }

    private JSONObject questionnaire(User user) throws JSONException {
        return new JSONObject().put("answeredQuestionsData", user.answers).put("preferencesData", user.preferences);
    }

    /** Percentage of the template's questions the user has answered. */
    private int profileCompletion(User user) throws JSONException {
        JSONArray questions = data.getJSONObject("questionnaire").getJSONArray("questions");
        int answered = 0;
        for (int i = 0; i < questions.length(); i++) {
            int questionId = questions.getJSONObject(i).getInt("questionId");
            for (int j = 0; j < user.answers.length(); j++) {
                if (user.answers.getJSONObject(j).getInt("questionId") == questionId) {
                    answered++;
                    break;
                }
            }
        }
        return questions.length() == 0 ? 0 : answered * 100 / questions.length();
    }

    private boolean isAnswer(int questionId, int answerId) throws JSONException {
        JSONArray questions = data.getJSONObject("questionnaire").getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getInt("questionId") == questionId) {
                JSONArray answers = questions.getJSONObject(i).getJSONArray("answers");
                for (int j = 0; j < answers.length(); j++) {
                    if (answers.getJSONObject(j).getInt("id") == answerId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean areAnswers(int questionId, JSONArray answerIds) throws JSONException {
        for (int i = 0; i < answerIds.length(); i++) {
            if (!isAnswer(questionId, answerIds.getInt(i))) {
                return false;
            }
        }
        return true;
    }

    private static void addAnswer(JSONArray list, int questionId, int answerId, Integer weight) throws JSONException {
        JSONObject entry = new JSONObject().put("questionId", questionId).put("answerId", answerId);
        if (weight != null) {
            entry.put("weight", weight);
        }
        list.put(entry);
    }

    private String status(int userId, int meetingId) {
        String state = meetingStates.get(userId + "/" + meetingId);
        return state == null ? "NOSTATE" : state;
    }

    /** A MEET by its meetingID, or null. */
    private JSONObject meeting(int meetingId) throws JSONException {
        JSONArray meetings = data.getJSONArray("meetings");
        for (int i = 0; i < meetings.length(); i++) {
            JSONObject meeting = meetings.getJSONObject(i);
            if ("MEET".equals(meeting.getString("type")) && meeting.getInt("meetingID") == meetingId) {
                return meeting;
            }
        }
        return null;
    }

    /** Entries without "users" are for everyone; otherwise for the users listed (a MEET's invited). */
    private static boolean sees(JSONObject meeting, int userId) throws JSONException {
        JSONArray list = meeting.optJSONArray("users");
        if (list == null) {
            return true;
        }
        for (int i = 0; i < list.length(); i++) {
            if (list.getInt(i) == userId) {
                return true;
            }
        }
        return false;
    }

    private JSONObject offer(int id) throws JSONException {
        JSONArray offers = data.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getInt("id") == id) {
                return offers.getJSONObject(i);
            }
        }
        throw new IllegalStateException("server-data.json: no offer " + id);
    }

    /** The offer as the app reads it, without the position the server sorts by. */
    private static JSONObject offerOut(JSONObject offer) throws JSONException {
        JSONObject out = copy(offer);
        out.remove("lat");
        out.remove("long");
        return out;
    }

    /** Copies of the seeded items whose toDate has not passed. */
    private static List<JSONObject> current(JSONArray items) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getLong("toDate") >= now()) {
                result.add(copy(item));
            }
        }
        return result;
    }

    private void queue(int userId, JSONObject item) {
        JSONArray queue = queues.get(userId);
        if (queue == null) {
            queues.put(userId, queue = new JSONArray());
        }
        queue.put(item);
        notifyAll();
    }

    /** Distance of a seeded item with "lat"/"long"; items without a position sort last. */
    private static double distanceKm(JSONObject item, double lat, double lon) {
        if (!item.has("lat") || !item.has("long")) {
            return Double.MAX_VALUE;
        }
        return distanceKm(lat, lon, item.optDouble("lat"), item.optDouble("long"));
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "OK");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("result", "ERR").put("errorMsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
