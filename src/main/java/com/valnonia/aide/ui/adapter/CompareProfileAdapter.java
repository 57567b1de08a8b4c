/*
 * Builds an expandable list that compares a completed questionnaire with a comparison result. Each
 * group is one questionnaire section with its rounded compatibility percentage. Its children are
 * question headers, each followed by that question's weighted answers, marked as fitting or not.
 * All groups are built once in the constructor from the questionnaire template held by State and
 * sorted into a fixed section order. The view methods only read them afterwards.
 */
package com.valnonia.aide.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.types.questionnaire.ComparisonResult;
import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;
import com.valnonia.aide.types.questionnaire.PreferenceData;
import com.valnonia.aide.types.questionnaire.QuestionnaireTemplateData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompareProfileAdapter extends BaseExpandableListAdapter {

	/**
	 * Section ids as the template knows them. Only these ids get a defined place in getSortNr.
	 */
	private static final int ID_SECTION_GENERAL = 134;
	private static final int ID_SECTION_RELATION = 135;
	private static final int ID_SECTION_INTIMATE = 136;
	private static final int ID_SECTION_PERSONALITY = 137;
	private static final int ID_SECTION_LIFESTYLE = 139;
	private static final int ID_SECTION_STATUS = 138;
	private static final int ID_SECTION_INTERESTS = 27;
	private static final int ID_SECTION_APPEARANCE = 10;

	private final Context context;
	private final List<Group> groups;
	private final Drawable negative;
	private final Drawable positive;

	public CompareProfileAdapter(Context context, CompletedQuestionnaireData data,
			ComparisonResult result) {
		this.context = context;

		final Resources resources = this.context.getResources();
		negative = resources.getDrawable(R.drawable.negative);
		positive = resources.getDrawable(R.drawable.positive);

		// A null questionnaire or result leaves the groups empty, so the list shows nothing.
		groups = generateGroups(data, result);
	}

	private List<Group> generateGroups(CompletedQuestionnaireData questionnaire,
			ComparisonResult comparisonResult) {
		if (questionnaire == null || comparisonResult == null)
			return new ArrayList<Group>();

		// Section, question and answer names are looked up in the questionnaire template held by
		// the shared State singleton.
		final QuestionnaireTemplateData template = State.getInstance()
				.getLicenseData().getQuestionnaireTemplateData();
		final List<Group> result = new ArrayList<Group>();
		final Map<Integer, Set<PreferenceData>> preferences = questionnaire
				.getPreferences();

		// Only sections listed in the comparison result become groups. The percentage is the
		// section value rounded with Math.round, so 72.5 becomes 73 and 72.4 becomes 72.
		for (int sectionId : comparisonResult.getSections().keySet()) {
			final int compatibility = (int) Math.round(comparisonResult
					.getSections().get(sectionId));
			final String sectionName = template.getSection(sectionId).getName();
			final List<Item> items = new ArrayList<CompareProfileAdapter.Item>();

			// Every question of the section is visited, but only answers the questionnaire holds
			// for it can produce items.
			for (int questionId : template.getQuestionsBySectionId(sectionId)) {
				final List<Item> tempItems = new ArrayList<CompareProfileAdapter.Item>();
				final Set<PreferenceData> answers = preferences.get(questionId);

				if (answers != null) {
					for (final PreferenceData pref : answers) {
						// Zero-weight answers carry no preference and are dropped. A weight above
						// zero marks the answer as fitting, below zero as not fitting.
						if (pref.getWeight() == 0)
							continue;

						tempItems.add(new Item(template.getAnswerName(questionId,
								pref.getAnswerId()), pref.getWeight() > 0,
								false));
					}

					// The question header is added only when at least one answer survived, so
					// questions with no weighted answers do not appear at all.
					if (!tempItems.isEmpty()) {
						items.add(new Item(template.getQuestionName(questionId),
								false, true));
						items.addAll(tempItems);
					}
				}
			}

			// A section with no items is dropped even when it has a compatibility score.
			if (!items.isEmpty())
				result.add(new Group(getSortNr(sectionId), sectionName,
						compatibility, items));
		}

		// Sorts ascending by sortNr; with values from 0 to 1000 the subtraction cannot overflow.
		// Collections.sort is stable, so sections sharing 1000 keep their key-set order.
		Collections.sort(result, new Comparator<Group>() {
			@Override
			public int compare(Group lhs, Group rhs) {
				return lhs.sortNr - rhs.sortNr;
			}
		});

		return result;
	}

	/**
	 * Display order is general 0, interests 1, personality 2, status 3, lifestyle 4, relation 5,
	 * appearance 6 and intimate 7. Any other id gets 1000 and sorts after all of these.
	 */
	private int getSortNr(int sectionId) {
		switch (sectionId) {
		case ID_SECTION_APPEARANCE:
			return 6;
		case ID_SECTION_GENERAL:
			return 0;
		case ID_SECTION_INTERESTS:
			return 1;
		case ID_SECTION_PERSONALITY:
			return 2;
		case ID_SECTION_STATUS:
			return 3;
		case ID_SECTION_RELATION:
			return 5;
		case ID_SECTION_LIFESTYLE:
			return 4;
		case ID_SECTION_INTIMATE:
			return 7;
		default:
			return 1000;
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).items.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Combines both positions, e.g. group 2, child 5 gives 205.
		return groupPosition * 100 + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildTag tag;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.row_profile_subitem, null);

			tag = new ChildTag((TextView) convertView.findViewById(R.id.nameTextView),
					(TextView) convertView.findViewById(R.id.headerTextView),
					(ImageView) convertView.findViewById(R.id.headerImageView));

			convertView.setTag(tag);
		} else {
			tag = (ChildTag) convertView.getTag();
		}

		final Item item = groups.get(groupPosition).items.get(childPosition);
		// Header rows show their header text and hide the icon, and answer rows do the reverse.
		// Both visibilities are set on every bind because a recycled row may have shown the other
		// kind of item.
		tag.headerTextView.setVisibility(item.header ? View.VISIBLE : View.GONE);
		tag.headerImageView.setVisibility(item.header ? View.GONE : View.VISIBLE);

		tag.nameTextView.setText(item.name);

		// Only answer rows get an icon: positive when the weight was above zero, otherwise
		// negative.
		if (!item.header)
			tag.headerImageView.setImageDrawable(item.fits ? positive : negative);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).items.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ParentTag tag;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.row_profile_item, null);

			tag = new ParentTag((TextView) convertView.findViewById(R.id.nameTextView),
					(TextView) convertView.findViewById(R.id.compatibilityTextView));

			convertView.setTag(tag);
		} else {
			tag = (ParentTag) convertView.getTag();
		}

		final Group group = groups.get(groupPosition);

		// "%d%%" prints the percent sign literally, e.g. 73 becomes "73%".
		tag.compatibilityTextView.setText(String.format("%d%%", group.compatibility));
		tag.nameTextView.setText(group.name);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * One section. Its items run as a question header followed by that question's answers, then
	 * the next header.
	 */
	private class Group {
		private final int sortNr;
		private final String name;
		private final int compatibility;
		private final List<Item> items;

		public Group(int sortNr, String name, int compatibility, List<Item> items) {
			this.sortNr = sortNr;
			this.name = name;
			this.compatibility = compatibility;
			this.items = items;
		}

	}

	private class ParentTag {
		private final TextView nameTextView;
		private final TextView compatibilityTextView;
		
		public ParentTag(TextView nameTextView, TextView compatibilityTextView) {
			this.nameTextView = nameTextView;
			this.compatibilityTextView = compatibilityTextView;
		}
	}

	private class ChildTag {
		private final TextView nameTextView;
		private final TextView headerTextView;
		private final ImageView headerImageView;
		
		public ChildTag(TextView nameTextView, TextView headerTextView, ImageView headerImageView) {
			this.nameTextView = nameTextView;
			this.headerTextView = headerTextView;
			this.headerImageView = headerImageView;
		}
	}

	/**
	 * name is a question or answer name. fits matters only for answer rows, because header items
	 * are always built with fits false.
	 */
	private class Item {
		private final String name;
		private final boolean fits;
		private final boolean header;

		public Item(String name, boolean fits, boolean header) {
			this.name = name;
			this.fits = fits;
			this.header = header;
		}
	}
}
