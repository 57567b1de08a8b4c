/*
 * Scores how well two completed questionnaires match, section by section, on a 0 to 100 scale,
 * using -1 internally to mark a failed requirement. compareBySections runs compareProfileToProfile
 * in both directions. Each direction averages a preferences-versus-answers score with a
 * preferences-versus-preferences score through calculateMean. The two directions are then
 * averaged, any section failed in either direction is forced to 0, and requirements hold only if
 * both directions met them. compare and compareFull fold the section scores into one value
 * weighted by each section's template weight; all methods are static and keep no state between
 * calls.
 */
package com.valnonia.aide;

import android.annotation.SuppressLint;

import com.valnonia.aide.types.questionnaire.ComparisonResult;
import com.valnonia.aide.types.questionnaire.ComparisonWithRequirementsResult;
import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;
import com.valnonia.aide.types.questionnaire.PreferenceData;
import com.valnonia.aide.types.questionnaire.QuestionnaireTemplateData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Suppresses the lint hint to replace the Integer-keyed HashMaps used below with SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class ProfilesComparison {
	// indexed by preference weight + 2 of both compared preferences
	private static final double[][] FIT_TABLE = {
			{1.0, 0.8, -0.4, -0.8, -1.0},
			{0.8, 1.0, -0.2, -0.6, -0.8},
			{-0.4, -0.2, 1.0, 0.6, 0.4},
			{-0.8, -0.6, 0.4, 1.0, 0.8},
			{-1.0, -0.8, 0.0, 0.8, 1.0}
	};

	/**
	 * Public entry that takes the other profile first and mine second, then passes them to the
	 * private overload in template, mine, other order.
	 */
	public static double compare(CompletedQuestionnaireData completedQuestionnaireData, // other/asked
			CompletedQuestionnaireData myCompletedQuestionnaireData, // my/requested
			QuestionnaireTemplateData questionnaireTemplate) {

		return compare(questionnaireTemplate, myCompletedQuestionnaireData, completedQuestionnaireData);
	}
	
	/**
	 * Returns the per-section scores from compareBySections together with their weighted mean;
	 * sections whose requirements failed already count as 0 in that mean.
	 */
	public static ComparisonResult compareFull(QuestionnaireTemplateData questionnaireTemplate,
			CompletedQuestionnaireData myCompletedQuestionnaireData, // my/requested
			CompletedQuestionnaireData completedQuestionnaireData) { // other/asked
		double rankAveragesSum = 0;
		double rankAveragesWeightsSum = 0;
		ComparisonWithRequirementsResult bySectionsResult = compareBySections(questionnaireTemplate, myCompletedQuestionnaireData, completedQuestionnaireData);
		Map<Integer, Double> bySections = bySectionsResult.getSections();
		
		for (int sectionNr: questionnaireTemplate.getSectionNrs()) {
			double weight = questionnaireTemplate.getSection(sectionNr).getWeight();
			rankAveragesSum += bySections.get(sectionNr) * weight;
			rankAveragesWeightsSum += weight;
		}

		// Weighted mean of the section scores, or 0 when all weights sum to zero. Example: scores
		// 80 and 50 with weights 2 and 1 give (160 + 50) / 3 = 70.
		double overall = (rankAveragesWeightsSum != 0) ? rankAveragesSum / rankAveragesWeightsSum : 0;
		return new ComparisonResult(bySectionsResult.getSections(), overall);
	}

	/**
	 * Computes the same weighted mean as compareFull but returns only the overall value.
	 */
	private static double compare(QuestionnaireTemplateData questionnaireTemplate,
			CompletedQuestionnaireData myCompletedQuestionnaireData, // my/requested
			CompletedQuestionnaireData completedQuestionnaireData) { // other/asked
		double rankAveragesSum = 0;
		double rankAveragesWeightsSum = 0;
		ComparisonWithRequirementsResult bySectionsResult = compareBySections(questionnaireTemplate, myCompletedQuestionnaireData, completedQuestionnaireData);
		Map<Integer, Double> bySections = bySectionsResult.getSections();
		
		for (int sectionNr: questionnaireTemplate.getSectionNrs()) {
			double weight = questionnaireTemplate.getSection(sectionNr).getWeight();
			rankAveragesSum += bySections.get(sectionNr) * weight;
			rankAveragesWeightsSum += weight;
		}

		return (rankAveragesWeightsSum != 0) ? rankAveragesSum / rankAveragesWeightsSum : 0;
	}
	
	/**
	 * Public entry with the other profile first; it reorders the arguments for the private
	 * overload, whose result also carries the requirements flag.
	 */
	public static ComparisonWithRequirementsResult compareBySections(CompletedQuestionnaireData completedQuestionnaireData, // other
													CompletedQuestionnaireData myCompletedQuestionnaireData, // my
													QuestionnaireTemplateData questionnaireTemplate) {
		return compareBySections(questionnaireTemplate, myCompletedQuestionnaireData, completedQuestionnaireData);
	}
	
	private static ComparisonWithRequirementsResult compareBySections(QuestionnaireTemplateData questionnaireTemplate,
			CompletedQuestionnaireData myCompletedQuestionnaireData, // my/requested
			CompletedQuestionnaireData completedQuestionnaireData // other/asked
			) {
		// Runs the directional comparison both ways: my preferences against the other's profile,
		// then the other's preferences against mine.
		ComparisonWithRequirementsResult bySectionsResult = compareProfileToProfile(questionnaireTemplate, myCompletedQuestionnaireData, completedQuestionnaireData); // my/requested asked other
		ComparisonWithRequirementsResult bySectionsResult2 = compareProfileToProfile(questionnaireTemplate, completedQuestionnaireData, myCompletedQuestionnaireData); // other/asked asked my/requested
		for (int sectionNr : questionnaireTemplate.getSectionNrs()) {
			// If either direction marked a section -1 for a broken requirement, both directions
			// are set to 0 there, so the mean below becomes 0 instead of mixing -1 with a score.
			if (bySectionsResult.getSections().containsKey(sectionNr) && bySectionsResult.getSections().get(sectionNr) == -1
					|| bySectionsResult2.getSections().containsKey(sectionNr) && bySectionsResult2.getSections().get(sectionNr) == -1) {
				bySectionsResult.getSections().put(sectionNr, 0.0);
				bySectionsResult2.getSections().put(sectionNr, 0.0);
			}
		}
		Map<Integer, Double> compareResult = calculateMean(questionnaireTemplate, bySectionsResult.getSections(),
																bySectionsResult2.getSections());
		
		for (int sectionNr : questionnaireTemplate.getSectionNrs()) {
			if (compareResult.get(sectionNr) == null) {
				compareResult.put(sectionNr, 0.0);
			}
		}
		
		// The pair meets requirements only if each direction did.
		return new ComparisonWithRequirementsResult(	compareResult, 
														bySectionsResult.isMetRequirements() && bySectionsResult2.isMetRequirements());
	}

	/**
	 * Scores one direction: how the first profile's preferences fit the second profile's answers,
	 * and how the two preference sets agree, averaged per section.
	 */
	private static ComparisonWithRequirementsResult compareProfileToProfile(QuestionnaireTemplateData questionnaireTemplate,
			CompletedQuestionnaireData myCompletedQuestionnaireData, // my/requested
			CompletedQuestionnaireData completedQuestionnaireData // other/asked
	) {
		ComparisonWithRequirementsResult answersResult = comparePreferencesToAnswers(questionnaireTemplate, myCompletedQuestionnaireData, completedQuestionnaireData); // my/requested asked
		Map<Integer, Double> preferencesSections = comparePreferencesToPreferences(questionnaireTemplate, myCompletedQuestionnaireData, completedQuestionnaireData); // my/requested asked
		
		Map<Integer, Double> answersSections = answersResult.getSections();
		for (int sectionNr : questionnaireTemplate.getSectionNrs()) {
			// A broken requirement in the answers score is copied into the preferences score, so
			// calculateMean returns -1 for that section instead of averaging it away.
			if (answersSections.containsKey(sectionNr) && answersSections.get(sectionNr) == -1) {
				preferencesSections.put(sectionNr, -1.0);
			}
		}
		
		return new ComparisonWithRequirementsResult(calculateMean(	questionnaireTemplate, 
																	answersSections, 
																	preferencesSections),
																	answersResult.isMetRequirements()
																	);
	}

	/**
	 * Calculates mean of single elements in given maps.
	 * 
	 * @param questionnaireTemplate
	 *            questionnaire template (for getting section numbers)
	 * @param result1
	 *            first result
	 * @param result2
	 *            second result
	 * @return mean result
	 */
	private static Map<Integer, Double> calculateMean(	QuestionnaireTemplateData questionnaireTemplate,
														Map<Integer, Double> result1, 
														Map<Integer, Double> result2) {
		// Every section starts at 0.0, so a section missing from both inputs stays 0.0 rather than
		// being absent.
		Map<Integer, Double> result = createCompareResultMap(questionnaireTemplate);

		for (int sectionNr : questionnaireTemplate.getSectionNrs()) {
			Double value1 = result1.get(sectionNr);
			Double value2 = result2.get(sectionNr);

			if (value1 == null && value2 == null) {
				continue;
			}
			else {
				// When only one map has a value, that value is used as is; otherwise the two are
				// averaged, for example 60 and 80 give 70.
				Double value = (value1 == null) ? value2 : (value2 == null) ? value1 : (value1 + value2) / 2.0;
				result.put(sectionNr, value);
			}
		}

		return result;
	}

	/**
	 * For each section, sums how well the other's answers satisfy my preferences on that section's
	 * questions, and checks required questions. Returns per-section values of 0..100, or -1 where
	 * a requirement failed, plus an overall flag.
	 */
	private static ComparisonWithRequirementsResult comparePreferencesToAnswers(QuestionnaireTemplateData questionnaireTemplate,
			CompletedQuestionnaireData completedQuestionnaireData1, // my/requested
			CompletedQuestionnaireData completedQuestionnaireData2) { // other/asked
		boolean metRequirements = true;
		
		Map<Integer, Double> result = createCompareResultMap(questionnaireTemplate);

		Set<Integer> sectionNrs = questionnaireTemplate.getSectionNrs();
		for (int sectionNr : sectionNrs) {
			boolean rowMetRequirements = true;
			double rowFit = 0;
			double rowMaxFit = 0;

			// Only questions on which the first profile stated preferences are considered. Each is
			// visited once per section and skipped unless it belongs to that section.
			for (Map.Entry<Integer, Set<PreferenceData>> preferencesEntry : completedQuestionnaireData1.getPreferences().entrySet()) {
				int questionNr = preferencesEntry.getKey();
				if (questionnaireTemplate.getSectionByQuestionNr(questionNr) != sectionNr) {
					continue;
				}
				double questionWeight = questionnaireTemplate.getQuestionWeight(questionNr);
				double preferencesWeightedFit = 0; // for including preference weight
				double preferencesWeightedMaxFit = 0; // for including preference weight
				Set<PreferenceData> preferences = preferencesEntry.getValue();
				
				Set<Integer> completedQuestionAnswers = completedQuestionnaireData2.getAnswers(questionNr);
				// Missing answers count as an empty set, so on a required question every
				// positive-weight preference fails.
				if (completedQuestionAnswers == null) {
					completedQuestionAnswers = new HashSet<Integer>();
				}
				
				int matches = 0;
				for (PreferenceData prefer : preferences) {
					// A required question fails when a negatively weighted answer was chosen or a
					// positively weighted one was not; weight 0 never fails.
					if (questionnaireTemplate.isQuestionRequired(questionNr)
							&& (prefer.getWeight() < 0 && completedQuestionAnswers.contains(prefer.getAnswerId()) || 
									prefer.getWeight() > 0 && completedQuestionAnswers.contains(prefer.getAnswerId()) == false)) {
						metRequirements = false;
						rowMetRequirements = false;
						// Stops only this question's preferences. Later questions in the section
						// are still checked for requirements, but none of them add to the fit once
						// the row has failed.
						break;
					}
					
					if (completedQuestionAnswers.contains(prefer.getAnswerId())) {
						matches++;
						int weight = prefer.getWeight();
						// A weight-0 match adds nothing to the fit but 1 unit to the maximum,
						// pulling the score toward the midpoint.
						int weightForNormalizingFit = (weight == 0) ? 1 : Math.abs(weight);
						
						preferencesWeightedFit +=  weight * questionWeight * 100; //fit will be potentially multiplied by PreferenceData.weight
						preferencesWeightedMaxFit += weightForNormalizingFit * questionWeight * 100; // weight 0 preference will add 1, other prefers add their abs
					}
				}
				
				if (rowMetRequirements) {
					// with more than one match, fit is increased by 10% per match (2 matches give 120%)
					double increasingFitByMultipleMatches = (matches > 1) ? (1 + 0.1 * matches) : 1;
					// The multiplier scales fit and maximum alike, so it leaves this question's
					// ratio unchanged but raises its share of the section total.
					rowFit += preferencesWeightedFit * increasingFitByMultipleMatches;
					rowMaxFit += preferencesWeightedMaxFit * increasingFitByMultipleMatches;
				}
			}
			
			// A violation yields -1; a section with nothing added to rowMaxFit otherwise gets 0.0.
			if (rowMaxFit != 0 || !rowMetRequirements) {
				//normalize -100 .. 100 to 0 .. 100
				double fitPercent = (rowFit / rowMaxFit) * 100;
				// Maps the fit ratio from -100..100 to 0..100. Example: with question weight 1,
				// weights 2 and 1 both matched give fit 360 and maximum 360, so 100% and rank 100;
				// a single matched weight -2 gives -100% and rank 0.
				double rankAverage = (rowMetRequirements) ? (fitPercent + 100) / 2: -1;
				result.put(sectionNr, rankAverage);
			}
			else {
				result.put(sectionNr, 0.0);
			}
		}

		return new ComparisonWithRequirementsResult(result, metRequirements);
	}

	/**
	 * Creates map with results from comparing two profiles (instances of {@link CompletedQuestionnaireData}). Each section number
	 * (read from given template) is key to this map. Initial value of all fields is 0.
	 * 
	 * @param questionnaireTemplate
	 *            questionnaire template (for getting section numbers)
	 * @return map of initialized results
	 */
	private static Map<Integer, Double> createCompareResultMap(QuestionnaireTemplateData questionnaireTemplate) {
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		Set<Integer> sectionNrs = questionnaireTemplate.getSectionNrs();
		for (int sectionNr : sectionNrs) {
			result.put(sectionNr, 0.0);
		}

		return result;
	}

	/**
	 * Compares profiles against only theirs preferences (does not compare any answers).
	 * 
	 * @param questionnaireTemplate
	 *            template of both profiles
	 * @param myCompletedQuestionnaireData
	 *            first profile to be compared
	 * @param completedQuestionnaireData
	 *            second profile to be compared
	 * @return comparison results: applying to each section, averaged
	 */
	private static Map<Integer, Double> comparePreferencesToPreferences(QuestionnaireTemplateData questionnaireTemplate,
																		CompletedQuestionnaireData myCompletedQuestionnaireData, // my/requested
																		CompletedQuestionnaireData completedQuestionnaireData) { // other/asked
		// Only questions with preferences in both profiles, and marked for preference calculation
		// in the template, contribute. Each of my preferences is paired with the other's
		// preference for the same answer id.
		Map<Integer, Double> result = createCompareResultMap(questionnaireTemplate);
		Set<Integer> sectionNrs = questionnaireTemplate.getSectionNrs();

		for (int sectionNr : sectionNrs) {
			double rowFit = 0;
			double rowMaxFit = 0;


			Map<Integer, Set<PreferenceData>> preferences2 = completedQuestionnaireData.getPreferences();
			// When the other profile has no preference map, every section scores 0.
			if (preferences2 != null) {
				Map<Integer, Set<PreferenceData>> preferences1 = myCompletedQuestionnaireData.getPreferences();

				for (int questionNr : preferences1.keySet()) {
					if (questionnaireTemplate.getSectionByQuestionNr(questionNr) != sectionNr) {
						continue;
					}
					
					double preferencesFit = 0;
					double preferencesMaxFit = 0;

					if (preferences2.containsKey(questionNr) == false) continue;
					if (!questionnaireTemplate.isCalculatePreferences(questionNr)) continue;
					double questionWeight = questionnaireTemplate.getQuestionWeight(questionNr);
					
					Set<PreferenceData> questionPreferences1 = preferences1.get(questionNr);
					Set<PreferenceData> questionPreferences2 = preferences2.get(questionNr);

					for (PreferenceData prefer1 : questionPreferences1) {
						PreferenceData prefer2 = findPreference(prefer1, questionPreferences2);
						if (prefer2 != null) {
							// The row is my weight plus 2 and the column is the other's weight
							// plus 2, so weights must lie in -2..2 or the lookup throws. Example:
							// my 2 against their 1 reads row 4, column 3, giving 0.8.
							double fit = FIT_TABLE[prefer1.getWeight() + 2][prefer2.getWeight() + 2];
							preferencesFit += questionWeight * fit;
							preferencesMaxFit += questionWeight;
						}
					}
					
					rowFit += preferencesFit;
					rowMaxFit += preferencesMaxFit;
				}
				
				if (rowMaxFit != 0) {
					//normalize -1 + 1 to 0 + 1
					double fitPercent = ((1 + rowFit / rowMaxFit) / 2) * 100;
					result.put(sectionNr, fitPercent);
				}
				else {
					result.put(sectionNr, 0.0);
				}
			}
			else {
				result.put(sectionNr, 0.0);
			}
		}

		return result;
	}

	/**
	 * Linear scan that returns the first preference with the same answer id, or null when the
	 * other profile has none for that answer.
	 */
	private static PreferenceData findPreference(PreferenceData prefer1, Set<PreferenceData> questionPreferences2) {
		PreferenceData prefer2 = null;
		for (PreferenceData prefer : questionPreferences2) {
			if (prefer.getAnswerId() == prefer1.getAnswerId()) {
				prefer2 = prefer;
				break;
			}
		}
		return prefer2;
	}

}
