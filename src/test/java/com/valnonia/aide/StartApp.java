package com.valnonia.aide;

import android.app.Activity;
import android.content.Intent;

import com.valnonia.aide.ui.SplashActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not part of the test run: Robolectric launches SplashActivity, the manifest's
 * launcher, against the replacement server, lets the splash timer pass, and prints the screen
 * reached and its visible texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHarness.reset();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		AppHarness.launch(SplashActivity.class, launcher);
		// The splash stays for 3 s of real time before it opens the next screen.
		Thread.sleep(3500);
		Activity screen = AppHarness.follow().get();
		// The screen's first server requests answer while the texts still change; they settle
		// once nothing has changed for a second (at most ten seconds).
		List<String> texts = AppHarness.visibleTexts(screen);
		for (int quiet = 0, waited = 0; quiet < 10 && waited < 100; waited++) {
			Thread.sleep(100);
			AppHarness.idle();
			List<String> now = AppHarness.visibleTexts(screen);
			quiet = now.equals(texts) ? quiet + 1 : 0;
			texts = now;
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : texts) {
			System.out.println("  " + text);
		}
	}
}
