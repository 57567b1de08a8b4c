/*
 * Combines a user card, a completed questionnaire and an optional hotFeatures number into one
 * Serializable profile. Two factories read the same three keys: one from the top-level object and
 * one from a nested "data" object. The constructor takes the two parts as separate JSON strings.
 * toJSONObject writes the same three keys back, using a caller-supplied hot feature name for the
 * card.
 */
package com.valnonia.aide.types;

import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileData implements Serializable {

    private static final long serialVersionUID = 7801435995574355008L;
    private static final String JSON_HOT_FEATURES = "hotFeatures";
    private static final String JSON_COMPLETED_QUESTIONNAIRE_DATA = "completedQuestionnaireDataPartner";
    private static final String JSON_USER_CARD = "userCard";

    private UserCardData userCardData;
    private CompletedQuestionnaireData completedQuestionnaire;
	/**
	 * Null when the source JSON held the text "null" or the constructor was given null.
	 */
	private Integer hotFeatures;

    public static ProfileData createFromLicenseDataJSONString(String jsonString) throws JSONException {
        ProfileData fullUserData = new ProfileData();
        // Unlike createFromJSONString, the three keys sit under a "data" object, which must exist
        // or JSONException is thrown.
        JSONObject json = new JSONObject(jsonString).getJSONObject("data");
        fullUserData.userCardData = UserCardData.createFromJSON(json.getJSONObject(JSON_USER_CARD).toString());
        fullUserData.completedQuestionnaire = CompletedQuestionnaireData.createFromJSON(json.getJSONObject(JSON_COMPLETED_QUESTIONNAIRE_DATA).toString());
        // The literal text "null" leaves hotFeatures null. Any other text must parse as an int, so
        // "3" gives 3 and anything else throws NumberFormatException.
        String hotFeatures = json.getString(JSON_HOT_FEATURES);
        if (!"null".equals(hotFeatures)) {
            fullUserData.hotFeatures = Integer.parseInt(hotFeatures);
        }
        return fullUserData;
    }

    public static ProfileData createFromJSONString(String jsonString) throws JSONException {
        ProfileData fullUserData = new ProfileData();
        JSONObject json = new JSONObject(jsonString);
        fullUserData.userCardData = UserCardData.createFromJSON(json.getJSONObject(JSON_USER_CARD).toString());
        fullUserData.completedQuestionnaire = CompletedQuestionnaireData.createFromJSON(json.getJSONObject(JSON_COMPLETED_QUESTIONNAIRE_DATA).toString());
        String hotFeatures = json.getString(JSON_HOT_FEATURES);
        if (!"null".equals(hotFeatures)) {
            fullUserData.hotFeatures = Integer.parseInt(hotFeatures);
        }
        return fullUserData;
    }

    /**
     * Builds from two separate JSON strings; hotFeatures is stored as given, null included.
     */
    public ProfileData(String userCardJSON, String completedQuestionnaireJSON, Integer hotFeatures) throws JSONException {
        this.userCardData = UserCardData.createFromJSON(userCardJSON);
        this.completedQuestionnaire = CompletedQuestionnaireData.createFromJSON(completedQuestionnaireJSON);
        this.hotFeatures = hotFeatures;
    }

    private ProfileData() {
    }

    public UserCardData getUserCardData() {
        return userCardData;
    }

    public CompletedQuestionnaireData getCompletedQuestionnaire() {
        return completedQuestionnaire;
    }

    public Integer getHotFeatures() {
        return hotFeatures;
    }

    public JSONObject toJSONObject(String hotFeatureName){
        try {
            JSONObject object = new JSONObject();
            object.put(JSON_COMPLETED_QUESTIONNAIRE_DATA, getCompletedQuestionnaire().toJSONObject());
            object.put(JSON_USER_CARD, userCardData.toJSONObject(hotFeatureName));
            // A null hotFeatures is written as the string "null", the same text the factories
            // treat as absent.
            object.put(JSON_HOT_FEATURES, hotFeatures == null ? "null": hotFeatures);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, so callers get null instead of an object.
        return null;
    }
}
