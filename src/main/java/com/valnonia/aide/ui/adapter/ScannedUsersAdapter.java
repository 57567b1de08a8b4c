/*
 * Binds each ComparedProfileData to a row. The row shows the user card's nick, sex and age, plus
 * the general compatibility when a comparison result exists. A Tag holder stored on each new row
 * keeps its four text views, so recycled rows skip the findViewById lookups.
 */
package com.valnonia.aide.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.types.ComparedProfileData;
import com.valnonia.aide.types.Sex;
import com.valnonia.aide.types.UserCardData;

import java.util.List;

/**
 * Users found by a Bluetooth or Wi-Fi scan: nick, sex, age and, once the profiles are compared,
 * the general compatibility.
 */
public class ScannedUsersAdapter extends BaseAdapter {

	private final Context context;
	private final List<ComparedProfileData> users;
	/**
	 * The sex and "none" labels are read from resources once, at construction.
	 */
	private final String maleString;
	private final String femaleString;
	private final String none;

	public ScannedUsersAdapter(Context context, List<ComparedProfileData> users) {
		this.context = context;
		this.users = users;
		this.maleString = context.getString(R.string.male);
		this.femaleString = context.getString(R.string.female);
		this.none = context.getString(R.string.none);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Tag tag;

		// A new row gets its holder built and attached here. A recycled row already carries one,
		// and getTag returns it below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent drops the root layout parameters declared in
			// row_scanned_user.
			convertView = inflater.inflate(R.layout.row_scanned_user, null, false);

			tag = new Tag((TextView) convertView.findViewById(R.id.nameTextView),
					(TextView) convertView.findViewById(R.id.sexTextView),
					(TextView) convertView.findViewById(R.id.ageTextView),
					(TextView) convertView.findViewById(R.id.compatibilityTextView));

			convertView.setTag(tag);

		} else {
			tag = (Tag) convertView.getTag();
		}

		final ComparedProfileData item = (ComparedProfileData) getItem(position);
		final UserCardData user = item.getUserCardData();

		tag.nameTextView.setText(user.getUserName());
		// Any sex other than F, including null, is shown as male.
		tag.sexTextView.setText(user.getSex() == Sex.F ? femaleString : maleString);
		// An age of -1 marks an unknown age and shows the "none" label. Any other value, even 0,
		// is printed as a number.
		tag.ageTextView.setText(user.getAge() == -1 ? none : String.valueOf(user.getAge()));
		// Users found by a Bluetooth scan have no comparison until the profiles are exchanged.
		if (item.getComparisonResult() == null) {
			// The text is set to empty rather than left alone, so a recycled row does not keep the
			// previous user's percentage.
			tag.compatibilityTextView.setText("");
		} else {
			// The general score is rounded to a whole percent, so 72.5 becomes "73%". The "%%"
			// prints a literal percent sign.
			tag.compatibilityTextView.setText(String.format("%d%%",
					Math.round(item.getComparisonResult().getGeneral())));
		}

		return convertView;
	}

	/**
	 * Holds one row's four text views. Its fields are not private, so getView reads them directly.
	 */
	private class Tag {
		TextView nameTextView;
		TextView sexTextView;
		TextView ageTextView;
		TextView compatibilityTextView;

		public Tag(TextView nameTextView, TextView sexTextView, TextView ageTextView,
				TextView compatibilityTextView) {
			super();
			this.nameTextView = nameTextView;
			this.sexTextView = sexTextView;
			this.ageTextView = ageTextView;
			this.compatibilityTextView = compatibilityTextView;
		}
	}
}
