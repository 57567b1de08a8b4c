/*
 * Parses a batch of incoming chat messages into a list of ChatMessageData and hands it to the
 * listener as OK.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ChatMessageData;
import com.valnonia.aide.net.types.ServerResponseData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveChatMessagesCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public ReceiveChatMessagesCallback(final ServerResponseListener listener) {
		this.listener = listener;
	}

	public void callback(String response) {
		try {
			List<ChatMessageData> messages = ResponseParser.parseReceiveChatMessages(new JSONObject(response));
			listener.serverResponse(
					new ServerResponseData(
							messages, 
							ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			// A JSONException sends the raw text to the shared parse-failure handler; nothing is
			// printed, and no partial message list is delivered.
			Utils.serverResponseParseException(response, listener);
		}
	}
}
