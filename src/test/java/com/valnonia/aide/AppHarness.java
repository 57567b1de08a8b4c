package com.valnonia.aide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnonia.aide.services.CommunicationService;
import com.valnonia.aide.stubs.JsonServer;
import com.valnonia.aide.ui.BaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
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

	/** The services that run, by class name. */
	private static final Map<String, ServiceController<? extends Service>> SERVICES =
			new LinkedHashMap<String, ServiceController<? extends Service>>();
	private static int startId;

	private AppHarness() {
	}

	/** Seeds the server again and gives the app's process-wide singletons a fresh start. */
	public static void reset() throws Exception {
		SERVER.reset();
		setStatic(BaseActivity.class, "currentActivity", null);
		// services left running stop, and their handler threads finish what they were doing
		for (ServiceController<? extends Service> service : SERVICES.values()) {
			service.destroy();
		}
		SERVICES.clear();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ServiceStartArguments")) {
				thread.join(5000);
			}
		}
		Constructor<State> constructor = State.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		setStatic(State.class, "state", constructor.newInstance());
		setStatic(BaseActivity.class, "activitiesCounter", 0);
		setStatic(CommunicationService.class, "connectedUser", null);
		Field users = CommunicationService.class.getDeclaredField("comparedProfileUsers");
		users.setAccessible(true);
		((Map<?, ?>) users.get(null)).clear();
	}

	/**
	 * Plays the system's part for started services: creates each on its first start, hands it
	 * every intent started since, and destroys the ones that have stopped themselves.
	 */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (!SERVICES.containsKey(name)) {
				SERVICES.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
			}
			SERVICES.get(name).withIntent(intent).startCommand(0, ++startId);
		}
		for (String name : new ArrayList<String>(SERVICES.keySet())) {
			if (shadowOf(SERVICES.get(name).get()).isStoppedBySelf()) {
				SERVICES.remove(name).destroy();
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
