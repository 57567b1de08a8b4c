/*
 * Pairs per-section probabilities with a flag telling whether the requirements were met. Both are
 * set once in the constructor, and the map is kept as passed, not copied.
 */
package com.valnonia.aide.types.questionnaire;

import java.util.Map;

public class ComparisonWithRequirementsResult 
{
	private final Map<Integer, Double> sections;
	private final boolean metRequirements;
	
	public ComparisonWithRequirementsResult(Map<Integer, Double> sections,boolean metRequirements) 
	{
		this.sections = sections;
		this.metRequirements = metRequirements;
	}

	/**
	 * 
	 * @return Map<sectionNr, probability>
	 */
	public Map<Integer, Double> getSections() 
	{
		return sections;
	}
	
	public boolean isMetRequirements() {
		return metRequirements;
	}
}
