/*
 * Lists users found by a geo scan, one row each with name, sex and age. Rows are inflated once and
 * reused, with their text views cached in a Tag. The sex labels and the placeholder for a missing
 * age are read once in the constructor.
 */
package com.valnonia.aide.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.types.Sex;
import com.valnonia.aide.types.UserCardData;

import java.util.List;

public class GeoscannedUsersAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The list is held by reference, so caller changes to it show up when the list view next
	 * rebinds.
	 */
	private final List<UserCardData> users;
	private final String maleString;
	private final String femaleString;
	private final String none;
	
	public GeoscannedUsersAdapter(Context context, List<UserCardData> users) {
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
	public synchronized Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Tag tag;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_geoscanned_user, null, false);

			tag = new Tag((TextView) convertView.findViewById(R.id.nameTextView), 
					(TextView) convertView.findViewById(R.id.sexTextView), 
					(TextView) convertView.findViewById(R.id.ageTextView));

			convertView.setTag(tag);

		} else {
			tag = (Tag) convertView.getTag();
		}

		// Read through getItem so the lookup takes the adapter's lock.
		final UserCardData item = (UserCardData) getItem(position);
		
		tag.nameTextView.setText(item.getUserName());
		// Any value other than Sex.F, including null, is shown as male.
		tag.sexTextView.setText(item.getSex() == Sex.F ? femaleString : maleString);
		// An age of -1 stands for unknown and shows the none label. Any other value is printed as
		// a number.
		tag.ageTextView.setText(item.getAge() == -1 ? none : String.valueOf(item.getAge()));
		
		return convertView;
	}

	private class Tag {
		TextView nameTextView;
		TextView sexTextView;
		TextView ageTextView;
		
		public Tag(TextView nameTextView, TextView sexTextView, TextView ageTextView) {
			super();
			this.nameTextView = nameTextView;
			this.sexTextView = sexTextView;
			this.ageTextView = ageTextView;
		}
	}
}
