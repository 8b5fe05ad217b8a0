package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.UserBean;
import com.android.dream.ibooloo.preference.SharedPreferencesSettings;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Runs each test against a fresh stand-in backend (stubs/backend) and a logged-out app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final String EMAIL = "demo@example.com";
	protected static final String PASSWORD = "123456";

	@Before
	public void startBackend() throws InterruptedException {
		workersDone();
		final Thread test = Thread.currentThread();
		System.getProperties().put("backend.beforeReply", new Runnable() {
			public void run() {
				for (int i = 0; i < 300 && runsMainThread(test); i++) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		Backend.start();
		Backend.reset();
		IBoolooApplication.mCookieStore = null;
		IBoolooApplication.mUserBean = new UserBean();
		SharedPreferencesSettings.counter = 0;
		// on a device, making a WebView allows CookieSyncManager.getInstance(); Robolectric's doesn't
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
	}

	/** An activity to hand WrapperInterFace, which reads only the User-Agent through it. */
	protected static Activity caller() {
		return Robolectric.buildActivity(Activity.class).create().get();
	}

	/** Logs in as LoginActivity does: /login, then /users/info into IBoolooApplication.mUserBean. */
	protected static void logIn(String email, String password) throws Exception {
		IBoolooApplication.mCookieStore = null;
		IBoolooApplication.mUserBean = new UserBean();
		Activity a = caller();
		assertEquals("true", new JSONObject(WrapperInterFace.login(a, email, password)).getString("success"));
		JSONObject info = new JSONObject(WrapperInterFace.getUserInfo(a, null)).getJSONObject("result");
		UserBean u = IBoolooApplication.mUserBean;
		u.setFace(info.getString("face"));
		u.setName(info.getString("name"));
		u.setTimelineSenderCount(info.getString("timeline_sender_count"));
		u.setId(info.getString("id"));
		u.setChannelCount(info.getString("channel_count"));
		u.setFollowCount(info.getString("follower_count"));
		u.setTags(info.getString("tags"));
		u.setUserFollowerCount(info.getString("user_follower_count"));
		u.setUserFollowingCount(info.getString("user_following_count"));
		u.setIntro(info.getString("intro"));
		u.setEmail(info.getString("email"));
	}

	/**
	 * Signs a new user up as RegisterActivity does, through the captcha, in a new session, which is
	 * left in IBoolooApplication.mCookieStore.
	 */
	protected static void signUp(String email, String password) throws Exception {
		IBoolooApplication.mCookieStore = null;
		Activity a = caller();
		WrapperInterFace.getShowCaptchaImage(a, null).close();
		assertEquals("true", new JSONObject(WrapperInterFace.register(a, email, password, password, Backend.lastCaptcha()))
				.getString("result"));
	}

	/** Idles the main looper until the condition holds, while the app's worker threads run. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			settle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	protected static void idleFor(long millis) throws InterruptedException {
		workersDone();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Lets the app's worker threads finish, then runs what they handed the main thread. A few screens
	 * still fill lists' data on worker threads (the topic pickers of posting, retweeting and another's
	 * topic), so a layout pass while a worker runs could find a list and its data apart: the main
	 * looper is not run while one of them runs, and the stand-in backend holds its replies to them
	 * while the test thread (the main thread) runs.
	 */
	protected static void settle() throws Exception {
		do {
			workersDone();
			shadowOf(Looper.getMainLooper()).idle();
		} while (workerRunning());
	}

	/**
	 * Lets the app's worker threads finish without running the main looper, and checks that the list
	 * still counts the rows it was last told of: a worker that changes the list's data itself, rather
	 * than through the main thread with the notice, leaves the two apart, which a layout pass rejects.
	 */
	protected static void assertListToldOfItsData(AdapterView<?> list) throws InterruptedException {
		workersDone();
		assertEquals("rows the list was told of", list.getCount(), list.getAdapter().getCount());
	}

	/** Waits while the app's worker threads run, without running the main looper. */
	protected static void workersDone() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (workerRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	/** Lets the test's worker threads end within it, so that none reaches into the next test. */
	@After
	public void finishWorkers() throws InterruptedException {
		workersDone();
		System.getProperties().remove("backend.beforeReply");
	}

	/**
	 * Whether the test thread runs the main thread's work (a click, the looper, a lifecycle step),
	 * rather than waiting or making a request of its own.
	 */
	private static boolean runsMainThread(Thread test) {
		if (test.getState() != Thread.State.RUNNABLE) {
			return false;
		}
		for (StackTraceElement frame : test.getStackTrace()) {
			if (frame.getClassName().startsWith("java.net.") || frame.getClassName().startsWith("sun.nio.")
					|| frame.getClassName().startsWith("org.apache.http.")) {
				return false;
			}
		}
		return true;
	}

	/** Whether a thread other than this one runs the app's code (or the image loads it starts). */
	private static boolean workerRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread()) {
				// a thread of the app's class counts from its start, before its stack shows it
				if (thread.getKey().getClass().getName().startsWith("com.android.dream.ibooloo.")) {
					return true;
				}
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("com.android.dream.ibooloo.")
							|| frame.getClassName().startsWith("com.loopj.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the activity to start another and returns the intent it used. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/**
	 * Starts the activity that the intent names, as the system would, shows it once the loads it
	 * started in onCreate have finished, and lets the loads that showing it started finish too.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
		workersDone();
		controller.visible();
		workersDone();
		return controller.get();
	}
}
