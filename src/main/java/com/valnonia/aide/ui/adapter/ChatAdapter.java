/*
 * Shows chat messages as list rows, each with a title of relative time plus sender and the message
 * text below it. The message list is shared with the caller and is read under its own monitor in
 * getCount, getItem and getView, so a writer that locks the same list cannot change it in the
 * middle of a read. After changing the list, the caller invokes refresh so the list view rebinds
 * its rows. The localized time words are read once in the constructor and reused by createTitle
 * for every row.
 */
package com.valnonia.aide.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.ui.types.ChatMessage;

import java.util.List;

@SuppressLint("DefaultLocale")
public class ChatAdapter extends BaseAdapter {

	private final Context context;
	private final List<ChatMessage> messages;
	private final String connectName;

	private final String minutesAgo1;
	private final String minutesAgo2;
	private final String lessThanMinuteAgo;
	private final String oneMinuteAgo;
	private final String hoursAgo1;
	private final String hoursAgo2;
	private final String oneHourAgo;
	private final String me;
	
	/**
	 * connectName is printed as the sender of every message that is not from the local user.
	 */
	public ChatAdapter(Context context, List<ChatMessage> messages,
			String connectName) {
		this.context = context;
		this.messages = messages;
		this.connectName = connectName;
        this.minutesAgo1 = context.getString(R.string.minutesAgo1);
        this.minutesAgo2 = context.getString(R.string.minutesAgo2);
        this.lessThanMinuteAgo = context.getString(R.string.lessThanMinuteAgo);
        this.oneMinuteAgo = context.getString(R.string.oneMinuteAgo);
        this.hoursAgo1 = context.getString(R.string.hoursAgo1);
        this.hoursAgo2 = context.getString(R.string.hoursAgo2);
        this.oneHourAgo = context.getString(R.string.oneHourAgo);
        this.me = context.getString(R.string.me);
	}

	@Override
	public int getCount() {
		synchronized (messages) {
			return messages.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (messages) {
			return messages.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so a row's id changes when a message is inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Tag tag;

		// With no recycled row, row_chat is inflated and its two text views are cached in a Tag,
		// so later binds of this row skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_chat, null, false);

			tag = new Tag((TextView) convertView.findViewById(R.id.titleTextView),
					(TextView) convertView.findViewById(R.id.contentTextView));
			convertView.setTag(tag);

		} else {
			tag = (Tag) convertView.getTag();
		}
		
		final ChatMessage msg;
		
		synchronized (messages) {
			msg = messages.get(position);
		}
		
		// Info messages get an empty title, so neither time nor sender is shown for them.
		if (msg.isInfo())
			tag.titleTextView.setText("");
		else
			tag.titleTextView.setText(createTitle(msg.getTime(), msg.isFromMe()));
		
		tag.messageTextView.setText(msg.getMessage());

		return convertView;
	}

	/**
	 * Buckets the age in milliseconds, with integer division truncating. For example, dt = 200000
	 * ms (3 min 20 s) is under 5 minutes, so 200000 / 60000 = 3 gives "3 " + minutesAgo1. A dt of
	 * 90 minutes is under 2 hours and gives oneHourAgo. The result reads "<time>. <sender>".
	 */
	private CharSequence createTitle(long time, boolean fromMe) {
		long dt = System.currentTimeMillis() - time;
		String timeName;
		
		if (dt < 60*1000)
			timeName = lessThanMinuteAgo;
		else if (dt < 2*60*1000)
			timeName = oneMinuteAgo;
		else if (dt < 5*60*1000)
			timeName = String.format("%d %s", dt/(60*1000), minutesAgo1);
		else if (dt < 60*60*1000)
			timeName = String.format("%d %s", dt/(60*1000), minutesAgo2);
		else if (dt < 2*60*60*1000)
			timeName = oneHourAgo;
		else if (dt < 5*60*60*1000)
			timeName = String.format("%d %s", dt/(60*60*1000), hoursAgo1);
		else
			timeName = String.format("%d %s", dt/(60*60*1000), hoursAgo2);
			
		return String.format("%s. %s", timeName, fromMe ? me : connectName);
	}
	
	public void refresh() {
		notifyDataSetChanged();
	}
	
	/**
	 * View holder stored on each row so recycled rows reuse their looked-up text views.
	 */
	private class Tag {
		TextView titleTextView;
		TextView messageTextView;
		
		public Tag(TextView titleTextView, TextView messageTextView) {
			super();
			this.titleTextView = titleTextView;
			this.messageTextView = messageTextView;
		}
	}
}
