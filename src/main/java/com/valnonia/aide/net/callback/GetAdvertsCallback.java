/*
 * Turns a raw server reply into a list of adverts and delivers it to the listener with OK.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.AdvertData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAdvertsCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public GetAdvertsCallback(final ServerResponseListener listener) {
		this.listener = listener;
	}

	public void callback(String response) {
		try {
			ArrayList<AdvertData> adverts = ResponseParser.parseGetAdverts(new JSONObject(response));
			listener.serverResponse(
					new ServerResponseData(
							adverts, 
							ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that is not JSON, or that ResponseParser rejects with JSONException, goes to
			// Utils.serverResponseParseException with the raw text instead of an OK result; other
			// exceptions escape to Sender's task.
			Utils.serverResponseParseException(response, listener);
		}
	}
}
