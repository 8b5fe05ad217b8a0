package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.android.dream.ibooloo.model.UserBean;
import com.android.dream.ibooloo.preference.SharedPreferencesSettings;
import com.android.dream.ibooloo.utils.DownloadThread;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Steps shared by the start and account tests: reaching the login screen, logging in through it,
 * the More tab, and the parts of the system Robolectric leaves out (pausing covered screens, a new
 * process).
 */
public abstract class AccountTestCase extends AppTestCase {
	private static final Set<Activity> resumed = new LinkedHashSet<Activity>();

	@Before
	public void trackResumedScreens() {
		resumed.clear();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				resumed.add(activity);
			}

			public void onActivityPaused(Activity activity) {
				resumed.remove(activity);
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** Starts the app with nothing stored: the welcome screen moves on to the login screen. */
	protected static LoginActivity openLogin() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleFor(3000);
		return launch(nextStarted(welcome));
	}

	protected static void fillLogin(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.edittext_email_account)).setText(email);
		((EditText) login.findViewById(R.id.edittext_password)).setText(password);
	}

	/** Logs in with the seed account through the login screen, and the first-use guide if shown. */
	protected static MainTabActivity logIn() throws Exception {
		LoginActivity login = openLogin();
		fillLogin(login, EMAIL, PASSWORD);
		login.findViewById(R.id.textview_login).performClick();
		Intent next = nextStarted(login);
		if (next.getComponent().getClassName().equals(UseTeacherActivity.class.getName())) {
			UseTeacherActivity guide = launch(next);
			guide.findViewById(R.id.button_start).performClick();
			next = nextStarted(guide);
		}
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		return launch(next);
	}

	/** Opens the More tab of the main screen. */
	protected static MoreActivity openMore(MainTabActivity main) {
		MainTabActivity.mRadioButtonMore.setChecked(true);
		return (MoreActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Sets the lock password through More's password row and its dialog. */
	protected static void setLock(MoreActivity more, String lock) throws Exception {
		more.findViewById(R.id.linearlayout_password).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(lock);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idleFor(0);
		assertEquals("密码设置成功", lastToast());
	}

	/**
	 * Pauses every resumed screen, as the system does to the screens a newly opened one covers
	 * (Robolectric leaves them resumed, and the tab host shadow does not pass pauses on to tabs).
	 */
	protected static void coverAll() {
		for (Activity a : new ArrayList<Activity>(resumed)) {
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		}
	}

	/** What a new process of the app starts from: the static state is gone, settings remain. */
	protected static void newProcess() {
		IBoolooApplication.mCookieStore = null;
		IBoolooApplication.mUserBean = new UserBean();
		SharedPreferencesSettings.counter = 0;
		DownloadThread.mListDownloadUrls.clear();
	}

	/** A stored setting, "" when none. */
	protected static String stored(String key) {
		return new SharedPreferencesSettings(RuntimeEnvironment.getApplication()).getPreferenceValue(key, "");
	}

	/** The lock password prompt, when it is the latest dialog shown. */
	protected static AlertDialog lockPrompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing() || !"请输入保护密码".equals(shadowOf(dialog).getTitle())) {
			return null;
		}
		return dialog;
	}

	protected static void answer(AlertDialog prompt, String text) throws Exception {
		((EditText) shadowOf(prompt).getView()).setText(text);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
	}
}
