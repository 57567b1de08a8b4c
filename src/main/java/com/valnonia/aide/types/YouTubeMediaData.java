/*
 * Media item for a YouTube video. The parent constructor reads the shared fields from the JSON and
 * this class adds the yt_id code; toJSONObject writes the type and code back in the same shape.
 */
package com.valnonia.aide.types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeMediaData extends MediaData implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static final String JSON_YT_ID = "yt_id";
	
	private final String youTubeCode;
	
	public YouTubeMediaData(JSONObject jo) throws JSONException
	{
		super(jo);
		this.youTubeCode = jo.getString(JSON_YT_ID);
	}

	@Override
	public String getUrl() 
	{
		// Returns the bare video code, not a full address.
		return youTubeCode;
	}

	@Override
	public JSONObject toJSONObject()
	{
		JSONObject jo = new JSONObject();

		try 
		{
			jo.put(JSON_TYPE, getType());
			jo.put(JSON_YT_ID, youTubeCode);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public String toString() {
		return "YouTubeMediaData [youTubeCode=" + youTubeCode + ", getType()="
				+ getType() + "]";
	}

}
