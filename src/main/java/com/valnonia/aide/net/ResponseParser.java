/*
 * Converts server responses into app data objects, with one static method per action and no state
 * of its own. Login and error parsing take the raw response string. The other methods take an
 * already parsed JSONObject, read its "data" array (or "items" for chat) and hand each element to
 * the target type's own factory. Meetings, adverts and chat messages drop elements that fail and
 * keep parsing the rest. In news, offers, photocode offers and neighbors, the first bad element
 * aborts the whole call with JSONException.
 */
package com.valnonia.aide.net;

import com.valnonia.aide.Utils;
import com.valnonia.aide.net.types.ChatMessageData;
import com.valnonia.aide.net.types.RegisterResponseData;
import com.valnonia.aide.types.AdvertData;
import com.valnonia.aide.types.GeolocalizationData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.MeetingData;
import com.valnonia.aide.types.NewsData;
import com.valnonia.aide.types.OfferData;
import com.valnonia.aide.types.QuestionnaireAnswersData;
import com.valnonia.aide.types.UserCardAndGeolocalization;
import com.valnonia.aide.types.UserCardData;
import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;
import com.valnonia.aide.types.questionnaire.QuestionnaireTemplateData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser of JSON string with response from server.
 * <p>
 * Responsibility:
 * <ul>
 * <li>parsing string response from server
 * <li>create java objects that contain important response data
 * </ul>
 * 
 */
public class ResponseParser {

	/**
	 * The value of "result" that marks an error response, compared in parseError.
	 */
	private static final String JSON_ERROR = "ERR";

	// Given names
	private static final String JSON_RESULT = "result";
	private static final String JSON_ERROR_MESSAGE = "errorMsg";
	private static final String JSON_DATA = "data";
	private static final String JSON_QUESTIONNAIRE = "questionnaire";
	private static final String JSON_ID = "id";
	private static final String JSON_ITEMS = "items";
	/**
	 * The top-level key holding the partner's completed questionnaire as a string, read by
	 * parseGetUserQuestionnaireAnswers.
	 */
	private static final String JSON_COMPLETED_QUESTIONNAIRE_DATA = "completedQuestionnaireDataPartner";
	private static final String JSON_CHAT_ID = "chatId";
	
	// Geolocalization data
	private static final String JSON_LAT = "lat";
	/**
	 * Each neighbor entry holds "lat" and "long" as numbers beside its user card.
	 */
	private static final String JSON_LONG = "long";

	
	
	//neighbour list
	private static final String JSON_USER_CARD = "userCard";
	
	//hot feature
	private static final String JSON_HOT_FEATURE_NAME = "hotFeatureName";
	/**
	 * Read with optString, so a missing key does not throw.
	 */
	private static final String JSON_HOT_FEATURES = "hotFeatures";

	
	
	/**
	 * Parser for ACTION_LOGIN response.
	 * 
	 * @param jsonStringResponse
	 * @return LicenseData
	 * @throws JSONException
	 */
	public static LicenseData parseGetLoginResponse(
			final String jsonStringResponse) throws JSONException {
		// The entire raw response string is handed to LicenseData, which does all the field
		// reading.
		LicenseData result=LicenseData.createFromJSON(jsonStringResponse);
		return result;
	}

	/**
	 * Parser for ACTION_ERROR response.
	 * 
	 * @param jsonStringResponse
	 * @return error message
	 * @throws JSONException when the result is not an error
	 */
	public static String parseError(final String jsonStringResponse)
			throws JSONException {
		// A missing "result" or "errorMsg" also throws from getString. Together with the explicit
		// throw for a non-error result, a response that is not a usable error always surfaces as
		// JSONException.
		JSONObject jsonObject = new JSONObject(jsonStringResponse);
		if (jsonObject.getString(JSON_RESULT).equals(JSON_ERROR)) {
			return jsonObject.getString(JSON_ERROR_MESSAGE);
		} else {
			throw new JSONException("");
		}
	}



	
	

	public static List<NewsData> parseGetNewsResponse(
			final JSONObject jsonObject) throws JSONException {
		// Each element is read with getString and parsed by NewsData. A missing "data" array or a
		// failing element aborts the whole call, and an empty array gives an empty list.
		JSONArray ja = jsonObject.getJSONArray(JSON_DATA);
		ArrayList<NewsData> news = new ArrayList<NewsData>();
		for (int i = 0; i < ja.length(); i++) {
			news.add(NewsData.createFromJSON(ja.getString(i)));
		}
		return news;
	}
	
	/**
	 * Same shape and failure behaviour as news, but it returns an ArrayList of OfferData.
	 */
	public static ArrayList<OfferData> parseGetOffersResponse(final JSONObject jsonObject) throws JSONException{
		JSONArray ja = jsonObject.getJSONArray(JSON_DATA);
		ArrayList<OfferData> list = new ArrayList<OfferData>();
		for (int i = 0; i < ja.length(); i++) {
			list.add(OfferData.createFromJSON(ja.getString(i)));
		}
		return list;
	}

	/**
	 * Parsed exactly like parseGetOffersResponse, but returned as a List.
	 */
	public static List<OfferData> parseGetPhotocodeOffer(final JSONObject json) throws JSONException {
		List<OfferData> result = new ArrayList<OfferData>();
		JSONArray array = json.getJSONArray(JSON_DATA);
		for (int i = 0; i < array.length(); ++i) {
			result.add(OfferData.createFromJSON(array.getString(i)));
		}
		return result;
	}

	public static List<MeetingData> parseSyncMeetings(
			final JSONObject jsonObject) throws JSONException {
		ArrayList<MeetingData> list = new ArrayList<MeetingData>();
		JSONArray ja = jsonObject.getJSONArray(JSON_DATA);

		// The try covers a single element, so a meeting that fails to parse is printed and skipped
		// while the loop goes on. A missing "data" array still throws.
		for (int i = 0; i < ja.length(); i++) {
			try {
				list.add(MeetingData.createFromJSONString(ja.getString(i)));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return list;
	}

	public static ArrayList<AdvertData> parseGetAdverts(final JSONObject jsonObject) throws JSONException {
		JSONArray ja = jsonObject.getJSONArray(JSON_DATA);
		ArrayList<AdvertData> ads = new ArrayList<AdvertData>();
		for (int i = 0; i < ja.length(); i++) {
			// Like parseSyncMeetings, each failing advert is printed and skipped, and the rest of
			// the list is kept.
			try {
				ads.add(AdvertData.createFromJSON(ja.getString(i)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	
		return ads;
	}
	
	
	
	/**
	 * Reads the user id and the questionnaire template from the register response data.
	 */
	public static RegisterResponseData parseRegister(final JSONObject json) throws JSONException {
		// Both the id and the questionnaire template text are read from the top level of the
		// object passed in. Either one missing throws JSONException.
		int id = json.getInt(JSON_ID);
		QuestionnaireTemplateData data = QuestionnaireTemplateData.createFromJSON(json.getString(JSON_QUESTIONNAIRE));
		return new RegisterResponseData(id, data);
	}

	public static Map<String, UserCardAndGeolocalization> parseGetNeighbors(final JSONObject json) throws JSONException {
		Map<String, UserCardAndGeolocalization> data=new HashMap<String, UserCardAndGeolocalization>();
		JSONArray array = json.getJSONArray(JSON_DATA);
		for (int i = 0; i < array.length(); ++i) {
			JSONObject userObject = array.getJSONObject(i);
			UserCardData userCard = UserCardData.createFromJSON(userObject.getString(JSON_USER_CARD));
			double latitude = userObject.getDouble(JSON_LAT);
			double longitude = userObject.getDouble(JSON_LONG);
			// Entries are keyed by user name, so when two entries share a name, the later one
			// replaces the earlier. The coordinates are passed longitude first, matching the
			// GeolocalizationData constructor.
			data.put(userCard.getUserName(), new UserCardAndGeolocalization(userCard, new GeolocalizationData(longitude, latitude)));
		}
		return data;
	}

	public static QuestionnaireAnswersData parseGetUserQuestionnaireAnswers(final JSONObject jsonObject) throws JSONException {
		CompletedQuestionnaireData questionnaire = CompletedQuestionnaireData.createFromJSON(jsonObject.getString(JSON_COMPLETED_QUESTIONNAIRE_DATA));
		// The hot feature name is required, and getString throws if it is absent.
		String hotFeatureName=jsonObject.getString(JSON_HOT_FEATURE_NAME);
		Integer hotFeatures;
		String hotFeatureString=jsonObject.optString(JSON_HOT_FEATURES);
		// hotFeatures stays null when "hotFeatures" is missing or empty, or when the name contains "null".
		// For example, "3" gives 3 and "" gives null. Any other non-numeric text makes parseInt
		// throw NumberFormatException, which is not a JSONException.
		if(hotFeatureString.length()==0||hotFeatureName.contains("null")){
			hotFeatures= null;
		}else{
			hotFeatures = Integer.parseInt(hotFeatureString);
		}
		return new QuestionnaireAnswersData(questionnaire, hotFeatureName, hotFeatures);
	}
	
	public static List<ChatMessageData> parseReceiveChatMessages(JSONObject jsonObject) throws JSONException {
		// Chat messages come under "items", not "data". getJSONObject sits outside the try, so a
		// non-object element aborts the call, while a malformed message object is only logged and
		// skipped.
		JSONArray array = jsonObject.getJSONArray(JSON_ITEMS);
		List<ChatMessageData> result = new ArrayList<ChatMessageData>();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject object = array.getJSONObject(i);
			try {
				result.add(ChatMessageData.createFromJSONObject(object));
			}catch (JSONException e) {
				Utils.log("B\ufffd\ufffdd w odczycie chatMessageData");
			}
		}
		return result;
	}

	public static int parseStartChat(JSONObject jsonObject) throws JSONException {
		// The "chatId" value is returned as an int, and getInt throws JSONException when the key
		// is missing or its value is not numeric.
		return jsonObject.getInt(JSON_CHAT_ID);
	}
	


	
}
