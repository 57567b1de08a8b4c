/*
 * Robolectric tests of the app start without a logged-in user. The first test launches the splash
 * screen, sleeps 3300 ms of real time so its timer fires, and then checks that the offers screen
 * opened and where its menu entries lead: news and photocode directly, and every entry that needs
 * an account to the login screen. The second test leaves the splash screen early and checks that
 * nothing is started once the time has passed. assertStarts clicks one menu entry and compares the
 * class of the next started activity.
 */
package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.valnonia.aide.ui.LoginActivity;
import com.valnonia.aide.ui.NewsActivity;
import com.valnonia.aide.ui.OffersActivity;
import com.valnonia.aide.ui.PhotocodeActivity;
import com.valnonia.aide.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	@Test
	public void firstStartShowsOffersWithTheVisitorsMenu() throws Exception {
		AppHarness.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Thread.sleep(3300);
		final Activity offers = AppHarness.follow().get();
		assertEquals(OffersActivity.class, offers.getClass());
		// The offers load asynchronously, so the test waits up to 5 s for at least one row.
		AppHarness.waitUntil(5000, () -> ((ListView) offers.findViewById(R.id.newsListView)).getCount() > 0);

		assertStarts(offers, R.id.menuNewsTextView, NewsActivity.class);
		assertStarts(offers, R.id.menuPhotocodeTextView, PhotocodeActivity.class);
		// These six entries need a logged-in user, so each one opens LoginActivity instead of its
		// own screen.
		for (int id : new int[] { R.id.menuSettingsTextView, R.id.menuScanWifiTextView, R.id.menuCalendarTextView,
				R.id.menuHistoryTextView, R.id.menuGeoscanTextView, R.id.menuLogoutTextView }) {
			assertStarts(offers, id, LoginActivity.class);
		}
		// The menu shows the login entry instead of a user's entries.
		assertTrue(AppHarness.visibleTexts(offers).contains(offers.getString(R.string.login)));
	}

	@Test
	public void splashLeftBeforeItsTimeOpensNothing() throws Exception {
		ActivityController<SplashActivity> splash = AppHarness.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// Waits longer than the splash time even though the screen is gone, then runs posted work,
		// so a late timer would have started an activity.
		Thread.sleep(3300);
		AppHarness.idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void assertStarts(Activity activity, int menuId, Class<?> screen) {
		activity.findViewById(menuId).performClick();
		// getNextStartedActivity consumes the intent, so each call sees only the screen started by
		// its own click.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}
}
