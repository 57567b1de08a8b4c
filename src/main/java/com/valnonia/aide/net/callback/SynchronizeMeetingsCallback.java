/*
 * Parses the meetings synchronization reply into a list of MeetingData and passes it to the
 * listener with OK.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.MeetingData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizeMeetingsCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public SynchronizeMeetingsCallback(ServerResponseListener listener) {
		this.listener = listener;
	}

	public void callback(String response) {
		try {
			List<MeetingData> meetings = ResponseParser.parseSyncMeetings(new JSONObject(response));
			listener.serverResponse(
					new ServerResponseData(
							meetings, 
							ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			// On JSONException the raw response goes to Utils.serverResponseParseException, and
			// the listener gets no OK response for that request.
			Utils.serverResponseParseException(response, listener);
		}
	}
}
