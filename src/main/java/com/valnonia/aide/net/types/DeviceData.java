/*
 * Describes the client device by name, screen size, platform and Bluetooth MAC, plus a numeric id
 * assigned later through setDeviceId. Every field can be changed through setters, and toJSONObject
 * turns the constructor-supplied fields into a JSON object for a request; the id is not included
 * there.
 */
package com.valnonia.aide.net.types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Data describing a devices which can be used to recognize device based of
 * bluetooth mac address (if one user can use few devices to connect to one
 * account it will be needed)
 * 
 */
public class DeviceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String deviceName;

    /**
     * Screen dimensions exactly as passed by the caller; no unit or range is checked here.
     */
    private int deviceWidth, deviceHeight;

    private String devicePlatform;

    private String bluetoothMAC;

    /**
     * Not set by the constructor, so it stays 0 until setDeviceId is called.
     */
    private int deviceId;

    public DeviceData(String deviceName, int deviceWidth, int deviceHeight, String devicePlatform, String bluetoothMAC) {
        this.deviceName = deviceName;
        this.deviceWidth = deviceWidth;
        this.deviceHeight = deviceHeight;
        this.devicePlatform = devicePlatform;
        this.bluetoothMAC = bluetoothMAC;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    /**
     * Display data in json format, fo sending on server in data action
     */
    public JSONObject toJSONObject() {
        // org.json drops a key whose value is null, so a null name, platform or MAC is simply
        // absent; a JSONException is printed and the partly filled object is still returned.
        JSONObject jo = new JSONObject();
        try {
            jo.put("deviceName", deviceName);
            jo.put("deviceWidth", deviceWidth);
            jo.put("deviceHeight", deviceHeight);
            jo.put("devicePlatform", devicePlatform);
            jo.put("bluetoothMAC", bluetoothMAC);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jo;
    }

    public void setBluetoothMAC(String bluetoothMAC) {
        this.bluetoothMAC = bluetoothMAC;
    }

    public String getBluetoothMAC() {
        return bluetoothMAC;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }


}
