/*
 * Feeds a list view with calendar entries, one row per entry. It reuses recycled rows and fills
 * three text views from each entry on every call.
 */
package com.valnonia.aide.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.types.MeetingData;

import java.util.List;

/**
 * Rows of calendar entries: the weekday and time, the type word, and the place of a meeting, or
 * the info when there is no place (occasions, notes, meetings without a place).
 */
public class MeetingAdapter extends BaseAdapter {

	private final Context context;
	private final List<MeetingData> items;
	private final String meeting;
	private final String occasion;
	private final String note;

	public MeetingAdapter(Context context, List<MeetingData> items) {
		this.context = context;
		this.items = items;
		// The three type words are read from resources once here, so getView does not look them up
		// again for each row.
		this.meeting = context.getString(R.string.meeting);
		this.occasion = context.getString(R.string.occasion);
		this.note = context.getString(R.string.note);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to an entry only while the list is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. All three texts are set below on every call, so no
		// text from the earlier entry stays on screen.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_meeting, parent, false);
		}
		final MeetingData item = items.get(position);
		((TextView) convertView.findViewById(R.id.dateTextView)).setText(item.getTimeFormatted());

		final String type;
		switch (item.getType()) {
		case MEET:
			type = meeting;
			break;
		case OCCASION:
			type = occasion;
			break;
		// Any type other than MEET and OCCASION is labelled as a note.
		default:
			type = note;
			break;
		}
		((TextView) convertView.findViewById(R.id.titleTextView)).setText(type);

		// A null place and an empty place both fall back to the info text. For example, a place of
		// "" shows getInfo() instead.
		final String place = item.getPlace();
		((TextView) convertView.findViewById(R.id.descriptionTextView)).setText(
				place == null || place.length() == 0 ? item.getInfo() : place);
		return convertView;
	}
}
