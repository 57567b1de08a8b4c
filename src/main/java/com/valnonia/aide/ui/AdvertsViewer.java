/*
 * Rotates scan and fullscreen adverts stored in the local database and pushes the decoded bitmaps
 * to an IBaseActivity through setAdvert. A background AdThread calls execute every 500 ms until
 * stopped; each pass loads the next advert of a kind once its next-load time has passed, lowers
 * that advert's stored view count, and schedules the next switch from the advert's delay. Timing,
 * last-shown ids, current advert data and the fullscreen bitmap are static, so rotation carries
 * over between viewer instances, while the database handle belongs to the instance and is closed
 * by its thread on exit. interact postpones the fullscreen advert on user activity.
 */
package com.valnonia.aide.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valnonia.aide.Config;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.types.AdType;
import com.valnonia.aide.types.AdvertData;

public class AdvertsViewer {

	private SQLiteDatabase db;
	private DbAdapter adapter;
	private AdThread thread;

	/**
	 * Zero makes the first pass load a scan advert at once.
	 */
	private static long nextScanAdvertLoadTime = 0;
	/**
	 * Starts at zero, but start() runs interact(), which pushes it ahead before the thread begins.
	 */
	private static long nextFullscreenAdvertLoadTime;
	/**
	 * Passed to getAdvert so the query can choose the advert that follows the one last shown.
	 */
	private static int lastScanAdvertId = 0;
	private static int lastFullscreenAdvertId = 0;
	private static AdvertData scanAdvertData;
	private static AdvertData fullscreenAdvertData;
	private static Bitmap currentFullscreenAdvert;

	/**
	 * The scan advert this instance last handed to its activity; compared with the shared copy so
	 * a new instance re-sends the current advert without advancing the rotation.
	 */
	private AdvertData myScanAdvertData;

	private final IBaseActivity activity;

	public AdvertsViewer(final IBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * The old thread is only flagged to stop, and interact() defers the fullscreen advert so it
	 * does not appear as soon as the viewer starts.
	 */
	public synchronized void start() {
		stop();
		interact();
		thread = new AdThread();
		thread.start();
	}

	/**
	 * Only sets a flag; the thread leaves its loop after the current sleep and closes the database
	 * itself.
	 */
	public synchronized void stop() {
		if (thread != null) {
			thread.stopMe();
		}
	}

	private void showScanAdverts() {
		// Before the deadline this only makes sure this instance's activity shows the current
		// shared scan advert.
		if (System.currentTimeMillis() > nextScanAdvertLoadTime) {
			changeScanAdvert();
		} else {
			showScanAdvert();
		}
	}

	private void showScanAdvert() {
		// A reference comparison, true when another instance changed the shared advert or this
		// instance has not yet shown it.
		if (myScanAdvertData != scanAdvertData) {
			if (adapter == null) {
				adapter = new DbAdapter((Context) activity);
			}
			if (db == null) {
				db = adapter.getWritableDatabase();
			}
			myScanAdvertData = scanAdvertData;
			if (myScanAdvertData != null) {
				byte[] img = adapter.getImage(db, scanAdvertData.getMedia().getUrl());
				activity.setAdvert(AdType.SCAN_VERT, BitmapFactory.decodeByteArray(img, 0, img.length));
			} else {
				activity.setAdvert(AdType.SCAN_VERT, null);
			}
		}
	}

	private void changeScanAdvert() {

		if (adapter == null) {
			adapter = new DbAdapter((Context) activity);
		}
		if (db == null) {
			db = adapter.getWritableDatabase();
		}
		// Sets both the instance and shared copies, so other viewers pick the new advert up in
		// showScanAdvert.
		myScanAdvertData = scanAdvertData = adapter.getAdvert(
				db,
				State.getInstance().getMyUsername(),
				AdType.SCAN_VERT,
				lastScanAdvertId);
		if (scanAdvertData != null) {
			lastScanAdvertId = scanAdvertData.getId();
			byte[] img = adapter.getImage(db, scanAdvertData.getMedia().getUrl());
			// If the image is missing, the load time stays in the past and the next pass tries
			// again after the advanced lastScanAdvertId.
			if (img != null) {
				activity.setAdvert(AdType.SCAN_VERT,  BitmapFactory.decodeByteArray(img, 0, img.length));
				// For example, a delay of 15 seconds schedules the next switch 15000 ms from now.
				nextScanAdvertLoadTime = System.currentTimeMillis() + scanAdvertData.getDelayInSecs() * 1000L;
				// Stores one fewer remaining view, e.g. maxViews 3 becomes 2.
				adapter.setAdvertViews(db, scanAdvertData.getId(), scanAdvertData.getMaxViews() - 1);
			}
		} else {
			activity.setAdvert(AdType.SCAN_VERT, null);
			// With no scan advert available, the next try is 600000 ms (ten minutes) later.
			nextScanAdvertLoadTime = System.currentTimeMillis() + 600000;
		}
	}

	private void showFullscreenAdverts() {
		if (System.currentTimeMillis() > nextFullscreenAdvertLoadTime) {

			if (adapter == null) {
				adapter = new DbAdapter((Context) activity);
			}
			if (db == null) {
				db = adapter.getWritableDatabase();
			}

			if (State.getInstance().isLoggedIn()) {
				fullscreenAdvertData = adapter.getAdvert(
						db,
						State.getInstance().getMyUsername(),
						AdType.FULLSCR,
						lastFullscreenAdvertId
						);
			} else {
				// When logged out the query passes an empty username in place of the user's.
				fullscreenAdvertData = adapter.getAdvert(
						db,
						"",
						AdType.FULLSCR,
						lastFullscreenAdvertId
						);
			}
			if (fullscreenAdvertData != null) {
				byte[] img = adapter.getImage(db, fullscreenAdvertData.getMedia().getUrl());
				if (img != null) {
					activity.setAdvert(
							AdType.FULLSCR,
							currentFullscreenAdvert = BitmapFactory.decodeByteArray(img, 0, img.length));
					adapter.setAdvertViews(db, fullscreenAdvertData.getId(), fullscreenAdvertData.getMaxViews() - 1);
					nextFullscreenAdvertLoadTime = System.currentTimeMillis() + fullscreenAdvertData.getDelayInSecs() * 1000L;
					lastFullscreenAdvertId = fullscreenAdvertData.getId();
				} else {
					// Without an image the next try is 300000 ms (five minutes) later, and the
					// null bitmap makes AdvertActivity finish.
					nextFullscreenAdvertLoadTime = System.currentTimeMillis() + 300000;
					currentFullscreenAdvert = null;
					activity.setAdvert(AdType.FULLSCR, null);
				}
			} else {
				// Same five-minute retry and null advert when no fullscreen advert is found.
				nextFullscreenAdvertLoadTime = System.currentTimeMillis() + 300000;
				currentFullscreenAdvert = null;
				activity.setAdvert(AdType.FULLSCR, null);
			}
		}
	}

	public synchronized void interact() {
		// Only ever moves the deadline later: if an advert delay already put it 60 s ahead and the
		// configured value is 30 s, it stays at 60 s.
		final long newNextTime = System.currentTimeMillis() + Config.SHOW_FULLSCREEN_AD_AFTER_MILLIS;
		if (newNextTime > nextFullscreenAdvertLoadTime) {
			nextFullscreenAdvertLoadTime = newNextTime;
		}
	}

	/**
	 * Runs on AdThread and is synchronized with start, stop, interact and restart, so timing
	 * fields are not changed mid-pass.
	 */
	private synchronized void execute() {
		// Once the activity is finishing the thread is told to stop, which then closes the
		// database.
		if (activity.isFinishing()) {
			stop();
		} else {

			if (activity.isShowingScanAdverts()) {
				showScanAdverts();
			}

			showFullscreenAdverts();
		}
	}

	/**
	 * Clearing the static state restarts both rotations from the first advert; start() then defers
	 * the fullscreen one by the configured delay, while the scan advert loads on the first pass.
	 */
	public synchronized void restart() {
		stop();

		nextScanAdvertLoadTime = 0;
		lastScanAdvertId = 0;
		nextFullscreenAdvertLoadTime = 0;
		lastFullscreenAdvertId = 0;

		start();
	}

	public static Bitmap getCurrentFullscreenAdvert() {
		return currentFullscreenAdvert;
	}

	private class AdThread extends Thread {
		private boolean stopped = false;
		public AdThread() {
			super("MPAdsViewer");
		}

		@Override
		public void run() {
			while (!stopped) {
				execute();
				Utils.sleep(500);
			}
			// Takes the viewer's lock so dropping the adapter and closing the database do not
			// interleave with a synchronized method.
			synchronized (AdvertsViewer.this) {
				adapter = null;
				if (db != null) {
					db.close();
					db = null;
				}
			}
		}

		public void stopMe() {
			stopped = true;
		}
	}
}
