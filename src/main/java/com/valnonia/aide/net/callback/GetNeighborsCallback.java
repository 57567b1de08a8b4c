/*
 * Parses the neighbors reply into a map from string keys to UserCardAndGeolocalization and
 * delivers it to the listener with OK.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.UserCardAndGeolocalization;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNeighborsCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public GetNeighborsCallback(final ServerResponseListener listener) {
		this.listener = listener;
	}

	public void callback(String response) {
		try {
			Map<String, UserCardAndGeolocalization> neighbors = ResponseParser.parseGetNeighbors(new JSONObject(response));
			listener.serverResponse(
					new ServerResponseData(
							neighbors, 
							ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			e.printStackTrace();
			// On JSONException, whether from malformed text or from the parser, the stack trace is
			// printed and the raw response goes to Utils.serverResponseParseException.
			Utils.serverResponseParseException(response, listener);
		}
	}
}
