/*
 * Backs both the news list and the offers list. Each row shows the item's toString as its title,
 * and a thumbnail is loaded in the background only when the item's medium is an image.
 */
package com.valnonia.aide.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.types.MediaData;
import com.valnonia.aide.types.MediaType;
import com.valnonia.aide.types.NewsData;
import com.valnonia.aide.types.OfferData;

import java.util.List;

/**
 * Rows of news or offers: the title (both types' toString) and a thumbnail of an image medium.
 */
public class NewsOrOffersAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Left untyped so one adapter can serve both NewsData and OfferData lists.
	 */
	private final List<?> items;

	public NewsOrOffersAdapter(Context context, List<?> items) {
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
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_news, parent, false);
		}
		Object item = getItem(position);
		((TextView) convertView.findViewById(R.id.titleTextView)).setText(item.toString());

		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		// Clearing the image first matters with recycled rows. Without it, a row with no image, or
		// one still loading, would show the previous item's picture.
		imageView.setImageDrawable(null);
		// Any item that is not NewsData is treated as OfferData, so items of any other type throw
		// ClassCastException here.
		MediaData media = item instanceof NewsData ? ((NewsData) item).getMedia()
				: ((OfferData) item).getMedia();
		if (media != null && media.getType() == MediaType.IMG) {
			// The context is cast to Activity, so the adapter must be built with an Activity, as
			// NewsActivity does when it passes itself.
			Utils.getImageAndSave((Activity) context, imageView, media.getUrl());
		}
		return convertView;
	}
}
