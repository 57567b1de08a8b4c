package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.net.types.DeviceData;
import com.valnonia.aide.net.types.LoginData;
import com.valnonia.aide.net.types.LoginResponseData;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.ui.AdvertActivity;
import com.valnonia.aide.ui.ScanActivity;
import com.valnonia.aide.ui.ScanInvisibleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	/**
	 * AdvertsViewer measures time with System.currentTimeMillis: instrumenting it makes that
	 * Robolectric's clock, which the test moves on instead of waiting 25 real seconds.
	 */
	@Test
	@Config(instrumentedPackages = "com.valnonia.aide.ui.AdvertsViewer")
	public void scanAdvertThenFullScreenAdvertAfter25SecondsWithoutATouch() throws Exception {
		logIn("anna@example.com", "anna123");
		// The screen that login opens: it downloads and stores the adverts and shows the scan advert.
		Activity scan = AppHarness.launch(ScanInvisibleActivity.class,
				new Intent().putExtra(ScanActivity.KEY_BLUETOOTH, true)).get();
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

	/** Logs in with the server's answer and sets the state as LoginActivity does on success. */
	private static void logIn(String login, String password) throws Exception {
		final AuthorizationData auth = new AuthorizationData(new LoginData(login, Utils.getMD5(password)),
				new DeviceData(Build.MODEL, 480, 800, "Android", Utils.getMAC(RuntimeEnvironment.getApplication())));
		final ServerResponseData[] answer = new ServerResponseData[1];
		Sender.login(auth, response -> answer[0] = response);
		AppHarness.waitUntil(5000, () -> answer[0] != null);
		LicenseData licence = ((LoginResponseData) answer[0].getParam()).getLicenseData();
		auth.getLoginData().setUserId(licence.getUserCard().getId());
		auth.getDeviceData().setDeviceId(licence.getDeviceId());
		State state = State.getInstance();
		state.setLicenseData(licence);
		state.setAuthorizationData(auth);
		state.setLoggedIn(true);
		state.setLanguage(RuntimeEnvironment.getApplication().getString(R.string.english));
		state.setAdsValidDate(new Date(0));
	}
}
