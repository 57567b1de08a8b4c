/*
 * Parses a reply holding one user's questionnaire answers into a single QuestionnaireAnswersData
 * and passes it on as OK.
 */
package com.valnonia.aide.net.callback;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.ResponseParser;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.QuestionnaireAnswersData;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserQuestionnaireAnswersCallback implements ServerResponseCallback {

	private final ServerResponseListener listener;

	public GetUserQuestionnaireAnswersCallback(final ServerResponseListener listener) {
		this.listener = listener;
	}

	public void callback(String response) {
		try {
			QuestionnaireAnswersData data = ResponseParser.parseGetUserQuestionnaireAnswers(new JSONObject(response));
			listener.serverResponse(
					new ServerResponseData(
							data, 
							ServerResponseData.ResponseType.OK));
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparseable text and parser JSON failures both end here with the raw response, and
			// no OK response is sent for that request.
			Utils.serverResponseParseException(response, listener);
		}
	}
}
