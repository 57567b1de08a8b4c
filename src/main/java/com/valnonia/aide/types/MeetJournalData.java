/*
 * Holds one contact record for a user and writes it out as a JSON object. The DB.HistoryType
 * passed to the constructor is mapped to a fixed contact-type string. All fields are final and set
 * once in the constructor; toJSONObject only reads them.
 */
package com.valnonia.aide.types;

import com.valnonia.aide.db.DB;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetJournalData {

	private static final String SCANNED = "SCANNED";
	private static final String PROFILE = "PROFILE";
	private static final String CHAT = "CHAT";
	private static final String FIND_LATER = "FIND_LATER";

	private static final String JSON_USER_ID = "userId";
	private static final String JSON_FOUND_TIME = "foundTime";
	private static final String JSON_MY_REQUEST = "myRequest";
	private static final String JSON_CONTACT_TYPE = "contactType";

	private final int userId;
	private final long foundTime;
	private final boolean myRequest;
	private final String contactType;

	public MeetJournalData(int userId, long foundTime, boolean myRequest,
			DB.HistoryType historyType) {
		this.userId = userId;
		this.foundTime = foundTime;
		this.myRequest = myRequest;

		// Any HistoryType without its own case falls back to "SCANNED", while REMEMBER, for
		// example, becomes "FIND_LATER". A null historyType throws NullPointerException at this
		// switch.
		switch (historyType) {
		case SCANNED_USER:
			contactType = SCANNED;
			break;
		case PROFILES_EXCHANGE:
			contactType = PROFILE;
			break;
		case CHAT:
			contactType = CHAT;
			break;
		case REMEMBER:
			contactType = FIND_LATER;
			break;
		default:
			contactType = SCANNED;
			break;
		}

	}

	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(JSON_USER_ID, userId);
			jsonObject.put(JSON_FOUND_TIME, foundTime);
			jsonObject.put(JSON_MY_REQUEST, myRequest);
			jsonObject.put(JSON_CONTACT_TYPE, contactType);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException();
		}

		return jsonObject;
	}
}
