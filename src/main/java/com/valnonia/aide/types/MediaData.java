/*
 * Abstract base for ad media: it reads the type key into a MediaType by name and leaves the URL,
 * toString and JSON output to subclasses such as ImageMediaData.
 */
package com.valnonia.aide.types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaData implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Protected so that subclasses write the type under the same key this constructor reads.
	 */
	protected static final String JSON_TYPE = "type";
	
	private final MediaType type;
	
	
	public MediaData(JSONObject json) throws JSONException {
		this.type = MediaType.valueOf(json.getString(JSON_TYPE));
	}


	public abstract String getUrl();
	
	
	public MediaType getType() {
		return type;
	}
	
	@Override
	public abstract String toString();
	
	public abstract JSONObject toJSONObject();
}
