/*
 * Immutable, Serializable holder that bundles a completed questionnaire with a hot feature name
 * and a hotFeatures value, each returned exactly as passed.
 */
package com.valnonia.aide.types;

import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;

import java.io.Serializable;

public class QuestionnaireAnswersData implements Serializable {

	private static final long serialVersionUID = 7815538009919717702L;

	private final CompletedQuestionnaireData completedQuestionnaire;
	private final String hotFeatureName;
	/**
	 * Boxed, so it may be null; the constructor makes no check.
	 */
	private final Integer hotFeatures;

	public QuestionnaireAnswersData(
			CompletedQuestionnaireData completedQuestionnaire,
			String hotFeatureName, Integer hotFeatures) {
		this.completedQuestionnaire = completedQuestionnaire;
		this.hotFeatureName = hotFeatureName;
		this.hotFeatures = hotFeatures;
	}

	public CompletedQuestionnaireData getCompletedQuestionnaire() {
		return completedQuestionnaire;
	}

	public String getHotFeatureName() {
		return hotFeatureName;
	}

	public Integer getHotFeatures() {
		return hotFeatures;
	}

}
