/*
 * Checks where the launcher WelcomeActivity goes on start-up with a stored login: to
 * MainTabActivity with the user loaded when the backend accepts it, to LoginActivity with a toast
 * when it refuses it, and, when a lock password is set, nowhere until the lock prompt is answered.
 * Each test builds the activity afresh through start() and reads the next screen from the intent
 * it started. The lock tests set the lock from a logged-in session first, then call newProcess()
 * before starting.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.dream.ibooloo.preference.SharedPreferencesSettings;
import com.android.dream.ibooloo.utils.DownloadThread;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AccountTestCase {

	/**
	 * setup() runs the whole create, start and resume lifecycle, so the activity's start-up work
	 * has begun before any assertion looks at it.
	 */
	private static WelcomeActivity start() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	@Test
	public void withTheLoginStoredByTheLoginScreenItLogsInAndOpensTheMainScreen() throws Exception {
		logIn();
		newProcess();
		// the seed user has no face picture yet, so its small avatar is the file ".S"
		final File avatar = new File(DownloadThread.IMAGES_PATH + ".S");
		// Deleting the file first means the wait below can only pass if this start fetches the
		// avatar again, not because of a file left from an earlier run.
		avatar.delete();
		WelcomeActivity welcome = start();
		Intent next = nextStarted(welcome);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(EMAIL, IBoolooApplication.mUserBean.getEmail());
		assertEquals("demo", IBoolooApplication.mUserBean.getName());
		// Polls until the downloaded file has content, since the avatar is fetched in the
		// background after the next screen is chosen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return avatar.length() > 0;
			}
		});
		// Launching the intent also makes the test fail if MainTabActivity cannot start from the
		// state this login left.
		launch(next);
	}

	@Test
	public void aStoredLoginTheBackendRefusesLeadsToTheLoginScreen() throws Exception {
		SharedPreferencesSettings settings = new SharedPreferencesSettings(RuntimeEnvironment.getApplication());
		settings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL, EMAIL);
		// The password differs from the seed user's, and the backend's login compares passwords
		// exactly, so the stored login is refused.
		settings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD, "changed");
		Intent next = nextStarted(start());
		assertEquals("登录失败，请重试!", lastToast());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withALockItAsksFirstAndLogsInOnTheRightPassword() throws Exception {
		setLock(openMore(logIn()), "8888");
		newProcess();
		WelcomeActivity welcome = start();
		AlertDialog prompt = lockPrompt();
		assertNotNull(prompt);
		// Until the prompt is answered no activity has been started, so the lock holds back the
		// move to the main screen.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		answer(prompt, "8888");
		Intent next = nextStarted(welcome);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aWrongLockPasswordAsksAgainAndLoggingOutThereForgetsTheLoginAndTheLock() throws Exception {
		setLock(openMore(logIn()), "8888");
		newProcess();
		WelcomeActivity welcome = start();
		AlertDialog prompt = lockPrompt();
		answer(prompt, "1234");
		assertEquals("密码错误", lastToast());
		// Gives the app time to bring the prompt back after the wrong answer; the check that it
		// differs from the first dialog shows a new one was built.
		idleFor(2000);
		AlertDialog again = lockPrompt();
		assertNotNull(again);
		assertTrue(again != prompt);
		assertNull(shadowOf(welcome).getNextStartedActivity());

		// The negative button of the lock prompt logs out, which must also clear the stored email,
		// password and lock compared below.
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(2000);
		assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		assertEquals("", stored(SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL));
		assertEquals("", stored(SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD));
		assertEquals("", stored(SharedPreferencesSettings.PREFERENCE_PASSWORD));
	}
}
