/*
 * Describes one questionnaire question: its id, name, weight, section, required and preference
 * flags, and a map from answer id to answer name. All values are set in the constructor and only
 * read afterwards.
 */
package com.valnonia.aide.types.questionnaire;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class QuestionTemplateData implements Serializable{
	
	private String name;
	private int questionId;
	private int questionWeight;
	private boolean required;
	private int sectionId;
	private boolean calculatePreference;
	/**
	 * Answer id to answer name, kept as passed to the constructor.
	 */
	private Map<Integer, String> answers;
	
	private static final long serialVersionUID = 1L;
	
	public QuestionTemplateData(int questionId, String questionName,
			int questionWeight, Map<Integer, String> answerTemplates,
			int sectionId, boolean required, boolean calculatePreference) {
		super();
		this.name = questionName;
		this.questionId = questionId;
		this.questionWeight = questionWeight;
		this.answers = answerTemplates;
		this.sectionId = sectionId;
		this.required = required;
		this.calculatePreference = calculatePreference;
	}

	public int getQuestionId() {
		return questionId;
	}

	public int getQuestionWeight() {
		return questionWeight;
	}

	public boolean isRequired() {
		return required;
	}

	public int getSectionId() {
		return sectionId;
	}

	public boolean isCalculatePreference() {
		return calculatePreference;
	}

	public Set<Integer> getAnswers() {
		// A view of the map's keys, so it reflects later changes to the map that was passed in.
		return answers.keySet();
	}
	
	public String getName()
	{
		return name;
	}

	public String getAnswerName(int id) {
		// Returns null for an answer id that is not in the map.
		return answers.get(id);
	}
}
