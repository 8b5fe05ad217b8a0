package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.dream.ibooloo.preference.SharedPreferencesSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class AppLockTest extends AccountTestCase {
	private MoreActivity more;

	/** Logs in, sets the lock password in More (when one is given) and opens More's about screen. */
	private ActivityController<AboutUsActivity> openAbout(String lock) throws Exception {
		more = openMore(logIn());
		if (lock != null) {
			setLock(more, lock);
		}
		more.findViewById(R.id.linearlayout_about_us).performClick();
		Intent intent = nextStarted(more);
		coverAll();
		return Robolectric.buildActivity(AboutUsActivity.class, intent).setup();
	}

	/**
	 * The user leaves the app from this screen and comes back to it after the given time. The
	 * app's own classes read the real clock (Robolectric does not rewrite them), so it is real time.
	 */
	private static void leaveAndComeBack(ActivityController<?> screen, long away) throws InterruptedException {
		screen.pause().stop();
		Thread.sleep(away);
		screen.restart().start().resume();
	}

	@Test
	public void comingBackAfterASecondAwayAsksForTheLockPassword() throws Exception {
		ActivityController<AboutUsActivity> about = openAbout("8888");
		leaveAndComeBack(about, 1500);
		AlertDialog prompt = lockPrompt();
		assertNotNull(prompt);
		answer(prompt, "8888");
		assertFalse(prompt.isShowing());
		assertNull(lockPrompt());
		assertFalse(about.get().isFinishing());
	}

	@Test
	public void aWrongPasswordAsksAgainAndExitForgetsTheLoginAndTheLock() throws Exception {
		ActivityController<AboutUsActivity> about = openAbout("8888");
		leaveAndComeBack(about, 1500);
		AlertDialog prompt = lockPrompt();
		answer(prompt, "1234");
		assertEquals("密码错误", lastToast());
		AlertDialog again = lockPrompt();
		assertNotNull(again);
		assertTrue(again != prompt);

		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		assertTrue(about.get().isFinishing());
		assertEquals("", stored(SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL));
		assertEquals("", stored(SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD));
		assertEquals("", stored(SharedPreferencesSettings.PREFERENCE_PASSWORD));
	}

	@Test
	public void noPromptWithinASecondNorWithoutALock() throws Exception {
		ActivityController<AboutUsActivity> about = openAbout("8888");
		leaveAndComeBack(about, 300);
		assertNull(lockPrompt());
		// nor on coming back from the main tab screen, where the user stayed a while
		about.pause().stop();
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(more.getParent());
		Thread.sleep(1500);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(more.getParent());
		about.restart().start().resume();
		assertNull(lockPrompt());

		more.findViewById(R.id.linearlayout_password).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals("密码保护已关闭", lastToast());
		leaveAndComeBack(about, 1500);
		assertNull(lockPrompt());
	}
}
