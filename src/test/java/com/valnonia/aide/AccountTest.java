/*
 * Drives the account screens as a user would. Each test starts from AppHarness.reset, types into
 * views, clicks, and launches each activity the app starts through the helpers type, toast, open,
 * start and choose. The first test registers, logs in with a wrong and then the right password,
 * checks what was stored, starts the app again and logs out. The second walks the registration
 * refusals in order. The third seeds a remembered session whose password the server rejects and
 * expects the login screen.
 */
package com.valnonia.aide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.net.types.DeviceData;
import com.valnonia.aide.net.types.LoginData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.Sex;
import com.valnonia.aide.types.questionnaire.CompletedQuestionnaireData;
import com.valnonia.aide.ui.FillInterestsActivity;
import com.valnonia.aide.ui.FillProfileActivity;
import com.valnonia.aide.ui.LoginActivity;
import com.valnonia.aide.ui.OffersActivity;
import com.valnonia.aide.ui.RegisterActivity;
import com.valnonia.aide.ui.RegisterSuccessActivity;
import com.valnonia.aide.ui.ScanInvisibleActivity;
import com.valnonia.aide.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/** Register, log in, remember me, log out and session expiry against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The shadow of the application records the activities the app starts; the helpers peek at,
	 * consume and clear that queue.
	 */
	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	@Before
	public void setUp() throws Exception {
		// Clears the statics, the services and the server before each test, so no session or
		// started intent leaks between tests.
		AppHarness.reset();
	}

	@Test
	public void registerLogInRememberedAndLogOut() throws Exception {
		Activity login = AppHarness.launch(LoginActivity.class, new Intent()).get();
		Activity register = open(login, R.id.createAccountTextView, RegisterActivity.class);
		type(register, R.id.emailEditText, "dora@example.com");
		type(register, R.id.passwordEditText, "dora123");
		type(register, R.id.repeatPasswordEditText, "dora123");
		Activity profile = open(register, R.id.nextButton, FillProfileActivity.class);
		type(profile, R.id.nickEditText, "dora");
		((Spinner) profile.findViewById(R.id.myAgeSpinner)).setSelection(1); // 25-30
		((Spinner) profile.findViewById(R.id.mySex)).setSelection(1); // Female
		// Ticks rows 1 and 2 of the age dialog, after which the button shows both labels joined by
		// a comma; the sex dialog gets row 0 only.
		choose(profile, R.id.chooseLookingForAgeButton, 1, 2);
		choose(profile, R.id.lookingForSexButton, 0);
		assertEquals("25-30,31-40", ((Button) profile.findViewById(R.id.chooseLookingForAgeButton)).getText());
		Activity interests = open(profile, R.id.nextButton, FillInterestsActivity.class);
		((Spinner) interests.findViewById(R.id.countrySpinner)).setSelection(2); // Poland
		// Interests are found by view tag; tags 1 and 3 come back below as the answer set of
		// question 27.
		interests.findViewById(R.id.interestsLinearLayout).findViewWithTag(1).performClick();
		interests.findViewById(R.id.interestsLinearLayout).findViewWithTag(3).performClick();
		Activity success = open(interests, R.id.acceptButton, RegisterSuccessActivity.class);
		assertTrue(AppHarness.visibleTexts(success).contains(success.getString(R.string.register_success_msg)));
		success.findViewById(R.id.okButton).performClick();
		// Consuming the intent here also lets it be reused: it relaunches the login screen just
		// below.
		Intent back = app().getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(success.isFinishing());

		login = AppHarness.launch(LoginActivity.class, back).get();
		type(login, R.id.loginEditText, "dora@example.com");
		type(login, R.id.passwordEditText, "dora124");
		// A wrong password must only toast; toast also asserts that no screen was started.
		toast(login, R.id.loginButton, R.string.wrong_login_password);
		type(login, R.id.passwordEditText, "dora123");
		((CheckBox) login.findViewById(R.id.rememberMeCheckBox)).setChecked(true);
		// Remember me is ticked before this login, which is why the next cold start skips the
		// login screen.
		Activity scan = open(login, R.id.loginButton, ScanInvisibleActivity.class);
		assertTrue(scan.getIntent().getBooleanExtra("bluetooth", false));
		// the login is kept for the form, the password is not
		assertEquals("dora@example.com", new Preferences(login).getLogin());
		// Checks every stored preference value, so the plain password must not appear under any
		// key.
		assertFalse(login.getSharedPreferences(Config.PREFERENCES_FILE_NAME, 0).getAll().containsValue("dora123"));
		// the licence the server gave for this account is stored, with the answers registered
		DbAdapter db = new DbAdapter(login);
		SQLiteDatabase database = db.getReadableDatabase();
		// The licence is stored in the database under the login and parsed back from its JSON
		// form.
		LicenseData licence = LicenseData.createFromJSON(db.readLicenseData("dora@example.com", database));
		database.close();
		assertEquals("dora", licence.getUserCard().getUserName());
		assertEquals(Sex.F, licence.getUserCard().getSex());
		CompletedQuestionnaireData answers = licence.getCompletedQuestionnaire();
		// The age spinner's position 1 shows up as answer 2 of question 14. The preference lists
		// hold two entries for age (rows 1 and 2 ticked) and one for sex (row 0).
		assertEquals(new HashSet<Integer>(Arrays.asList(9)), answers.getAnswers(0));
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), answers.getAnswers(27));
		assertEquals(new HashSet<Integer>(Arrays.asList(2)), answers.getAnswers(14));
		assertEquals(2, answers.getPreferences().get(14).size());
		assertEquals(1, answers.getPreferences().get(11).size());

		// the next start logs in from the database, without the login screen
		scan = start(ScanInvisibleActivity.class);
		assertEquals("dora", State.getInstance().getMyUsername());
		scan.findViewById(R.id.menuLogoutTextView).performClick();
		assertEquals(LoginActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
		assertEquals(scan.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
		// After logout, no remembered login may be left in the preferences.
		assertNull(new Preferences(scan).getLoggedIn());
		// A later cold start must therefore not be logged in, even when it lands on an app screen.
		start(OffersActivity.class);
		assertFalse(State.getInstance().isLoggedIn());
	}

	@Test
	public void registrationRefusals() throws Exception {
		Activity register = AppHarness.launch(RegisterActivity.class, new Intent()).get();
		// Each step changes one field, so each toast belongs to exactly one check. The empty form
		// comes first, then the address format, the password mismatch and finally the address the
		// server already holds.
		toast(register, R.id.nextButton, R.string.fillAllFields);
		type(register, R.id.emailEditText, "erik@example");
		type(register, R.id.passwordEditText, "erik123");
		toast(register, R.id.nextButton, R.string.invalid_email);
		type(register, R.id.emailEditText, "anna@example.com");
		type(register, R.id.repeatPasswordEditText, "erik124");
		toast(register, R.id.nextButton, R.string.passwordsNotMatch);
		type(register, R.id.repeatPasswordEditText, "erik123");
		toast(register, R.id.nextButton, R.string.email_occupied_error);
		type(register, R.id.emailEditText, "erik@example.com");
		Activity profile = open(register, R.id.nextButton, FillProfileActivity.class);
		// A nick of only spaces counts as empty.
		type(profile, R.id.nickEditText, "  ");
		toast(profile, R.id.nextButton, R.string.enter_nick_please);
		type(profile, R.id.nickEditText, "Anna");
		Activity interests = open(profile, R.id.nextButton, FillInterestsActivity.class);
		// With the server unreachable, accepting gives the communication error. Once it is
		// reachable again, the server rejects this nick as taken.
		AppHarness.SERVER.setReachable(false);
		toast(interests, R.id.acceptButton, R.string.communication_error);
		AppHarness.SERVER.setReachable(true);
		toast(interests, R.id.acceptButton, R.string.nick_not_available);
	}

	@Test
	public void refusedCredentialsEndTheSession() throws Exception {
		// a remembered login whose password the server no longer accepts
		Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
		// Builds by hand the state a remembered start leaves. The hash is of a password other than
		// the one the server holds, so the first request is refused.
		preferences.setLoggedIn("anna@example.com");
		State state = State.getInstance();
		state.setLanguage(preferences.getLanguage());
		state.setLicenseData(new LicenseData());
		// The advert validity is set a minute ahead.
		state.setAdsValidDate(new Date(System.currentTimeMillis() + 60000));
		state.setAuthorizationData(new AuthorizationData(new LoginData("anna@example.com", Utils.getMD5("anna000")),
				new DeviceData("Phone", 480, 800, "Android 15", null)));
		state.setLoggedIn(true);
		final Activity offers = AppHarness.launch(OffersActivity.class, new Intent()).get();
		// Waits up to 5 s for any started activity, which must then be the login screen.
		AppHarness.waitUntil(5000, () -> app().peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
		// The expiry toast may come after the intent, so it gets a separate wait.
		AppHarness.waitUntil(2000, () -> offers.getString(R.string.session_expired).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(offers.isFinishing());
		assertFalse(state.isLoggedIn());
		assertNull(preferences.getLoggedIn());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view and waits for the toast with this text; no screen opens. */
	private static void toast(final Activity activity, int id, int text) throws Exception {
		// Counting shown toasts before the click lets the wait notice a new toast even when its
		// text equals the last one.
		final int shown = ShadowToast.shownToastCount();
		final String expected = activity.getString(text);
		activity.findViewById(id).performClick();
		AppHarness.waitUntil(5000, () -> ShadowToast.shownToastCount() > shown);
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
		// A peek does not consume the queue, so this fails if the click opened a screen as well.
		assertNull(app().peekNextStartedActivity());
	}

	/** Clicks the view (null: none) and launches the screen that opens, which must be of this type. */
	private static Activity open(Activity activity, int id, Class<? extends Activity> type) throws Exception {
		// Emptying the queue first ensures that the intent seen is the one this click caused.
		app().clearNextStartedActivities();
		if (activity != null) {
			activity.findViewById(id).performClick();
		}
		// Waits up to 6 s for the start; the class is checked before follow consumes and launches
		// it.
		AppHarness.waitUntil(6000, () -> app().peekNextStartedActivity() != null);
		assertEquals(type.getName(), app().peekNextStartedActivity().getComponent().getClassName());
		Activity next = AppHarness.follow().get();
		// Cleared again so intents started while the new screen sets up don't reach the next open
		// or toast.
		app().clearNextStartedActivities();
		return next;
	}

	/** Starts the app afresh at its launcher and returns the screen the splash opens. */
	private static Activity start(Class<? extends Activity> type) throws Exception {
		AppHarness.restartApp();
		// With a null activity, open skips the click and only waits for the screen the splash
		// starts.
		AppHarness.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		return open(null, 0, type);
	}

	/** Ticks these rows of the multi-choice dialog that the button opens and confirms it. */
	private static void choose(Activity activity, int button, int... rows) {
		activity.findViewById(button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's list view. performItemClick with the row as both position and id toggles
		// that row as a tap would.
		ListView list = (ListView) shadowOf(dialog).getView();
		for (int row : rows) {
			list.performItemClick(null, row, row);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the confirmation has updated the button text before it is read.
		AppHarness.idle();
	}
}
