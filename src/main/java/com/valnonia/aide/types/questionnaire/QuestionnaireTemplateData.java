/*
 * Holds a questionnaire template: sections keyed by section id and question templates keyed by
 * question id, usually built by createFromJSON. Sections are read first, then each question with
 * its answers; a question points to its section only through its sectionId field. The remaining
 * methods look questions up by id, group them by section or count them, and most lookups assume
 * the id exists.
 */
package com.valnonia.aide.types.questionnaire;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class QuestionnaireTemplateData implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Fixed question ids that callers can use to reach specific questions through the lookup
	 * methods.
	 */
	public static final int ID_QUESTION_COUNTRY = 0;
	public static final int ID_QUESTION_AGE = 14;
	public static final int ID_QUESTION_SEX = 11;
	public static final int ID_QUESTION_INTERESTS = 27;
	
	private static final String JSON_QUESTION_ID = "questionId";
	private static final String JSON_SECTION_ID = "sectionId";
	private static final String JSON_ID = "id";
	private static final String JSON_NAME = "name";
	
	private static final String JSON_SECTIONS_TEMPLATE = "sections";
	private static final String JSON_WEIGHT = "weight";
	
	private static final String JSON_QUESTION_NAME = "questionName";
	
	private static final String JSON_REQUIRED = "required";
	private static final String JSON_QUESTION_TEMPLATE = "questions";
	private static final String JSON_CALCULATE_PREFERENCE = "calculate_preference";
	private static final String JSON_ANSWERS = "answers";

	/**
	 * Question id to its template; a repeated id in the input keeps the last one.
	 */
	private final Map<Integer, QuestionTemplateData> questionTemplates;
	
	/**
	 * Section id to its weight and name.
	 */
	private final Map<Integer, SectionTemplateData> sectionsTemplates; 
	
	public QuestionnaireTemplateData()
	{
		questionTemplates = new HashMap<Integer, QuestionTemplateData>();
		sectionsTemplates = new HashMap<Integer, SectionTemplateData>();
	}

	public QuestionnaireTemplateData(
			Map<Integer, QuestionTemplateData> questionTemplates,
			Map<Integer, SectionTemplateData> sectionsTemplates) 
	{
		this.questionTemplates = questionTemplates;
		this.sectionsTemplates = sectionsTemplates;
	}
	
	public static QuestionnaireTemplateData createFromJSON(String json) throws JSONException
	{
		QuestionnaireTemplateData result = new QuestionnaireTemplateData();
		
		JSONObject object = new JSONObject(json);
		
		JSONArray sections = object.getJSONArray(JSON_SECTIONS_TEMPLATE);
		for(int i = 0; i < sections.length(); ++i)
		{
			JSONObject section = sections.getJSONObject(i);
			// A missing id, weight or name throws JSONException and aborts the whole parse.
			result.sectionsTemplates.put(section.getInt(JSON_ID), new SectionTemplateData(section.getDouble(JSON_WEIGHT), section.getString(JSON_NAME)));
		}
		
		JSONArray questions = object.getJSONArray(JSON_QUESTION_TEMPLATE);
		for(int i = 0; i < questions.length(); ++i)
		{
			JSONObject question = questions.getJSONObject(i);
			
			JSONArray answers = question.getJSONArray(JSON_ANSWERS);
			HashMap<Integer, String> answersMap = new HashMap<Integer, String>();
			for(int j = 0; j < answers.length(); ++j)
			{
				JSONObject jsonObject = answers.getJSONObject(j);
				// Answers with the same id overwrite each other, so the last name wins.
				answersMap.put(jsonObject.getInt(JSON_ID), jsonObject.getString(JSON_NAME));
			}
			
			// Section ids are not checked against the parsed sections, so a question may point to
			// a section for which getSection returns null.
			int sectionId = question.getInt(JSON_SECTION_ID);
			int weight = question.getInt(JSON_WEIGHT);
			// Stored as integers in JSON: 1 means true and any other value means false.
			boolean required = question.getInt(JSON_REQUIRED) == 1;
			int questionId = question.getInt(JSON_QUESTION_ID);
			boolean calculatePreference = question.getInt(JSON_CALCULATE_PREFERENCE) == 1;
			String name = question.getString(JSON_QUESTION_NAME);
			
			QuestionTemplateData data = new QuestionTemplateData(questionId, name, weight, answersMap, sectionId, required, calculatePreference);
			result.questionTemplates.put(questionId, data);
		}
		
		return result;
	}
	
	public QuestionTemplateData getQuestionTemplateById(int id)
	{
		return questionTemplates.get(id);
	}
	
	public Set<Integer> getSectionNrs()
	{
		return sectionsTemplates.keySet();
	}
	
	public SectionTemplateData getSection(int sectionNr)
	{
		return sectionsTemplates.get(sectionNr);
	}
	
	public double getQuestionWeight(int questionNr)
	{
		// The id must exist: an unknown id makes get return null and the call throws
		// NullPointerException. The same holds for the following lookups, except
		// getSectionByQuestionNr.
		return questionTemplates.get(questionNr).getQuestionWeight();
	}
	
	public boolean isQuestionRequired(int questionNr)
	{
		return questionTemplates.get(questionNr).isRequired();
	}
	
	public boolean isCalculatePreferences(int questionNr)
	{
		return questionTemplates.get(questionNr).isCalculatePreference();
	}
	
	/**
	 * 
	 * @param questionNr
	 * @return 
	 * 	-1 if there is not question based on param
	 */
	public int getSectionByQuestionNr(int questionNr)
	{
		// Checks the key first, so an unknown id gives -1 instead of throwing.
		return questionTemplates.containsKey(questionNr) ? questionTemplates.get(questionNr).getSectionId() : -1;
	}

	public String getQuestionName(int id) {
		return questionTemplates.get(id).getName();
	}

	public String getAnswerName(int questionId, int answerId) {
		return questionTemplates.get(questionId).getAnswerName(answerId);
	}

	public List<Integer> getQuestionsBySectionId(int sectionId) {
		// Scans all questions; the order follows HashMap iteration, and an unknown section gives
		// an empty list.
		List<Integer> ids = new ArrayList<Integer>();
		for(QuestionTemplateData data : questionTemplates.values())
		{
			if(data.getSectionId() == sectionId)
			{
				ids.add(data.getQuestionId());
			}
		}
		return ids;
	}
	
	public int getQuestionsCount()
	{
		return questionTemplates.size();
	}

	public Collection<Integer> getQuestions() {
		// Returns the live key set, so it changes whenever the map does.
		return questionTemplates.keySet();
	}
}
