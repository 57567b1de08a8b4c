/*
 * Checks the advert screens against the clock and the server. The first test logs in, waits for
 * the scan advert, then moves Robolectric's clock to show that a touch restarts a 25 s countdown,
 * after which AdvertActivity opens and a touch closes it. The second lets the advert request fail
 * on one screen and expects the next screen to send it again.
 */
package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.ServiceType;
import com.valnonia.aide.ui.AdvertActivity;
import com.valnonia.aide.ui.NewsActivity;
import com.valnonia.aide.ui.OffersActivity;
import com.valnonia.aide.ui.ScanInvisibleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {

	@Before
	public void setUp() throws Exception {
		// Resets the harness before each test, so no screen, service or advert rotation is left
		// from an earlier test.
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
		// 20 s pass, then a touch, then 10 more: 10 s since the touch is under 25, so no advert
		// may open yet.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		scan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		// Gives work running off the main thread real time to see the moved clock before the
		// looper runs.
		Thread.sleep(1200);
		AppHarness.idle();
		assertNull("a touch puts the full-screen advert 25 s away", app.peekNextStartedActivity());

		// 16 more seconds make 26 s since the touch, past the 25 s limit, so the full-screen
		// advert must start.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
		AppHarness.waitUntil(3000, () -> app.peekNextStartedActivity() != null);
		Activity full = AppHarness.follow().get();
		assertEquals(AdvertActivity.class, full.getClass());
		assertTrue(showsBitmap((ImageView) full.findViewById(R.id.advertImageView)));
		full.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(full.isFinishing());
	}

	@Test
	public void aFailedAdvertRequestIsSentAgainByTheNextScreen() throws Exception {
		// a visitor, as SplashActivity leaves the state without a remembered user
		LicenseData licence = new LicenseData();
		// A licence with offers active, and no user stored.
		licence.getActiveServices().add(ServiceType.OFFERS);
		State.getInstance().setLicenseData(licence);
		State.getInstance().setLanguage(RuntimeEnvironment.getApplication().getString(R.string.polish));
		AppHarness.SERVER.setReachable(false);
		AppHarness.launch(OffersActivity.class, new Intent());
		// the adverts request goes first, so it has failed once the offers request has
		AppHarness.waitUntil(5000, () -> ShadowToast.shownToastCount() > 0);
		AppHarness.SERVER.setReachable(true);
		AppHarness.launch(NewsActivity.class, new Intent());
		// 86400000 ms is one day. A validity date later than a day from now can only come from an
		// adverts answer after the server became reachable.
		Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
		AppHarness.waitUntil(5000, () -> State.getInstance().getAdsValidDate().after(tomorrow));
	}

	private static boolean showsBitmap(ImageView view) {
		// True once the view holds a bitmap drawable that has a bitmap.
		return ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}
}
