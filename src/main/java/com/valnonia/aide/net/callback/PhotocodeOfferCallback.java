/*
 * Parses the reply to a photocode lookup into a list of OfferData, the same element type getOffers
 * delivers, and passes it on with OK.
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

public class PhotocodeOfferCallback implements ServerResponseCallback {

	private ServerResponseListener listener;

	public PhotocodeOfferCallback(final ServerResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public void callback(String response) {
		try {
			final List<OfferData> offers = ResponseParser.parseGetPhotocodeOffer(new JSONObject(response));
			listener.serverResponse(new ServerResponseData(
					offers,
					ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			// No stack trace is printed here before the raw response goes to the parse-failure
			// handler.
			Utils.serverResponseParseException(response, listener);
		}
	}

}
