/*
 * Immutable pair of a user card and geolocalization data. Both are stored as passed and returned
 * by getters, and neither is checked for null.
 */
package com.valnonia.aide.types;

public class UserCardAndGeolocalization {

	private final UserCardData userCardData;
	private final GeolocalizationData geolocalizationData;

	public UserCardAndGeolocalization(UserCardData userCardData,
			GeolocalizationData geolocalizationData) {
		this.userCardData = userCardData;
		this.geolocalizationData = geolocalizationData;
	}

	public UserCardData getUserCardData() {
		return userCardData;
	}

	public GeolocalizationData getGeolocalizationData() {
		return geolocalizationData;
	}

}
