/*
 * Immutable profile summary: id, name, birth date, sex, a question-to-answer map and a hot-feature
 * flag. toUserCardData turns it into a UserCardData that carries only the basic fields.
 */
package com.valnonia.aide.types;

import java.util.Map;

public class BluetoothProfileData {

	private final int id;
	private final String name;
	private final long birthDate;
	private final Sex sex;
	/**
	 * Stored as given and not copied, so changes the caller makes to the map show through
	 * getAdditionalFeatures.
	 */
	private final Map<Integer /*questionId*/, Integer /*answerId*/> additionalFeatures;
	private final boolean hotFeatureFits;
	
	public BluetoothProfileData(int id, String name, long birthDate, Sex sex,
			Map<Integer, Integer> additionalFeatures, boolean hotFeatureFits) {
		super();
		this.id = id;
		this.name = name;
		this.birthDate = birthDate;
		this.sex = sex;
		this.additionalFeatures = additionalFeatures;
		this.hotFeatureFits = hotFeatureFits;
	}
	
	
	public int getId() {
		return id;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	public long getBirthDate() {
		return birthDate;
	}
	
	
	public Sex getSex() {
		return sex;
	}

	public Map<Integer, Integer> getAdditionalFeatures() {
		return additionalFeatures;
	}

	public boolean isHotFeatureFits() {
		return hotFeatureFits;
	}
	
	public UserCardData toUserCardData() {
		// Sex is passed before birthDate in this argument order, and null is passed for the last
		// three arguments.
		return new UserCardData(this.id, this.name, this.sex, this.birthDate,
				null, null, null);
	}
	
}
