/*
 * Reads the new chat's id from the reply to a start-chat request and delivers that int as the OK
 * payload.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class StartChatCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public StartChatCallback(final ServerResponseListener listener) {
		this.listener = listener;
	}

	public void callback(String response) {
		try {
			int chatId = ResponseParser.parseStartChat(new JSONObject(response));
			listener.serverResponse(
					new ServerResponseData(
							chatId, 
							ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			// When parsing fails with a JSONException, the raw text goes to the shared
			// parse-failure handler and no id is delivered.
			Utils.serverResponseParseException(response, listener);
		}
	}
}
