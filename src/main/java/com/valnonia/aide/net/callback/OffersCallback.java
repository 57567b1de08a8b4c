/*
 * Parses the offers reply into a list of OfferData and passes it to the listener with OK.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.OfferData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public OffersCallback(ServerResponseListener listener) {
		this.listener = listener;
	}

	public void callback(String response) {
		try {
			List<OfferData> offers = ResponseParser
					.parseGetOffersResponse(new JSONObject(response));
			listener.serverResponse(new ServerResponseData(offers,
					ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON or a parser JSONException prints the trace and hands the raw response
			// to Utils.serverResponseParseException instead.
			Utils.serverResponseParseException(response, listener);
		}
	}
}
