package com.valnonia.aide.types.questionnaire;

import java.io.Serializable;

/**
 * A questionnaire section: its weight in the comparison and its display name.
 */
public class SectionTemplateData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double weight;
	private final String name;

	public SectionTemplateData(double weight, String name) {
		this.weight = weight;
		this.name = name;
	}

	public double getWeight() {
		return weight;
	}

	public String getName() {
		return name;
	}
}
