/*
 * Immutable pair of an answer id and its weight; without an equals override, two instances with
 * equal values still count as distinct.
 */
package com.valnonia.aide.types.questionnaire;

import java.io.Serializable;

public class PreferenceData implements Serializable
{
	private static final long serialVersionUID = -125538053466769065L;
	
	private final int answerId;
	private final int weight;

	public PreferenceData(int answerId, int weight) 
	{
		this.answerId = answerId;
		this.weight = weight;
	}

	public int getAnswerId() 
	{
		return answerId;
	}

	public int getWeight() 
	{
		return weight;
	}
}
