/*
 * Holds a fixed longitude and latitude pair and turns it into a JSON object with the keys "long"
 * and "lat".
 */
package com.valnonia.aide.types;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A position; the constructor takes the longitude first.
 */
public class GeolocalizationData implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String JSON_LONG = "long";
	private static final String JSON_LAT = "lat";

	private final double longitude;
	private final double latitude;

	public GeolocalizationData(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Each call builds a new object, so changing the result leaves this instance alone. org.json's
	 * put throws JSONException when given a NaN or infinite double.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_LONG, longitude);
		json.put(JSON_LAT, latitude);
		return json;
	}
}
