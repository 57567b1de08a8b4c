/*
 * Turns app data into JSON request strings, with one static method per server action and no state
 * beyond constant action names and keys, so calls can be made in any order. Most methods start
 * from buildQueryJsonObject, which asks RequestData for a base object carrying the action name.
 * When an AuthorizationData is given, that base object also carries the login data and the device
 * id. Each method then adds its own keys, such as data, items, position or a single id, and
 * returns the text from toString. Login is built differently: it streams its fields through a
 * JSONStringer and takes its action from ServerActionType.
 */
package com.valnonia.aide.net;

import android.location.Location;

import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.net.types.ChatMessageData;
import com.valnonia.aide.net.types.MeetingParticipationState;
import com.valnonia.aide.net.types.RegisterData;
import com.valnonia.aide.net.types.RequestData;
import com.valnonia.aide.types.GeolocalizationData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.MeetJournalData;
import com.valnonia.aide.ui.types.BaseRegisterData;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Builder of JSON string with query message.
 * <p>
 * Responsibility:
 * <ul>
 * <li>creating correct query in json format.
 * </ul>
 * 
 */
public class QueryBuilder {

	// Actions.
	private static final String ACTION_REGISTER = "register";
	private static final String ACTION_ACCEPT_REGULATIONS = "acceptRegulations";

	/**
	 * Actions from here on are built with the two-argument buildQueryJsonObject, so they carry
	 * login data and device id whenever authData is not null. Register and accept-regulations
	 * above use the one-argument form and never do.
	 */
	private static final String ACTION_GET_NEWS = "getHotNews";
	private static final String ACTION_GET_OFFERS = "getOffers";
	private static final String ACTION_SYNC_MEETINGS = "syncMeetings";
	private static final String ACTION_UPDATE_MEETING_STATES = "updateMeetingStates";
	private static final String ACTION_SEND_MEET_JOURNAL = "sendMeetJournal";
	private static final String ACTION_SEND_GEOLOCALIZATION_DATA = "updateGeolocalizationData";
	private static final String ACTION_GET_NEIGHBORS = "getNearestUsers";
	private static final String ACTION_GET_PHOTOCODE_OFFER= "getPhotocodeOffer";
	
	private static final String ACTION_GET_USER_QUESTIONNAIRE_ANSWERS = "getUserQuestionnaireAnswers";
	
	private static final String ACTION_GET_ADS = "getAds";
	
	private static final String ACTION_CHECK_MAC_ADDRESS = "checkMacAddress";

	private static final String ACTION_RECEIVE_CHAT_MESSAGES = "receiveChatMessages";
	
	private static final String ACTION_SEND_CHAT_MESSAGES = "sendChatMessages";
	
	private static final String ACTION_CONFIRM_CHAT_MESSAGE = "confirmChatMessage";
	
	// Query values keys.
	private static final String KEY_USERNAME = "username";
	/**
	 * Passwords use this short key in login, register and the accept-regulations data object
	 * alike.
	 */
	private static final String KEY_PASSWORD = "pass";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_LANGUAGE = "lang";
	private static final String KEY_ID = "id";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_INTERESTS = "interests";
	private static final String KEY_AGE = "age";
	private static final String KEY_SEX = "sex";
	private static final String KEY_SEARCHING_AGE = "searchingAge";
	private static final String KEY_SEARCHING_SEX = "searchingSex";
	/**
	 * News and offers put the coordinates in a nested object under this key, with the fields
	 * "long" and "lat".
	 */
	private static final String KEY_POSITION="position";
	private static final String KEY_MESSAGE_ID = "messageId";

	private static final String KEY_USER_ID = "userId";

	private static final String KEY_MAC = "mac";
	
	
	/**
	 * KEY_DATA holds one nested object and KEY_ITEMS holds an array built from a list, one element
	 * per entry.
	 */
	private static final String KEY_DATA = "data";
	private static final String KEY_ITEMS = "items";

	/**
	 * Keys are written in this order into one object: action, username, password, deviceId and
	 * data. Unlike the other requests, deviceId is the literal 0L and is not taken from the device
	 * data. The device data's own JSON object goes under data.
	 */
	public static String buildLogin(final AuthorizationData authData)
			throws JSONException {
		JSONStringer js = new JSONStringer();
		js.object();
		js.key("action").value(ServerActionType.LOGIN);
		js.key(KEY_USERNAME).value(authData.getLoginData().getUserName());
		js.key(KEY_PASSWORD).value(authData.getLoginData().getPassword());
		js.key("deviceId").value(0L);
		js.key(KEY_DATA).value(authData.getDeviceData().toJSONObject());
		js.endObject();
		return js.toString();
	}

	/**
	 * No authorization data exists yet, so only the base action fields are present, plus email,
	 * password and the default locale's language code (for example "en").
	 */
	public static String buildRegister(final RegisterData registerData)
			throws JSONException {
		JSONObject object = buildQueryJsonObject(ACTION_REGISTER);
		object.put(KEY_EMAIL, registerData.getEmail());
		object.put(KEY_PASSWORD, registerData.getPassword());
		object.put(KEY_LANGUAGE, Locale.getDefault().getLanguage());

		return object.toString();
	}

	/**
	 * The profile goes nested under data rather than at the top level. The interests,
	 * searching-age and searching-sex values are each wrapped in a JSONArray, while country, id,
	 * password, age, sex and username are put as plain values.
	 */
	public static String buildAcceptRegulations(
			final BaseRegisterData baseRegisterData) throws JSONException {
		JSONObject object = buildQueryJsonObject(ACTION_ACCEPT_REGULATIONS);
		JSONObject data = new JSONObject();
		data.put(KEY_COUNTRY, baseRegisterData.getCountry());
		JSONArray interestsArray = new JSONArray(
				baseRegisterData.getInterests());

		data.put(KEY_ID, baseRegisterData.getId());
		data.put(KEY_PASSWORD, baseRegisterData.getPassword());
		data.put(KEY_INTERESTS, interestsArray);
		data.put(KEY_AGE, baseRegisterData.getAge());
		data.put(KEY_SEX, baseRegisterData.getSex());

		data.put(KEY_SEARCHING_AGE, new JSONArray(
				baseRegisterData.getSearchingAge()));
		data.put(KEY_SEARCHING_SEX, new JSONArray(
				baseRegisterData.getSearchingSex()));
		data.put(KEY_USERNAME, baseRegisterData.getUsername());
		object.put(KEY_DATA, data);

		return object.toString();
	}

	/**
	 * create news request data
	 * 
	 * @param geoDataOrNull
	 *            when not null geolocalization data will be added to request
	 */
	public static String buildGetNews(final AuthorizationData authData,
			final GeolocalizationData geoDataOrNull) throws JSONException {
		// For coordinates 19.9 and 50.0 the request gets "position":{"long":19.9,"lat":50.0}. A
		// null geoDataOrNull leaves the key out entirely rather than sending it as null.
		JSONObject object = buildQueryJsonObject(ACTION_GET_NEWS, authData);
		if (geoDataOrNull != null) {
			JSONObject geoJsonObject=new JSONObject();
			geoJsonObject.put("long",geoDataOrNull.getLongitude());
			geoJsonObject.put("lat", geoDataOrNull.getLatitude());
			object.put(KEY_POSITION,geoJsonObject);
		}
		return object.toString();
	}

	/**
	 * create OFFERS request data
	 * 
	 * @param geoDataOrNull
	 *            when not null geolocalization data will be added to request
	 */
	public static String buildGetOffers(final AuthorizationData authData,
			final GeolocalizationData geoDataOrNull) throws JSONException {
		// The position layout is the same as in buildGetNews; only the action name differs.
		JSONObject object = buildQueryJsonObject(ACTION_GET_OFFERS, authData);
		if (geoDataOrNull != null) {
			JSONObject geoJsonObject=new JSONObject();
			geoJsonObject.put("long",geoDataOrNull.getLongitude());
			geoJsonObject.put("lat", geoDataOrNull.getLatitude());
			object.put(KEY_POSITION,geoJsonObject);
		}
		return object.toString();
	}

	/**
	 * Only the base fields are sent; the request carries no extra keys.
	 */
	public static String buildSyncMeetings(final AuthorizationData authData)
			throws JSONException {
		return buildQueryJsonObject(ACTION_SYNC_MEETINGS, authData).toString();
	}

	/**
	 * Each state's JSON object is appended in list order, and an empty list sends "items":[]. A
	 * null list throws NullPointerException from the for-each loop.
	 */
	public static String buildUpdateMeetingStates(
			final AuthorizationData authData,
			final List<MeetingParticipationState> meetingStates)
			throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (MeetingParticipationState meetingParticipationState : meetingStates) {
			jsonArray.put(meetingParticipationState.toJSONObject());
		}
		JSONObject jsonObject = buildQueryJsonObject(
				ACTION_UPDATE_MEETING_STATES, authData);
		jsonObject.put(KEY_ITEMS, jsonArray);
		return jsonObject.toString();
	}

	/**
	 * Built like buildUpdateMeetingStates: one journal object per list entry, in order, under
	 * items.
	 */
	public static String buildSendMeetJournal(final AuthorizationData authData,
			final List<MeetJournalData> meetJournalDataList)
			throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (MeetJournalData meetJournalData : meetJournalDataList) {
			jsonArray.put(meetJournalData.toJSONObject());
		}
		JSONObject json = buildQueryJsonObject(ACTION_SEND_MEET_JOURNAL,
				authData);
		json.put(KEY_ITEMS, jsonArray);
		return json.toString();
	}

	public static String buildSendGeolocalizationData(
			final AuthorizationData authData,
			final GeolocalizationData geolocalizationData)
			throws JSONException {
		JSONObject json = buildQueryJsonObject(
				ACTION_SEND_GEOLOCALIZATION_DATA, authData);
		// The whole geolocalization object is nested under data in its own JSON form.
		json.put(KEY_DATA, geolocalizationData.toJSONObject());
		return json.toString();
	}

	public static String buildGetNeighbors(final AuthorizationData authData,
			final Location location) throws JSONException {
		JSONObject json = buildQueryJsonObject(ACTION_GET_NEIGHBORS, authData);
		// The Android Location is copied into a GeolocalizationData, whose constructor takes
		// longitude first and latitude second. ResponseParser.parseGetNeighbors uses the same
		// argument order.
		json.put(KEY_DATA, new GeolocalizationData(location.getLongitude(),
				location.getLatitude()).toJSONObject());
		return json.toString();
	}

	/**
	 * The link is always added. The user id from the license's user card and the device's
	 * Bluetooth MAC are added only when authData is present; without it the request holds just the
	 * base action fields and the link.
	 */
	public static String buildGetPhotocodeOffer(final String link, final AuthorizationData authData,final LicenseData license)
			throws JSONException {
		JSONObject jsonObject = buildQueryJsonObject(ACTION_GET_PHOTOCODE_OFFER,authData);
		if (authData != null)
		{
			// "userID" differs in case from KEY_USER_ID.
			jsonObject.put("userID", license.getUserCard().getId());
			jsonObject.put(KEY_MAC, authData.getDeviceData().getBluetoothMAC());
		}
		jsonObject.put("link", link);
		return jsonObject.toString();
	}

	public static String buildGetUserQuestionnaireAnswers(final int id, final AuthorizationData authData)
			throws JSONException {
		JSONObject jsonObject = buildQueryJsonObject(ACTION_GET_USER_QUESTIONNAIRE_ANSWERS,authData);
		// The user being asked about goes under "userId", separate from the caller's own login
		// fields in the base object.
		jsonObject.put(KEY_USER_ID, id);
		return jsonObject.toString();
	}
	

	public static String buildGetAdverts(final AuthorizationData authData)
			throws JSONException {
		// Only the base fields are sent.
		return buildQueryJsonObject(ACTION_GET_ADS,authData).toString();
	}
	
	/**
	 * The MAC address goes nested under data, as {"mac": macAddress}, not at the top level.
	 */
	public static String buildCheckMacAddress(final AuthorizationData authData,final String macAddress) throws JSONException{
		JSONObject jsonObject = buildQueryJsonObject(ACTION_CHECK_MAC_ADDRESS,authData);
		JSONObject data=new JSONObject();
		data.put(KEY_MAC, macAddress);
		jsonObject.put(KEY_DATA,data );
		return jsonObject.toString();
	}

	public static String buildReceiveChatMessages(AuthorizationData authData) throws JSONException {
		// Only the base fields are sent; which messages are returned is left to the server.
		return buildQueryJsonObject(ACTION_RECEIVE_CHAT_MESSAGES,authData).toString();
	}

	public static String buildSendChatMessages(AuthorizationData authData, ChatMessageData messageData) throws JSONException {
		JSONObject jsonObject = buildQueryJsonObject(ACTION_SEND_CHAT_MESSAGES,authData);
		// The message is serialized by its own toJsonObject and nested under data.
		jsonObject.put(KEY_DATA, messageData.toJsonObject());
		return jsonObject.toString();
	}

	public static String buildConfirmChatMessage(AuthorizationData authData, int messageId) throws JSONException {
		JSONObject jsonObject = buildQueryJsonObject(ACTION_CONFIRM_CHAT_MESSAGE, authData);
		// The id is put as a top-level integer under messageId.
		jsonObject.put(KEY_MESSAGE_ID, messageId);
		return jsonObject.toString();
	}

	/**
	 * When authData is given, RequestData is built from its login data, and the device id is set
	 * on it before toJSONObject is called. With null authData, only the action is given, which
	 * serves callers without a login.
	 */
	private static JSONObject buildQueryJsonObject(
			final String action, final AuthorizationData authData)
			throws JSONException {
		RequestData request;
		// for unauthorized user when no login data exist
		if (authData != null) {
			request = RequestData.create(action, authData.getLoginData());
			request.setDeviceId(authData.getDeviceData().getDeviceId());
		} else {
			request = RequestData.create(action);
		}
		return request.toJSONObject();
	}

	/**
	 * Used by register and accept-regulations, which run before any login data exists.
	 */
	private static JSONObject buildQueryJsonObject(final String action) {
		return RequestData.create(action).toJSONObject();
	}




}
