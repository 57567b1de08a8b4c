/*
 * Holds one news item parsed from JSON by createFromJSON, with optional media built through
 * MediaDataFactory. It is Serializable. Title and alreadyReserved can be changed later through
 * setters, and toString returns the title.
 */
package com.valnonia.aide.types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsData implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String JSON_ID = "id";
	private static final String JSON_TITLE = "title";
	private static final String JSON_MSG = "msg";
	private static final String JSON_RESERVABLE = "reservable";
	private static final String JSON_TO_DATE = "toDate";
	private static final String JSON_FROM_DATE = "fromDate";
	private static final String JSON_MEDIA = "media";
	private static final String JSON_ALREADY_RESERVED = "alreadyReserved";

	private int id;
	private String title;
	private String msg;
	private boolean reservable;
	private long toDate;
	private long fromDate;
	private MediaData media;
	private Boolean alreadyReserved;

	public static NewsData createFromJSON(String jsonString)
			throws JSONException {
		NewsData result = new NewsData();
		JSONObject jo = new JSONObject(jsonString);
		// The id is read as a string and then parsed, so a non-numeric id throws
		// NumberFormatException rather than JSONException.
		result.id = Integer.parseInt(jo.getString(JSON_ID));
		result.title = jo.getString(JSON_TITLE);
		result.msg = jo.getString(JSON_MSG);
		result.reservable = jo.getBoolean(JSON_RESERVABLE);
		result.toDate = jo.getLong(JSON_TO_DATE);
		result.fromDate = jo.getLong(JSON_FROM_DATE);
		// The media key must be present or JSONException is thrown. Its value "[]" yields null
		// media through MediaDataFactory.
		result.media = new MediaDataFactory(jo.getString(JSON_MEDIA)).getMediaData();
		// alreadyReserved has three states: null when the key is absent or not a boolean,
		// otherwise true or false.
		try {
			result.alreadyReserved = jo.getBoolean(JSON_ALREADY_RESERVED);
		} catch (JSONException ignored) {
			result.alreadyReserved = null;
		}
		return result;
	}

	public Boolean isAlreadyReserved() {
		return alreadyReserved;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMsg() {
		return msg;
	}

	public long getToDate() {
		return toDate;
	}

	public long getFromDate() {
		return fromDate;
	}

	public MediaData getMedia() {
		return media;
	}

	public boolean isReservable() {
		return reservable;
	}

	public void setAlreadyReserved(Boolean reserved) {
		alreadyReserved = reserved;
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
