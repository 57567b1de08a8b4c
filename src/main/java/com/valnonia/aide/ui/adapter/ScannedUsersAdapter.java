package com.valnonia.aide.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.valnonia.aide.types.ComparedProfileData;

import java.util.List;

// SKELETON: to be written for real
public class ScannedUsersAdapter extends BaseAdapter {
	private final List<ComparedProfileData> items;
	public ScannedUsersAdapter(Context context, List<ComparedProfileData> items) { this.items = items; }
	@Override public int getCount() { return items.size(); }
	@Override public Object getItem(int position) { return items.get(position); }
	@Override public long getItemId(int position) { return position; }
	@Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
