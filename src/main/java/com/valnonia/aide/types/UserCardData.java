/*
 * Holds a user's profile card (id, name, sex, birth date in seconds, location, avatar, profile
 * completion and a feature name) and converts it to and from JSON. createFromJSON fills a blank
 * instance key by key and keeps the defaults for absent keys. toJSONObject writes most fields back
 * and hands the avatar to MediaData.toJSONObject. getAge derives whole years from the stored birth
 * date.
 */
package com.valnonia.aide.types;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCardData implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	public static final String NO_AGE_SYMBOL = "?";
	
	private static final String JSON_USERNAME = "userName";
	private static final String JSON_SEX = "sex";
	private static final String JSON_LOC = "loc";
	private static final String JSON_AVATAR = "avatar";
	private static final String JSON_ID = "id";
	private static final String JSON_HOT_FEATURE_NAME = "hotFeatureName";
	private static final String JSON_BIRTH_DATE = "birthDate";
    private static final String JSON_PROFILE_COMPLETION = "profileCompletion";
	
	private int id;
    private String userName;
	private Sex sex;
	/**
	 * Seconds since the epoch; getAge multiplies by 1000 and treats zero or below as unknown.
	 */
	private long birthDate;
    private int profileCompletion;
	/**
	 * Default kept by createFromJSON when the loc key is absent; the public constructor replaces
	 * it.
	 */
	private String loc = "pol";
	private MediaData avatar;
	private String hotFeatureName;
	
	/**
	 * Leaves every field at its default so createFromJSON can set only the keys that are present.
	 */
	private UserCardData()
	{
	}

	public UserCardData(int id, String name, Sex sex,
			long birthDate, String loc, MediaData avatar, String hotFeatureName) {
		this.id = id;
		this.userName = name;
		this.sex = sex;
		this.birthDate = birthDate;
		this.loc = loc;
		this.avatar = avatar;
		this.hotFeatureName = hotFeatureName;
	}

	public static UserCardData createFromJSON(String jsonString) 
	{
		UserCardData result = new UserCardData();
		
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			
			// Read first and required: when it is missing, the JSONException skips every later key
			// and the caller gets an instance holding only defaults.
			result.userName = jsonObject.getString(JSON_USERNAME);
			
			if(jsonObject.has(JSON_ID))
			{
				result.id = jsonObject.getInt(JSON_ID);
			}
			
			if(jsonObject.has(JSON_BIRTH_DATE))
			{
				try 
				{
					// The value is parsed from text; any failure falls back to 0, which getAge
					// reports as -1.
					result.birthDate = Long.valueOf(jsonObject.getString(JSON_BIRTH_DATE));
				}
				catch(Exception e)
				{
					result.birthDate = 0L;
				}
			}
			
			if(jsonObject.has(JSON_LOC))
			{
				result.loc = jsonObject.getString(JSON_LOC);
			}
			
			if(jsonObject.has(JSON_SEX))
			{
				String sexString = jsonObject.getString(JSON_SEX);
				// The literal text "null" is mapped to Sex.M rather than passed to valueOf.
				if(sexString.equals("null"))
				{
					result.sex = Sex.M;
				}
				else
				{
					result.sex = Sex.valueOf(sexString);
				}
			}

            if(jsonObject.has(JSON_PROFILE_COMPLETION))
            {
                result.profileCompletion = jsonObject.getInt(JSON_PROFILE_COMPLETION);
            }
			
			if(jsonObject.has(JSON_AVATAR))
			{
				// MediaDataFactory builds the avatar from the nested JSON text.
				result.avatar = new MediaDataFactory(jsonObject.getString(JSON_AVATAR)).getMediaData();
			}
			
			if(jsonObject.has(JSON_HOT_FEATURE_NAME))
			{
				result.hotFeatureName = jsonObject.getString(JSON_HOT_FEATURE_NAME);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	
		return result;
	}

	public int getId() {
		return this.id;
	}

	public String getUserName() {
		return this.userName;
	}

	public Sex getSex() {
		return this.sex;
	}

	public long getBirthDate() {
		return this.birthDate;
	}

    public int getProfileCompletion() {
        return this.profileCompletion;
    }

	public int getAge() 
	{
		int age = -1;
		// Only the calendar years of birth and now are subtracted, so month and day do not change
		// the result; a non-positive birthDate leaves -1.
		if(birthDate > 0)
		{
			Date birth = new Date(birthDate*1000);
			Date now = new Date();
			age = now.getYear() - birth.getYear();
        }
		return age;
	}
	
	public String getLoc() {
		return this.loc;
	}

	public MediaData getAvatar() {
		return this.avatar;
	}

	public String getHotFeatureName() {
		return this.hotFeatureName;
	}

	/**
	 * The written hotFeatureName comes from the argument, not from the stored field.
	 */
	public JSONObject toJSONObject(String hotFeatureName) {
		JSONObject jo = new JSONObject();
		try {
			jo.put(JSON_USERNAME, userName);
			jo.put(JSON_BIRTH_DATE, birthDate);
			jo.put(JSON_SEX, sex.name());
			jo.put(JSON_ID, id);
            jo.put(JSON_HOT_FEATURE_NAME, hotFeatureName);
            jo.put(JSON_PROFILE_COMPLETION, profileCompletion);
			if(avatar == null)
			{
				// putOpt skips a null value, so the avatar key is left out rather than written as
				// null.
				jo.putOpt(JSON_AVATAR, null);
			}
			else
			{
				jo.put(JSON_AVATAR, avatar.toJSONObject());
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return jo;
	}
}
