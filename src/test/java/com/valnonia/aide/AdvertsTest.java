package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.valnonia.aide.ui.AdvertActivity;
import com.valnonia.aide.ui.ScanInvisibleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	/**
	 * AdvertsViewer measures time with System.currentTimeMillis, which robolectric.properties
	 * instruments: the test moves Robolectric's clock on instead of waiting 25 real seconds.
	 */
	@Test
	public void scanAdvertThenFullScreenAdvertAfter25SecondsWithoutATouch() throws Exception {
		// The screen that login opens: it downloads and stores the adverts and shows the scan advert.
		Activity scan = AppHarness.logIn("anna@example.com", "anna123").get();
		assertEquals(ScanInvisibleActivity.class, scan.getClass());
		ImageView scanAdvert = (ImageView) scan.findViewById(R.id.scanAdvertImageView);
		AppHarness.waitUntil(8000, () -> showsBitmap(scanAdvert));

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		scan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		Thread.sleep(1200);
		AppHarness.idle();
		assertNull("a touch puts the full-screen advert 25 s away", app.peekNextStartedActivity());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
		AppHarness.waitUntil(3000, () -> app.peekNextStartedActivity() != null);
		Activity full = AppHarness.follow().get();
		assertEquals(AdvertActivity.class, full.getClass());
		assertTrue(showsBitmap((ImageView) full.findViewById(R.id.advertImageView)));
		full.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(full.isFinishing());
	}

	private static boolean showsBitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}
}
