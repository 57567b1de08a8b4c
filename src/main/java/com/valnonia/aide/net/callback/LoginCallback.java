/*
 * Handles the login reply by parsing license data and passing both it and the untouched response
 * text to the listener as one LoginResponseData.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.LoginResponseData;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.LicenseData;

import org.json.JSONException;

public class LoginCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public LoginCallback(ServerResponseListener listener) {
		this.listener = listener;
	}

	public void callback(String response) {
		try {
			// Unlike the other callbacks, the parser receives the raw string, not a JSONObject, so
			// any JSON parsing happens inside ResponseParser.
			LicenseData licenseData = ResponseParser
					.parseGetLoginResponse(response);
			listener.serverResponse(new ServerResponseData(
					new LoginResponseData(response, licenseData),
					ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			Utils.serverResponseParseException(response, listener);
		}
	}
}
