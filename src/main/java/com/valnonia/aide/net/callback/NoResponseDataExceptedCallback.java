/*
 * Handles replies whose success carries no data: the listener gets OK with a null payload, or the
 * parse-failure path.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class NoResponseDataExceptedCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public NoResponseDataExceptedCallback(final ServerResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public void callback(String response) {
		try {
			// An empty or whitespace-only body counts as success, e.g. "  " gives OK.
			if (response.trim().length() == 0) {
				listener.serverResponse(new ServerResponseData(null, ServerResponseData.ResponseType.OK));
			} else {
				JSONObject json = new JSONObject(response);
				// Otherwise "result" must be exactly "OK", case-sensitive; a missing key throws
				// from getString, and any other value, e.g. "ERROR", is forced into the same
				// failure path.
				if (json.getString("result").equals("OK")) {
					listener.serverResponse(new ServerResponseData(null, ServerResponseData.ResponseType.OK));
				} else {
					throw new JSONException("");
				}
			}
		} catch (JSONException e) {
			Utils.serverResponseParseException(response, listener);
		}
	}
}
