/*
 * Pairs a user card with its comparison result, completed questionnaire and extra
 * question-to-answer features, plus a visibility flag and an address. serialize and deserialize
 * carry only the card, result, questionnaire and features, through the private Container and Java
 * object serialization. visible and address are not written, so a deserialized object starts with
 * visible false and address null.
 */
package com.valnonia.aide.types;

import android.annotation.SuppressLint;

import com.valnonia.aide.types.questionnaire.ComparisonResult;
import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ComparedProfileData {

	private final UserCardData userCardData;
	private final ComparisonResult comparisonResult;
	private boolean visible;
	private Object address; //can be any type of address
	/**
	 * Starts empty in the constructor and is filled through addAdditionalFeature or by
	 * deserialize.
	 */
	private final Map<Integer, Integer> additionalFeatures;
	private CompletedQuestionnaireData completedQuestionnaireData;
	
	public ComparedProfileData(UserCardData userCardData, ComparisonResult result, CompletedQuestionnaireData completedQuestionnaireData) {
		super();
		this.comparisonResult = result;
		this.completedQuestionnaireData = completedQuestionnaireData;
		this.additionalFeatures = new HashMap<Integer, Integer>();
		this.userCardData = userCardData;
		this.visible = false;
	}

	/**
	 * A repeated questionId replaces the earlier answer.
	 */
	public void addAdditionalFeature(int questionId, int answerId) {
		additionalFeatures.put(questionId, answerId);
	}
	
	public Map<Integer, Integer> getAdditionalFeatures() {
		return additionalFeatures;
	}
	
	public UserCardData getUserCardData() {
		return userCardData;
	}


	public ComparisonResult getComparisonResult() {
		return comparisonResult;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setAddress(Object address) {
		this.address = address;
	}

	public Object getAddress() {
		return address;
	}

	public CompletedQuestionnaireData getCompletedQuestionnaireData() {
		return completedQuestionnaireData;
	}

	public void setCompletedQuestionnaireData(
			CompletedQuestionnaireData completedQuestionnaireData) {
		this.completedQuestionnaireData = completedQuestionnaireData;
	}

	/**
	 * Every non-null object Container holds must be Serializable, or writeObject throws
	 * NotSerializableException. The flush pushes the stream's buffered bytes into bos before they
	 * are read.
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		
		Container container = new Container(userCardData, comparisonResult, completedQuestionnaireData, additionalFeatures);
		
		oos.writeObject(container);
		oos.flush();
		return bos.toByteArray();
	}
	
	/**
	 * Throws ClassCastException if the stream holds some other object; any other stream or class
	 * failure is passed on as well.
	 */
	public static ComparedProfileData deserialize(byte[] bytes) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(bis);
		
		Container container = (Container)ois.readObject();
		return container.toComparedProfileData();
	}
	
	
	/**
	 * Carries only the four fields that survive a round trip, leaving out visible and address.
	 */
	private static class Container implements Serializable {
		
		/**
		 * A fixed serialVersionUID lets bytes written earlier read back while Container's fields
		 * stay compatible.
		 */
		private static final long serialVersionUID = -6372645165145008587L;
		private final UserCardData userCardData;
		private final ComparisonResult comparisonResult;
		private final Map<Integer, Integer> additionalFeatures;
		private final CompletedQuestionnaireData completedQuestionnaireData;
		
		Container(UserCardData userCardData,ComparisonResult comparisonResult, 
				CompletedQuestionnaireData completedQuestionnaireData, Map<Integer, Integer> additionalFeatures) {
			this.userCardData = userCardData;
			this.comparisonResult = comparisonResult;
			this.completedQuestionnaireData = completedQuestionnaireData;
			this.additionalFeatures = additionalFeatures;
		}
		
		ComparedProfileData toComparedProfileData() {
			ComparedProfileData data = new ComparedProfileData(this.userCardData, this.comparisonResult, this.completedQuestionnaireData);
			// The constructor creates a fresh map and putAll copies the restored entries into it,
			// so the result shares no map with the container.
			data.additionalFeatures.putAll(this.additionalFeatures);
			return data;
		}
	}
	
}
