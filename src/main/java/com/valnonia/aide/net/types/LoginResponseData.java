/*
 * Holds the raw JSON text of a login reply alongside a LicenseData value; both are final, fixed at
 * construction and only read afterwards.
 */
package com.valnonia.aide.net.types;

import com.valnonia.aide.types.LicenseData;

/**
 * Data returned by server when try to login
 * 
 * 
 */
public class LoginResponseData {

    private final String json;

    private final LicenseData licenseData;

    public LoginResponseData(String json, LicenseData licenseData) {
        this.json = json;
        this.licenseData = licenseData;
    }

    public String getJson() {
        return json;
    }

    public LicenseData getLicenseData() {
        return licenseData;
    }

}
