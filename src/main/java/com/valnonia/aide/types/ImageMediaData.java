/*
 * Image media described by a URL and a MIME type, on top of the type that MediaData reads. It is
 * built from JSON, and toJSONObject writes back the same three keys the constructor reads.
 */
package com.valnonia.aide.types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMediaData extends MediaData implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final String JSON_URL = "url";
	protected static final String JSON_MIME_TYPE = "mimeType";
	
	private final String imageUrl;
	private final String mimeType;

	/**
	 * super reads type first; a missing key throws JSONException, so no partly built object is
	 * returned.
	 */
	public ImageMediaData(JSONObject json) throws JSONException {
		super(json);
		this.imageUrl = json.getString(JSON_URL);
		this.mimeType = json.getString(JSON_MIME_TYPE);
	}
	
	@Override
	public String getUrl() {
		return imageUrl;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject ret = new JSONObject();
		try {
			ret.put(JSON_MIME_TYPE, getMimeType());
			ret.put(JSON_TYPE, getType());
			ret.put(JSON_URL, imageUrl);
		} catch (JSONException e) {
			// On failure the error is printed and a partly filled object is still returned.
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public String toString() {
		return "ImageMediaData [imageUrl=" + imageUrl + ", mimeType="
				+ mimeType + ", getType()=" + getType() + "]";
	}

	
	
}
