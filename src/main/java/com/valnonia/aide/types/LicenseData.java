/*
 * Parses a license response into services, hot-feature settings, validity and server times,
 * license type, ad reload limits, the user's card, profile settings, questionnaire template,
 * completed questionnaire and device id. Most values come from the data object; deviceId comes
 * from the outer object. Nested parts are taken with getString and passed to each type's own
 * createFromJSON. A missing key or unparsable value throws out of createFromJSON, so no partly
 * filled object is returned.
 */
package com.valnonia.aide.types;

import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;
import com.valnonia.aide.types.questionnaire.QuestionnaireTemplateData;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseData implements Serializable {

	private static final long serialVersionUID = 4850297438368350570L;
	
	private static final String JSON_DATA = "data";
	private static final String JSON_USER_CARD = "userCard";
	private static final String JSON_COMPLETED_QUESTIONNAIRE_DATA = "completedQuestionnaireDataPartner";
	private static final String JSON_QUESTIONNAIRE_TEMPLATE_DATA = "questionnaireTemplateData";
	private static final String JSON_PROFILE_SETTINGS = "profileSettings";
	private static final String JSON_DEVICE_ID = "deviceId";
	private static final String JSON_ACTIVE_SERVICES = "active_services";
	private static final String JSON_DAYS_TO_RELOAD_ADS = "daysToReloadAds";
	private static final String JSON_RUNS_TO_RELOAD_ADS = "runsToReloadAds";
	private static final String JSON_VALID_DATE = "validDate";
	private static final String JSON_SERVER_TIME = "serverTime";
	private static final String JSON_TYPE = "type";
	private static final String JSON_HOT_FEATURES = "hotFeatures";
	private static final String JSON_HOT_FEATURE_NAME = "hotFeatureName";
	private static final String JSON_NULL = "null";
	
	private Set<ServiceType> activeServices;
	/**
	 * Integer so that null can mark the absent case; it stays null when the value reads as the
	 * text null.
	 */
	private Integer hotFeatures;
	private String hotFeatureName;
	/**
	 * Long.MIN_VALUE when the response carries no date.
	 */
	private long validDate;
	private long serverTime;
	private LicenseType type;
	private int runsToReloadAds;
	private int daysToReloadAds;
	
	private UserCardData userCard;
	private QuestionnaireTemplateData questionnaireTemplateData;
	private CompletedQuestionnaireData completedQuestionnaire;
	private ProfileSettingsData profileSettings;
	private int deviceId;
	
	/**
	 * Starts with an empty set, so getActiveServices is non-null even before any parsing.
	 */
	public LicenseData() {
		this.activeServices = new HashSet<ServiceType>();
	}
	
	public static LicenseData createFromJSON(String jsonResponseData) throws JSONException {
		LicenseData retValue = new LicenseData();

		JSONObject myData = new JSONObject(jsonResponseData);
		JSONObject licenseJSON = myData.getJSONObject(JSON_DATA);

		String validDateString = licenseJSON.getString(JSON_VALID_DATE);
		// The text null, which is also what getString gives for a JSON null, maps to
		// Long.MIN_VALUE; anything else must be a number for getLong. Example: null gives
		// Long.MIN_VALUE and 12345 gives 12345.
		if (validDateString.equals(JSON_NULL)) {
			retValue.validDate = Long.MIN_VALUE;
		}
		else {
			retValue.validDate = licenseJSON.getLong(JSON_VALID_DATE);
		}
		
		//hot features
		String hotFeaturesStr = licenseJSON.getString(JSON_HOT_FEATURES);
		if (!hotFeaturesStr.equals(JSON_NULL)) {
			// Example: "7" gives 7; non-numeric text throws NumberFormatException.
			retValue.hotFeatures = Integer.parseInt(hotFeaturesStr);
		}
		// The key must exist even when there are no hot features, because getString throws for a
		// missing key.
		String hotFeaturesNameStr = licenseJSON.getString(JSON_HOT_FEATURE_NAME);
		if (!hotFeaturesStr.equals(JSON_NULL)) {
			retValue.hotFeatureName = hotFeaturesNameStr;
		}
		
		retValue.serverTime = licenseJSON.getLong(JSON_SERVER_TIME);
		// The name must match a LicenseType constant exactly, or valueOf throws
		// IllegalArgumentException.
		retValue.type = LicenseType.valueOf(licenseJSON.getString(JSON_TYPE));
		retValue.runsToReloadAds = licenseJSON.getInt(JSON_RUNS_TO_RELOAD_ADS);
		retValue.daysToReloadAds = licenseJSON.getInt(JSON_DAYS_TO_RELOAD_ADS);
		retValue.userCard = UserCardData.createFromJSON(licenseJSON.getString(JSON_USER_CARD));
		retValue.profileSettings = ProfileSettingsData.createFromJSON(licenseJSON.getString(JSON_PROFILE_SETTINGS));
		// Read from the outer object, next to data rather than inside it.
		retValue.deviceId = myData.getInt(JSON_DEVICE_ID);
		
		// Each name goes through ServiceType.valueOf, so an unknown name throws, duplicates
		// collapse into one entry and an empty array gives an empty set.
		JSONArray ja = licenseJSON.getJSONArray(JSON_ACTIVE_SERVICES);
		HashSet<ServiceType> activeServices = new HashSet<ServiceType>();
		for (int i = 0; i < ja.length(); i++) {
			activeServices.add(ServiceType.valueOf(ja.getString(i)));
		}
		retValue.activeServices = activeServices;
		retValue.questionnaireTemplateData = QuestionnaireTemplateData.createFromJSON(
				licenseJSON.getString(JSON_QUESTIONNAIRE_TEMPLATE_DATA));
		
		retValue.completedQuestionnaire = CompletedQuestionnaireData.createFromJSON(
				licenseJSON.getString(JSON_COMPLETED_QUESTIONNAIRE_DATA));
		
		return retValue;
	}
	
	public long getValidDate() {
		return validDate;
	}
	
	public long getServerTime() {
		return serverTime;
	}

	public LicenseType getType() {
		return type;
	}

	public int getRunsToReloadAds() {
		return runsToReloadAds;
	}

	public int getDaysToReloadAds() {
		return daysToReloadAds;
	}
	
	public Set<ServiceType> getActiveServices() {
		return activeServices;
	}

	public UserCardData getUserCard() {
		return userCard;
	}

	public ProfileSettingsData getProfileSettings() {
		return profileSettings;
	}
	
	public int getDeviceId() {
		return deviceId;
	}
	
	public QuestionnaireTemplateData getQuestionnaireTemplateData() {
		return questionnaireTemplateData;
	}
	
	public CompletedQuestionnaireData getCompletedQuestionnaire() {
		return completedQuestionnaire;
	}
	
	public Integer getHotFeatures() {
		return hotFeatures;
	}

	public String getHotFeatureName() {
		return hotFeatureName;
	}

	
	
}
