/*
 * Robolectric tests of the screens a visitor can reach without logging in: the offers list and an
 * offer's details, the news list and a news item with a cued video, and the photocode scanner's
 * routing of a scan result. setUp resets the harness, then installs a licence with the barcode,
 * hot-news and offers services and the Polish language, so each test starts from the same state.
 * Each test launches a screen, polls until the asynchronously loaded list has its expected size,
 * clicks a row and takes the newly started activity with AppHarness.follow. The scan helper runs a
 * preset result through the capture screen and back into the photocode screen, and titles reads
 * list rows through their toString.
 */
package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.zxing.client.android.CaptureActivity;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.ServiceType;
import com.valnonia.aide.ui.NewsActivity;
import com.valnonia.aide.ui.NewsDetailsActivity;
import com.valnonia.aide.ui.OfferDetailsActivity;
import com.valnonia.aide.ui.OffersActivity;
import com.valnonia.aide.ui.PhotocodeActivity;
import com.valnonia.aide.ui.PhotocodeOfferActivity;
import com.valnonia.aide.ui.PhotocodeOfferDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsOffersTest {

	@Before
	public void setUp() throws Exception {
		// The harness is reset before State is filled, so the licence and language below are the
		// only setup each test starts from.
		AppHarness.reset();
		// A visitor, as SplashActivity leaves the state without a remembered user.
		LicenseData licence = new LicenseData();
		// Only these three services are activated, which are the ones the offers, news and
		// photocode screens exercise.
		licence.getActiveServices().addAll(Arrays.asList(ServiceType.BARCODE, ServiceType.HOTNEWS, ServiceType.OFFERS));
		State.getInstance().setLicenseData(licence);
		// The language is stored as the localized display string from R.string.polish, not as a
		// locale code.
		State.getInstance().setLanguage(RuntimeEnvironment.getApplication().getString(R.string.polish));
	}

	@Test
	public void offersListInReverseOrderOpensDetails() throws Exception {
		Activity offers = AppHarness.launch(OffersActivity.class, new Intent()).get();
		ListView list = (ListView) offers.findViewById(R.id.newsListView);
		// The list is filled asynchronously, so the test polls for up to 5000 ms until it holds
		// exactly four rows before reading the titles.
		AppHarness.waitUntil(5000, () -> list.getCount() == 4);
		assertEquals(Arrays.asList("Online bookshop", "Pizza for two", "Cinema ticket", "Coffee -20%"), titles(list));

		// Clicks position 3 with id 3 and no view, which is the fourth row, the coffee offer
		// listed last above.
		list.performItemClick(null, 3, 3);
		final Activity details = AppHarness.follow().get();
		assertEquals(OfferDetailsActivity.class, details.getClass());
		List<String> texts = AppHarness.visibleTexts(details);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Coffee -20%", "Any coffee 20% off at Cafe Nowa.")));
		// The terms are the visible text right after the description, three newline-separated
		// lines: the code, the price before and after, and the formatted discount, for example
		// 10.00 → 8.00 and 20 percent; String.format uses the default locale, so the decimal
		// separator matches the screen's.
		String terms = texts.get(texts.indexOf("Any coffee 20% off at Cafe Nowa.") + 1);
		assertEquals(Arrays.asList("COFFEE20", String.format("%.2f \u2192 %.2f", 10.0, 8.0),
				details.getString(R.string.discount_formatted, 20.0)), Arrays.asList(terms.split("\n")));
		// The offer image loads asynchronously, so the test waits up to 5 s for the ImageView to
		// get a drawable.
		AppHarness.waitUntil(5000, () -> ((ImageView) details.findViewById(R.id.imageView)).getDrawable() != null);
	}

	@Test
	public void newsListOpensDetailsWithVideo() throws Exception {
		Activity news = AppHarness.launch(NewsActivity.class, new Intent()).get();
		ListView list = (ListView) news.findViewById(R.id.newsListView);
		AppHarness.waitUntil(5000, () -> list.getCount() == 3);
		assertEquals(Arrays.asList("Grand opening", "Summer concert", "New members"), titles(list));
		assertTrue(AppHarness.visibleTexts(news).contains(news.getString(R.string.find_news_gps)));

		// Position 1 is the second title above, the summer concert, which has a video.
		list.performItemClick(null, 1, 1);
		Activity details = AppHarness.follow().get();
		assertEquals(NewsDetailsActivity.class, details.getClass());
		assertTrue(AppHarness.visibleTexts(details).containsAll(
				Arrays.asList("Summer concert", "Watch the trailer of the summer concert.")));
		YouTubePlayerView player = (YouTubePlayerView) details.findViewById(R.id.youtubePlayer);
		assertTrue(player.isShown());
		// The player must be shown and have this id cued, not merely present in the layout.
		assertEquals("aide0video1", player.getCuedVideoId());
	}

	@Test
	public void photocodeRoutesByTheNumberOfOffers() throws Exception {
		Activity photocode = AppHarness.launch(PhotocodeActivity.class, new Intent()).get();

		// A link with a single offer opens that offer's details directly, not a list.
		scan(photocode, "http://promo.example/qr/coffee");
		Activity details = AppHarness.follow().get();
		assertEquals(PhotocodeOfferDetailsActivity.class, details.getClass());
		assertTrue(AppHarness.visibleTexts(details).contains("Coffee -20%"));
		// It closes itself after the offer's displayTime, 10 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(details.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(details.isFinishing());

		// A link with two offers opens the list screen with both titles, and a row click opens the
		// details screen.
		scan(photocode, "http://promo.example/qr/weekend");
		Activity list = AppHarness.follow().get();
		assertEquals(PhotocodeOfferActivity.class, list.getClass());
		ListView listView = (ListView) list.findViewById(R.id.newsListView);
		assertEquals(Arrays.asList("Pizza for two", "Cinema ticket"), titles(listView));
		listView.performItemClick(null, 0, 0);
		assertEquals(PhotocodeOfferDetailsActivity.class, AppHarness.follow().get().getClass());

		scan(photocode, "http://promo.example/qr/unknown");
		// A link that matches no offer is handed to the system as an ACTION_VIEW intent carrying
		// the scanned URL.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://promo.example/qr/unknown", browser.getDataString());

		scan(photocode, "no link");
		// Text that is not a link leaves the user on the same screen with a wrong-photocode toast.
		assertEquals(photocode.getString(R.string.wrong_photocode), ShadowToast.getTextOfLatestToast());
	}

	/** Scans the text with the CaptureActivity stand-in, then waits for the screen to act on the reply. */
	private static void scan(Activity photocode, String text) throws Exception {
		CaptureActivity.setNextResult(text);
		photocode.findViewById(R.id.startScanButton).performClick();
		// The request is peeked, not consumed, so its intent can be matched when the result is
		// delivered; follow then consumes it and starts the capture screen.
		Intent request = shadowOf(photocode).peekNextStartedActivityForResult().intent;
		Activity capture = AppHarness.follow().get();
		// Toasts are cleared before the result arrives, so the wait below counts only a toast
		// caused by this scan.
		ShadowToast.reset();
		// Delivers the capture screen's result code and data to the photocode screen as its
		// activity result.
		shadowOf(photocode).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Waits for either outcome a scan can have: a newly started activity or a toast.
		AppHarness.waitUntil(5000, () -> app.peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(list.getItemAtPosition(i).toString());
		}
		return titles;
	}
}
