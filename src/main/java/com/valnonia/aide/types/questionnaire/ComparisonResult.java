/*
 * Holds a comparison outcome: a probability for each section number plus one general probability.
 * The map is kept as passed, not copied, so later changes by its owner show through getSections.
 */
package com.valnonia.aide.types.questionnaire;

import java.io.Serializable;
import java.util.Map;

public class ComparisonResult  implements Serializable
{
	private static final long serialVersionUID = -278746964798774178L;

	private final Map<Integer, Double> sections;
	
	private final double general;

	public ComparisonResult(Map<Integer, Double> sections, double general) 
	{
		super();
		this.sections = sections;
		this.general = general;
	}

	/**
	 * 
	 * @return Map<sectionNr, probability>
	 */
	public Map<Integer, Double> getSections() 
	{
		return sections;
	}

	/**
	 * 
	 * @return probability
	 */
	public double getGeneral() 
	{
		return general;
	}
	
}
