/*
 * Bundles the login credentials with the device description into one Serializable value; both
 * references are final and set only in the constructor, so an instance cannot be repointed.
 */
package com.valnonia.aide.net.types;

import java.io.Serializable;

/**
 * 
 * Data used to athorize user
 * 
 */
public class AuthorizationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LoginData loginData;

    private final DeviceData deviceData;

    public AuthorizationData(LoginData loginData, DeviceData deviceData) {
        this.loginData = loginData;
        this.deviceData = deviceData;
    }

    public LoginData getLoginData() {
        return loginData;
    }

    public DeviceData getDeviceData() {
        return deviceData;
    }

}
