/*
 * Holds two compatibility settings as ints, set through constructors and setters or parsed by
 * createFromJSON; it is Serializable.
 */
package com.valnonia.aide.types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingsData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int generalCompatibility;
	private int characterCompatibility;

	public ProfileSettingsData() {
	}

	public ProfileSettingsData(int generalCompatibility,
			int characterCompatibility) {
		this.generalCompatibility = generalCompatibility;
		this.characterCompatibility = characterCompatibility;
	}

	public static ProfileSettingsData createFromJSON(String jsonString)
			throws JSONException {
		ProfileSettingsData result = new ProfileSettingsData();
		// The literal "[]" means no settings and returns null, so callers must check for null. Any
		// other string must be an object with both integer keys, or JSONException is thrown. A
		// null jsonString throws NullPointerException here.
		if (jsonString.equals("[]")) {
			result = null;
		} else {
			JSONObject jsonObject = new JSONObject(jsonString);
			result.generalCompatibility = jsonObject
					.getInt("generalCompatibility");
			result.characterCompatibility = jsonObject
					.getInt("characterCompatibility");
		}

		return result;
	}

	public int getGeneralCompatibility() {
		return generalCompatibility;
	}

	public void setGeneralCompatibility(int generalCompatibility) {
		this.generalCompatibility = generalCompatibility;
	}

	public int getCharacterCompatibility() {
		return characterCompatibility;
	}

	public void setCharacterCompatibility(int characterCompatibility) {
		this.characterCompatibility = characterCompatibility;
	}

}
