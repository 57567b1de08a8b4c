package com.valnonia.aide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.services.wifi.WifiHelper;
import com.valnonia.aide.stubs.JsonServer;
import com.valnonia.aide.ui.AdvertsViewer;
import com.valnonia.aide.ui.BaseActivity;
import com.valnonia.aide.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app the way its host does: the replacement server, activities built by Robolectric,
 * the started activity followed, and the main looper run while background work answers.
 */
public final class AppHarness {

	public static final JsonServer SERVER = JsonServer.start();

	/** Running services, by class (see runServices). */
	private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES =
			new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	private static int startId;

	/** The screens launched since the last reset. */
	private static final List<Activity> ACTIVITIES = new ArrayList<Activity>();

	static {
		// this phone's Wi-Fi sockets stay on loopback (the other phone is 127.0.0.2)
		System.setProperty(WifiHelper.LOCAL_ADDRESS_PROPERTY, "127.0.0.1");
	}

	private AppHarness() {
	}

	/**
	 * Ends the services runServices left running (a geo communicator would go on polling the
	 * server into the next test, a scan service's timer would stop a later one), seeds the server
	 * again and starts the app afresh.
	 */
	public static void reset() throws Exception {
		setStatic(BaseActivity.class, "currentActivity", null);
		for (ServiceController<? extends Service> service : SERVICES.values()) {
			if (service.get() instanceof CommunicationService) {
				// stopped as the app stops it, which also cancels its timers
				service.withIntent(new Intent(CommunicationService.ACTION_STOP_SCAN)).startCommand(0, ++startId);
				waitUntil(3000, () -> shadowOf(service.get()).isStoppedBySelf());
			}
			service.destroy();
		}
		SERVICES.clear();
		SERVER.reset();
		restartApp();
	}

	/**
	 * A new start of the app: the screens left open finish (their advert threads would go on
	 * taking the adverts), the threads finish what they were doing, and the singletons start
	 * afresh; the server keeps its state.
	 */
	public static void restartApp() throws Exception {
		for (Activity activity : ACTIVITIES) {
			activity.finish();
		}
		ACTIVITIES.clear();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ServiceStartArguments") || thread.getName().equals("MPAdsViewer")) {
				thread.join(5000);
			}
		}
		Constructor<State> constructor = State.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		setStatic(State.class, "state", constructor.newInstance());
		setStatic(BaseActivity.class, "currentActivity", null);
		setStatic(BaseActivity.class, "activitiesCounter", 0);
		setStatic(CommunicationService.class, "connectedUser", null);
		Field users = CommunicationService.class.getDeclaredField("comparedProfileUsers");
		users.setAccessible(true);
		((Map<?, ?>) users.get(null)).clear();
		// the advert rotation of the last start (its adverts are in another test's database)
		for (Field field : AdvertsViewer.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, field.getType().isPrimitive() ? (Object) 0 : null);
			}
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		ACTIVITIES.add(controller.get());
		idle();
		return controller;
	}

	/** Launches the activity that the app started last, or fails when it started none. */
	public static ActivityController<? extends Activity> follow() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			fail("no activity was started");
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return launch(type, next);
	}

	/** Logs in on LoginActivity as the user does and launches the screen the app opens next. */
	public static ActivityController<? extends Activity> logIn(String login, String password) throws Exception {
		Activity activity = launch(LoginActivity.class, new Intent()).get();
		((EditText) activity.findViewById(R.id.loginEditText)).setText(login);
		((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
		activity.findViewById(R.id.loginButton).performClick();
		waitUntil(5000, () -> State.getInstance().isLoggedIn());
		return follow();
	}

	/**
	 * Hands the intents the app started to services of the given classes (to every service when
	 * none is given), as the system does: a service is created on its first intent and destroyed
	 * once it has stopped itself. Intents for other services are dropped. Returns whether one of
	 * the given services is running.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static boolean runServices(Class<?>... types) throws Exception {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = application.getNextStartedService()) != null;) {
			Class type = Class.forName(intent.getComponent().getClassName());
			if (types.length == 0 || Arrays.asList(types).contains(type)) {
				if (!SERVICES.containsKey(type)) {
					SERVICES.put(type, Robolectric.buildService(type, intent).create());
				}
				SERVICES.get(type).withIntent(intent).startCommand(0, ++startId);
			}
		}
		for (Iterator<ServiceController<? extends Service>> i = SERVICES.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> service = i.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				i.remove();
			}
		}
		for (Class<?> type : types) {
			if (SERVICES.containsKey(type)) {
				return true;
			}
		}
		return false;
	}

	/** The running service of that class (see runServices), or null. */
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = SERVICES.get(type);
		return controller == null ? null : type.cast(controller.get());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, failing after timeoutMillis of real time. */
	public static void waitUntil(long timeoutMillis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in " + timeoutMillis + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** The texts of the activity's shown TextViews (buttons included), in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
