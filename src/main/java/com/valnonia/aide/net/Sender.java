/*
 * Sends client requests to the server as JSON in a form-encoded HTTP POST and routes each reply to
 * a parser callback. Each public method builds its JSON with QueryBuilder, wraps the caller's
 * listener in the ServerResponseCallback suited to the expected reply, and passes both to
 * executeCommunication. That method numbers and logs the request, then starts an AsyncTask. The
 * task's background step calls postData and feeds the raw body to the callback, or reports a
 * connection error to the listener when anything throws. The static query counter is the only
 * state the methods share.
 */
package com.valnonia.aide.net;

import android.location.Location;
import android.os.AsyncTask;

import com.valnonia.aide.Config;
import com.valnonia.aide.Utils;
import com.valnonia.aide.net.callback.GetAdvertsCallback;
import com.valnonia.aide.net.callback.GetNeighborsCallback;
import com.valnonia.aide.net.callback.GetUserQuestionnaireAnswersCallback;
import com.valnonia.aide.net.callback.LoginCallback;
import com.valnonia.aide.net.callback.NewsCallback;
import com.valnonia.aide.net.callback.NoResponseDataExceptedCallback;
import com.valnonia.aide.net.callback.OffersCallback;
import com.valnonia.aide.net.callback.PhotocodeOfferCallback;
import com.valnonia.aide.net.callback.ReceiveChatMessagesCallback;
import com.valnonia.aide.net.callback.RegisterCallback;
import com.valnonia.aide.net.callback.ServerResponseCallback;
import com.valnonia.aide.net.callback.StartChatCallback;
import com.valnonia.aide.net.callback.SynchronizeMeetingsCallback;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.net.types.ChatMessageData;
import com.valnonia.aide.net.types.MeetingParticipationState;
import com.valnonia.aide.net.types.RegisterData;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.GeolocalizationData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.MeetJournalData;
import com.valnonia.aide.ui.types.BaseRegisterData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Holds only static members; when its JSON can be built, each request method returns the started
 * task, so callers can keep or cancel it while the listener hears the outcome.
 */
public class Sender {
	/**
	 * Tags the send and receive log lines so they can be paired; it starts at 0 and rises by one
	 * per request that gets as far as executeCommunication, so the first logs as (0) and the
	 * second as (1).
	 */
	private static int queryNr = 0;

	
	/**
	 * Sends a login request. Returns null if the request could not be built.
	 */
	public static AsyncTask<Void, Void, Void> login(AuthorizationData authData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildLogin(authData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new LoginCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}
	
	public static AsyncTask<Void, Void, Void> register(RegisterData registerData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildRegister(registerData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new RegisterCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	/**
	 * NoResponseDataExceptedCallback reports success only for an empty body or a result of OK, so
	 * every method that uses it, here and below, gets no payload back.
	 */
	public static AsyncTask<Void, Void, Void> acceptRegulations(BaseRegisterData registerData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildAcceptRegulations(registerData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new NoResponseDataExceptedCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> getNews(AuthorizationData authData, GeolocalizationData geolocalizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildGetNews(authData, geolocalizationData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new NewsCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}
	
	/**
	 * The geolocation goes to QueryBuilder as given, null included; Sender never reads it.
	 */
	public static AsyncTask<Void, Void, Void> getOffers(AuthorizationData authData, GeolocalizationData geolocalizationDataOrNull, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildGetOffers(authData, geolocalizationDataOrNull);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new OffersCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	/**
	 * The reply is read as a list of offers, the same element type getOffers delivers.
	 */
	public static AsyncTask<Void, Void, Void> getPhotocodeOffer(String link, AuthorizationData authData, LicenseData licenseData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildGetPhotocodeOffer(link, authData, licenseData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new PhotocodeOfferCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> synchronizeMeetings(AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildSyncMeetings(authorizationData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new SynchronizeMeetingsCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> sendMeetJournal(List<MeetJournalData> meetJournal, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildSendMeetJournal(authorizationData, meetJournal);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new NoResponseDataExceptedCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> updateMeetingStates(List<MeetingParticipationState> meetingsState, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildUpdateMeetingStates(authorizationData, meetingsState);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new NoResponseDataExceptedCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> sendGeolocalizationData(GeolocalizationData newGeolocalizationData, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildSendGeolocalizationData(authorizationData, newGeolocalizationData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new NoResponseDataExceptedCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> getNeighbors(Location myPosition, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildGetNeighbors(authorizationData, myPosition);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new GetNeighborsCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> getUserQuestionnaireAnswers(int userId, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildGetUserQuestionnaireAnswers(userId, authorizationData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new GetUserQuestionnaireAnswersCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> getAdverts(AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildGetAdverts(authorizationData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new GetAdvertsCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> checkMacAddress(String macAddress, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildCheckMacAddress(authorizationData, macAddress);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new NoResponseDataExceptedCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> receiveChatMessages(AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildReceiveChatMessages(authorizationData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new ReceiveChatMessagesCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	/**
	 * Builds exactly the request sendStartChat builds; only the callback differs, and this one
	 * checks for an OK result without reading any data.
	 */
	public static AsyncTask<Void, Void, Void> sendChatMessages(ChatMessageData chatMessageData, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildSendChatMessages(authorizationData, chatMessageData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new NoResponseDataExceptedCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	/**
	 * Reuses buildSendChatMessages, so the request matches sendChatMessages; StartChatCallback
	 * instead reads a chat id from the reply.
	 */
	public static AsyncTask<Void, Void, Void> sendStartChat(ChatMessageData chatMessageData, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildSendChatMessages(authorizationData, chatMessageData);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new StartChatCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	public static AsyncTask<Void, Void, Void> confirmChatMessage(int messageId, AuthorizationData authorizationData, ServerResponseListener listener) {
		final String jsonRequest;
		try {
			jsonRequest = QueryBuilder.buildConfirmChatMessage(authorizationData, messageId);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		final ServerResponseCallback callback = new NoResponseDataExceptedCallback(listener);
		return executeCommunication(callback, listener, jsonRequest);
	}

	/**
	 * Shared tail of every request method. The returned task runs the network call, the callback
	 * and therefore the listener on a worker thread, never on the UI thread, so listeners that
	 * touch views have to switch threads themselves.
	 */
	private static AsyncTask<Void, Void, Void> executeCommunication(final ServerResponseCallback callback, final ServerResponseListener listener, final String jsonRequest) {
		// Copied into a final local before the counter moves on, so the received log line carries
		// this request's number even when later requests have started.
		final int query = queryNr;
		queryNr = query + 1;
		Utils.log("(%d) send: %s", query, jsonRequest);
		
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Utils.log("Start post data");
					// Blocks until the whole body is read; the HTTP status is not looked at, so
					// whatever body comes back reaches the callback.
					final String response = postData(jsonRequest);
					Utils.log("(%d) received: %s", query, response);
					// Callbacks catch only their own JSONException; any other exception, including
					// one thrown by the listener, falls to the catch below, so a listener already
					// called can also receive a CONNECTION_ERROR.
					callback.callback(response);
				} catch (Exception e) {
					Utils.log("Not finished post data");
					e.printStackTrace();
					// Network failures and unexpected parse errors both arrive as CONNECTION_ERROR
					// with an empty string payload, so the listener cannot tell them apart.
					listener.serverResponse(
							new ServerResponseData("", ServerResponseData.ResponseType.CONNECTION_ERROR)
							);
					// Marks the task cancelled so AsyncTask calls onCancelled instead of
					// onPostExecute; false means the worker is not interrupted, which is moot as
					// it returns next.
					this.cancel(false);
				}
				return null;
			}
		};

		// execute() starts the task and returns that same instance, which the public methods hand
		// back.
		return task.execute();
	}

	/**
	 * Performs one synchronous POST on the calling thread and returns the body as text;
	 * ClientProtocolException and IOException propagate to the task's catch. A fresh client per
	 * call means no connections or cookies carry over between requests.
	 */
	private static String postData(String json) throws ClientProtocolException, IOException {
		// Create a new HttpClient and Post Header
		HttpClient httpclient = new DefaultHttpClient();
		
		// All request types share this one URL; they differ only inside the JSON.
		HttpPost httppost = new HttpPost(Config.SERVER_ADDRESS);

		// Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		// The JSON is the value of a single form field named request, so {"a":1} travels as
		// request=%7B%22a%22%3A1%7D.
		nameValuePairs.add(new BasicNameValuePair("request", json));
		// Naming UTF-8 makes non-ASCII characters in the JSON percent-encode as UTF-8 bytes
		// instead of in the entity's default charset.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		// Execute HTTP Post Request
		HttpResponse response = httpclient.execute(httppost);

		// Reads the entire body into memory as a string, using the charset from the response's
		// Content-Type or the library default when none is given.
		return EntityUtils.toString(response.getEntity());
	}

}
