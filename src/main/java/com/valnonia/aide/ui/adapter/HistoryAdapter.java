/*
 * Binds history entries from a database cursor into rows showing a title of relative time and user
 * name, a description chosen by entry type, and a thumbnail. Thumbnails come from an in-memory LRU
 * cache keyed by URL. A miss starts a background download, and a set of in-flight URLs keeps the
 * same URL from being fetched twice at once. When a download succeeds, the bitmap goes into the
 * cache and the adapter is notified on the UI thread. The list then rebinds, and bindView finds
 * the image in the cache.
 */
package com.valnonia.aide.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DB;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class HistoryAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private Activity activity;
	private LruCache<String, Bitmap> bitmaps;
	private Set<String> downloadingBitmaps;
	private String minutesAgo1;
	private String minutesAgo2;
	private String lessThanMinuteAgo;
	private String oneMinuteAgo;
	private String hoursAgo1;
	private String hoursAgo2;
	private String oneHourAgo;
	private String historyChatMsg; 
	private String historyExchangeMsg;
	private String historyScannedMsg;
	private String historyRememberMsg;
	private String dayAgo;
	private String daysAgo;
	
	/**
	 * Both constructors hand the cursor to CursorAdapter and then share init. An Activity is
	 * required so finished downloads can post their refresh to the UI thread.
	 */
	public HistoryAdapter(Activity context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		init(context);
	}

	public HistoryAdapter(Activity context, Cursor c) {
		super(context, c);
		init(context);
	}

	private void init(Activity context) {
		this.activity = context;
		this.inflater = LayoutInflater.from(activity);
        this.minutesAgo1 = activity.getString(R.string.minutesAgo1);
        this.minutesAgo2 = activity.getString(R.string.minutesAgo2);
        this.lessThanMinuteAgo = activity.getString(R.string.lessThanMinuteAgo);
        this.oneMinuteAgo = activity.getString(R.string.oneMinuteAgo);
        this.hoursAgo1 = activity.getString(R.string.hoursAgo1);
        this.hoursAgo2 = activity.getString(R.string.hoursAgo2);
        this.oneHourAgo = activity.getString(R.string.oneHourAgo);
        this.historyChatMsg = activity.getString(R.string.history_chat_msg);
        this.historyExchangeMsg = activity.getString(R.string.history_exchange_msg);
        this.historyScannedMsg = activity.getString(R.string.history_scan_msg);
        this.historyRememberMsg = activity.getString(R.string.history_remember_msg);
        this.dayAgo = activity.getString(R.string.day_ago);
        this.daysAgo = activity.getString(R.string.days_ago);
		
		// cache sizes are in kilobytes
		final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// A quarter of the heap limit: with 64 MB max memory, maxMemoryKb is 65536 KB and the cache
		// holds 16384 KB.
		final int cacheSize = maxMemoryKb / 4;

		downloadingBitmaps = new HashSet<String>();
		bitmaps = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each entry in kilobytes to match the cache limit. A 200 x 200 ARGB_8888
				// bitmap has 800 row bytes x 200 rows = 160000 bytes, which counts as 156 KB after
				// integer division. A bitmap under 1 KB counts as 0.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
			
		};
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final Tag tag = (Tag) view.getTag();
		
		// cursor columns: 1 = type, 2 = time, 3 = user name, 6 = thumbnail url
		final DB.HistoryType type = DB.HistoryType.values()[cursor.getInt(1)];
		final long time = cursor.getLong(2);
		
		tag.titleTextView.setText(createTitle(time, cursor.getString(3)));
		
		switch (type) {
		case CHAT:
			tag.descriptionTextView.setText(historyChatMsg);
			break;
		case PROFILES_EXCHANGE:
			tag.descriptionTextView.setText(historyExchangeMsg);
			break;
		case SCANNED_USER:
			tag.descriptionTextView.setText(historyScannedMsg);
			break;
		case REMEMBER:
			tag.descriptionTextView.setText(historyRememberMsg);
			break;
		}
		
		final String url = cursor.getString(6);
		// A null URL clears the image, so a recycled row shows no stale thumbnail.
		if (url != null)
			loadImage(tag.imageView, url);
		else 
			tag.imageView.setImageBitmap(null);
	}

	private void loadImage(ImageView imageView, String url) {
		final Bitmap bitmap = bitmaps.get(url);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// A recycled row would otherwise show the previous entry's thumbnail until the rebind.
			imageView.setImageBitmap(null);
			// The check and the add happen under one lock, so two binds of the same URL start only
			// one download.
			synchronized (downloadingBitmaps) {
				if (downloadingBitmaps.contains(url))
					return;
				else
					downloadingBitmaps.add(url);
			}
			
			downloadImage(url);
		}
	}

	private void downloadImage(String url) {
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... urls) {
				final String url = urls[0];
				// Runs on the background thread. A null bitmap means the load failed, and nothing
				// is cached.
				final Bitmap bitmap = Utils.loadImage(activity, url);

				if (bitmap != null) {
					synchronized (bitmaps) {
						bitmaps.put(url, bitmap);
					}

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Must run on the UI thread. It makes the visible rows rebind so they
							// pick up the cached bitmap.
							notifyDataSetChanged();
						}
					});
				}
				// Done, loaded or not: a later bind loads it again if it failed or was evicted.
				synchronized (downloadingBitmaps) {
					downloadingBitmaps.remove(url);
				}

				return null;
			}
		}.execute(url);
	}
	
	/**
	 * Uses the same buckets as the chat title, extended with days. For example, dt = 30 hours is
	 * under 48 hours and gives dayAgo, while dt = 80 hours gives 80 / 24 = 3 and "3 " + daysAgo.
	 * The largest bound, 48 * 60 * 60 * 1000 = 172800000, still fits in an int. The result reads
	 * "<time>: <user>".
	 */
	private String createTitle(long time, String user) {
		long dt = System.currentTimeMillis() - time;
		String timeName;

		if (dt < 60 * 1000)
			timeName = lessThanMinuteAgo;
		else if (dt < 2 * 60 * 1000)
			timeName = oneMinuteAgo;
		else if (dt < 5 * 60 * 1000)
			timeName = String.format(Locale.getDefault(), "%d %s", dt / (60 * 1000), minutesAgo1);
		else if (dt < 60 * 60 * 1000)
			timeName = String.format(Locale.getDefault(), "%d %s", dt / (60 * 1000), minutesAgo2);
		else if (dt < 2 * 60 * 60 * 1000)
			timeName = oneHourAgo;
		else if (dt < 5 * 60 * 60 * 1000)
			timeName = String.format(Locale.getDefault(), "%d %s", dt / (60 * 60 * 1000), hoursAgo1);
		else if (dt < 24 * 60 * 60 * 1000)
			timeName = String.format(Locale.getDefault(), "%d %s", dt / (60 * 60 * 1000), hoursAgo2);
		else if (dt < 48 * 60 * 60 * 1000)
			timeName = dayAgo;
		else
			timeName = String.format(Locale.getDefault(), "%d %s", dt
					/ (24 * 60 * 60 * 1000), daysAgo);

		return String.format("%s: %s", timeName, user);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Passing the parent with attachToRoot false applies its layout params without attaching;
		// the list view adds the row itself.
		View view = inflater.inflate(R.layout.row_history, parent, false);
		final Tag tag = new Tag((TextView) view.findViewById(R.id.titleTextView), 
				(TextView) view.findViewById(R.id.descriptionTextView), 
				(ImageView) view.findViewById(R.id.imageView));
		// ORs the underline flag into the existing paint flags so the other flags stay set. This
		// is done once per inflated row, and bindView reuses the row.
		tag.titleTextView.setPaintFlags(tag.titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		view.setTag(tag);
		
		return view;
	}

	private class Tag {
		private final TextView titleTextView;
		private final TextView descriptionTextView;
		private final ImageView imageView;
		
		public Tag(TextView titleTextView, TextView descriptionTextView, ImageView imageView) {
			this.titleTextView = titleTextView;
			this.descriptionTextView = descriptionTextView;
			this.imageView = imageView;
		}
	}
	
}
