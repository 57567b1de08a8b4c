/*
 * Carries the common request fields: API version, action name, optional credentials, user id,
 * locale code and device id. Instances come from the create factories or subclasses, and
 * toJSONObject flattens them into one JSON object, leaving out optional values that are null.
 */
package com.valnonia.aide.net.types;

import com.valnonia.aide.Config;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Base class for data field in every request form client to server
 * 
 */
public class RequestData {

    private static final String JSON_DEVICE_ID = "deviceId";
    private static final String JSON_USER_ID = "userId";
    private static final String JSON_LOC = "loc";
    private static final String JSON_PASS = "pass";
    private static final String JSON_USERNAME = "username";
    private static final String JSON_ACTION = "action";
    private static final String JSON_VER = "ver";

    /**
     * ver is always Config.API_VER unless a subclass overwrites it.
     */
    protected String ver = Config.API_VER,
            action,
            pass,
            username,
            loc;

    /**
     * Boxed so that an absent user can be null and left out of the JSON.
     */
    protected Integer userId;

    /**
     * Primitive, so it defaults to 0 and is always written, even before setDeviceId.
     */
    protected int deviceId;

/**
 * Request without credentials: username, pass and userId stay null.
 */
public RequestData(String action) {
        this(action, null, null, null);

    }

    protected RequestData(String action,
                          String pass,
                          String username,
                          Integer userId) {
        this.userId = userId;
        this.action = action;
        this.pass = pass;
        this.username = username;
        // Uses the default locale's country code, falling back to its language when the country is
        // blank; a plain English locale yields en, while English for Great Britain yields GB.
        String countryCode = Locale.getDefault().getCountry();
        if (countryCode.trim().length() <= 0) {
            countryCode = Locale.getDefault().getLanguage();
        }
        this.loc = countryCode;
    }

    /**
     * loginData must not be null; its password, user name and user id are copied into the new
     * request.
     */
    public static RequestData create(String action, LoginData loginData) {
        return new RequestData(action, loginData.getPassword(), loginData.getUserName(), loginData.getUserId());
    }

    public static RequestData create(String action) {
        return new RequestData(action);
    }

    public String getVer() {
        return ver;
    }

    public String getAction() {
        return action;
    }

    public String getPass() {
        return pass;
    }

    public String getUsername() {
        return username;
    }


    public String getLoc() {
        return loc;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_VER, ver);
            json.put(JSON_ACTION, action);
            json.putOpt(JSON_USERNAME, username);
            json.putOpt(JSON_PASS, pass);
            json.putOpt(JSON_LOC, loc);
            json.putOpt(JSON_DEVICE_ID, deviceId);
            json.putOpt(JSON_USER_ID, userId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
