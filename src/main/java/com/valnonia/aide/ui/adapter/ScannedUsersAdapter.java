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
 * Rows of the scanned users: nick, sex, age and the general compatibility, which stays empty for a
 * user not compared yet.
 */
public class ScannedUsersAdapter extends BaseAdapter {

	private final Context context;
	private final List<ComparedProfileData> items;

	public ScannedUsersAdapter(Context context, List<ComparedProfileData> items) {
		this.context = context;
		this.items = items;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_scanned_user, parent, false);
		}

		final ComparedProfileData item = items.get(position);
		final UserCardData user = item.getUserCardData();

		((TextView) convertView.findViewById(R.id.nameTextView)).setText(user.getUserName());
		((TextView) convertView.findViewById(R.id.sexTextView)).setText(user.getSex() == Sex.F ? R.string.female : R.string.male);
		((TextView) convertView.findViewById(R.id.ageTextView)).setText(user.getAge() == -1
				? context.getString(R.string.none) : String.valueOf(user.getAge()));
		((TextView) convertView.findViewById(R.id.compatibilityTextView)).setText(item.getComparisonResult() == null
				? "" : Math.round(item.getComparisonResult().getGeneral()) + "%");

		return convertView;
	}
}
