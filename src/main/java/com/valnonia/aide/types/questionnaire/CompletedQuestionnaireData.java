/*
 * Stores a user's questionnaire answers and preferences, each grouped by question id, and converts
 * them to and from JSON. createFromJSON reads two flat arrays of entries and groups them into sets
 * per question. toJSONObject flattens the sets back into arrays with the same keys, so the two
 * methods round-trip. Lookups read the answer map, and getAnswersCount counts the answered
 * questions that belong to a given collection.
 */
package com.valnonia.aide.types.questionnaire;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class CompletedQuestionnaireData implements Serializable
{
	private static final long serialVersionUID = 4055554477133640861L;
	
	private static final String JSON_PREFERENCES = "preferencesData";
	private static final String JSON_ANSWERED_QUESTIONS = "answeredQuestionsData";
	private static final String JSON_WEIGHT = "weight";
	private static final String JSON_QUESTION_ID = "questionId";
	private static final String JSON_ANSWER_ID = "answerId";
	
	/**
	 * Question id to the set of chosen answer ids; a question with several chosen answers has
	 * several ids in its set.
	 */
	private final Map<Integer, Set<Integer>> answeredQuestions;
	
	/**
	 * Question id to the weighted answers wanted for that question.
	 */
	private final Map<Integer, Set<PreferenceData>> preferences;

	/**
	 * Starts both maps empty for createFromJSON to fill.
	 */
	private CompletedQuestionnaireData() 
	{
		this.answeredQuestions = new HashMap<Integer, Set<Integer>>();
		this.preferences = new HashMap<Integer, Set<PreferenceData>>();
	}
	
	public CompletedQuestionnaireData(Map<Integer, Set<Integer>> answeredQuestions, Map<Integer, Set<PreferenceData>> preferences) 
	{
		this.answeredQuestions = answeredQuestions;
		this.preferences = preferences;
	}

	public static CompletedQuestionnaireData createFromJSON(String jsonString) throws JSONException 
	{
		CompletedQuestionnaireData result = new CompletedQuestionnaireData();
		JSONObject jsonObject = new JSONObject(jsonString);
		
		// Both arrays must be present: getJSONArray throws JSONException otherwise, and no partial
		// result is returned.
		JSONArray jaAnsweredQuestions = jsonObject.getJSONArray(JSON_ANSWERED_QUESTIONS);
		for(int i = 0; i < jaAnsweredQuestions.length(); ++i)
		{
			JSONObject answer = jaAnsweredQuestions.getJSONObject(i);
			
			int questionId = answer.getInt(JSON_QUESTION_ID);
			int answerId = answer.getInt(JSON_ANSWER_ID);
			
			Set<Integer> answers = result.answeredQuestions.get(questionId);
			if(answers == null)
			{
				answers = new HashSet<Integer>();
				result.answeredQuestions.put(questionId, answers);
			}
			
			// A repeated question and answer pair collapses into one entry because the set ignores
			// duplicates.
			answers.add(answerId);
		}
		
		JSONArray jaPreferences = jsonObject.getJSONArray(JSON_PREFERENCES);
		for(int i = 0; i < jaPreferences.length(); ++i)
		{
			JSONObject preference = jaPreferences.getJSONObject(i);
			
			int id = preference.getInt(JSON_QUESTION_ID);
			int answer = preference.getInt(JSON_ANSWER_ID);
			int weight = preference.getInt(JSON_WEIGHT);
			
			Set<PreferenceData> preferences = result.preferences.get(id);
			if(preferences == null)
			{
				preferences = new HashSet<PreferenceData>();
				result.preferences.put(id, preferences);
			}
			
			// PreferenceData does not override equals, so every entry is kept even when its answer
			// and weight repeat.
			preferences.add(new PreferenceData(answer, weight));
		}
		
		return result;
	}

	public JSONObject toJSONObject() throws JSONException 
	{
		JSONObject object = new JSONObject();
		
		JSONArray array = new JSONArray();
		
		// Order follows HashMap iteration, so the array order can differ from the input.
		for(int questionId : answeredQuestions.keySet())
		{
			Set<Integer> answers = answeredQuestions.get(questionId);
			for(int answer : answers)
			{
				JSONObject questionAndAnswer = new JSONObject();
				questionAndAnswer.put(JSON_QUESTION_ID, questionId);
				questionAndAnswer.put(JSON_ANSWER_ID, answer);
				array.put(questionAndAnswer);
			}
		}
		object.put(JSON_ANSWERED_QUESTIONS, array);	
		
		array = new JSONArray();
		for(int questionId : preferences.keySet())
		{
			Set<PreferenceData> preferencesSet = preferences.get(questionId);
			for(PreferenceData preference : preferencesSet)
			{
				JSONObject preferenceObject = new JSONObject();
				preferenceObject.put(JSON_QUESTION_ID, questionId);
				preferenceObject.put(JSON_ANSWER_ID, preference.getAnswerId());
				preferenceObject.put(JSON_WEIGHT, preference.getWeight());
				
				array.put(preferenceObject);
			}
		}
		object.put(JSON_PREFERENCES, array);
		
		return object;
	}

	public Map<Integer, Set<PreferenceData>> getPreferences() 
	{
		return preferences;
	}
	
	/**
	 * 
	 * @param questionNr
	 * @return null, if question is not answered
	 */
	public Set<Integer> getAnswers(int questionNr) 
	{
		return answeredQuestions.get(questionNr);
	}
	
	public int getAnswersCount(Collection<Integer> questions) 
	{
		// Works on a copy of the key set because removing through keySet would delete entries from
		// the map itself.
		Set<Integer> answers = new HashSet<Integer>(answeredQuestions.keySet());
		
		Iterator<Integer> iterator = answers.iterator();
		while(iterator.hasNext())
		{
			if(!questions.contains(iterator.next()))
			{
				iterator.remove();
			}
		}
		// Example: answered questions 1, 2 and 5 checked against questions 2, 5 and 7 leaves 2 and
		// 5, so 2 is returned.
		return answers.size();
	}
}
