/*
 * Serializable ad description, built through the full constructor or parsed by createFromJSON. The
 * media value is read as text and turned into a MediaData by MediaDataFactory.
 */
package com.valnonia.aide.types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertData implements Serializable {

	/**
	 * A fixed serialVersionUID lets earlier serialized forms read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -8227139889354980747L;
	
	private int adId;
	private AdType type;
	private int maxViews;
	private int delayInSecs;
	private long toDate;
	private long fromDate;
	private MediaData media;
	
	private static final String JSON_MEDIA = "media";
	public AdvertData(int adId, AdType type, int maxViews, int delayInSecs,
			long toDate, long fromDate, MediaData media) {
		super();
		this.adId = adId;
		this.type = type;
		this.maxViews = maxViews;
		this.delayInSecs = delayInSecs;
		this.toDate = toDate;
		this.fromDate = fromDate;
		this.media = media;
	}
	
	
	/**
	 * Used only by createFromJSON, which sets every field itself.
	 */
	private AdvertData() {
		
	}
	
	public static AdvertData createFromJSON(String json) throws JSONException {
		final AdvertData result = new AdvertData();
		final JSONObject jo = new JSONObject(json);
		// Read as text and then converted, so non-numeric text throws NumberFormatException rather
		// than JSONException.
		result.adId = Integer.valueOf(jo.getString("adId"));
		// The name must match an AdType constant exactly, or valueOf throws
		// IllegalArgumentException.
		result.type = AdType.valueOf(jo.getString("adType"));
		result.toDate = jo.getLong("toDate");
		result.fromDate = jo.getLong("fromDate");
		result.maxViews = jo.getInt("maxViews");
		result.delayInSecs = jo.getInt("delayInSecs");
		result.media = new MediaDataFactory(jo.getString(JSON_MEDIA)).getMediaData();
		return result;
	}

	public int getId() {
		return adId;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}
	
	public AdType getType() {
		return type;
	}
	
	public void setType(AdType type) {
		this.type = type;
	}
	public int getMaxViews() {
		return maxViews;
	}
	public void setMaxViews(int maxViews) {
		this.maxViews = maxViews;
	}
	public int getDelayInSecs() {
		return delayInSecs;
	}
	public void setDelayInSecs(int delayInSecs) {
		this.delayInSecs = delayInSecs;
	}
	
	public long getToDate() {
		return toDate;
	}

	public void setToDate(long toDate) {
		this.toDate = toDate;
	}

	public long getFromDate() {
		return fromDate;
	}

	public void setFromDate(long fromDate) {
		this.fromDate = fromDate;
	}


	public MediaData getMedia() {
		return media;
	}
	
	public void setMedia(MediaData media) {
		this.media = media;
	}
	
	
}
