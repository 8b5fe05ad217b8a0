/*
 * Robolectric tests of sign-up. The register screen loads a captcha image from `Backend`, links to
 * the terms page and refuses bad input with toasts. Its refusals of bad input are checked before
 * any request is sent. The server refuses an outdated captcha. After sign-up, the first-run screen
 * sets the user's name and first topic, then leads through the guide to the main screen. One test
 * restarts the process to check that the stored account is used on the next start.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class SignUpTest extends AccountTestCase {
	private static final String NEW_EMAIL = "new@example.com";

	private static RegisterActivity openRegister() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.textview_register).performClick();
		final RegisterActivity register = launch(nextStarted(login));
		// The captcha is fetched asynchronously; until its image arrives, `Backend.lastCaptcha`
		// may not match what the screen shows.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) register.findViewById(R.id.imageview_verify_code)).getDrawable() != null;
			}
		});
		return register;
	}

	private static void fill(RegisterActivity register, String email, String password, String confirm, String captcha) {
		((EditText) register.findViewById(R.id.edittext_email)).setText(email);
		((EditText) register.findViewById(R.id.edittext_password)).setText(password);
		((EditText) register.findViewById(R.id.edittext_password_confirm)).setText(confirm);
		((EditText) register.findViewById(R.id.edittext_captcha)).setText(captcha);
	}

	/** Registers a new account with the captcha shown and the terms agreed; gives the next screen's intent. */
	private static Intent register() throws Exception {
		RegisterActivity register = openRegister();
		fill(register, NEW_EMAIL, "secret", "secret", Backend.lastCaptcha());
		// Tapping the terms image agrees to the terms; without it, registration is refused.
		register.findViewById(R.id.imageview_service_term).performClick();
		register.findViewById(R.id.textview_register).performClick();
		// The started intent is returned unlaunched, so each caller chooses whether to open the
		// next screen.
		return nextStarted(register);
	}

	private static InitActivity openInit() throws Exception {
		return launch(register());
	}

	private static void fill(InitActivity init, String name, String topic) {
		((EditText) init.findViewById(R.id.edittext_name)).setText(name);
		((EditText) init.findViewById(R.id.edittext_topic)).setText(topic);
	}

	@Test
	public void registersWithTheCaptchaAndTermsAndOpensTheFirstRunScreen() throws Exception {
		RegisterActivity register = openRegister();
		BitmapDrawable captcha = (BitmapDrawable) ((ImageView) register.findViewById(R.id.imageview_verify_code)).getDrawable();
		assertTrue(captcha.getBitmap().getWidth() > 0);
		register.findViewById(R.id.textview_service_term).performClick();
		ServiceTermActivity terms = launch(nextStarted(register));
		assertTrue(((TextView) terms.findViewById(R.id.textview_terms)).getText().length() > 0);
		terms.findViewById(R.id.textview_back).performClick();
		assertTrue(terms.isFinishing());

		fill(register, NEW_EMAIL, "secret", "secret", Backend.lastCaptcha());
		register.findViewById(R.id.imageview_service_term).performClick();
		register.findViewById(R.id.textview_register).performClick();
		Intent next = nextStarted(register);
		assertEquals("注册成功！", lastToast());
		assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(NEW_EMAIL, IBoolooApplication.mUserBean.getEmail());
		launch(next);
	}

	@Test
	public void eachFailedCheckIsToldAndNothingIsSent() throws Exception {
		RegisterActivity register = openRegister();
		String code = Backend.lastCaptcha();
		// The count of shown dialogs is compared after idling; an unchanged count is this test's
		// sign that no request was started.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// Each case holds e-mail, password, confirmation, captcha and the expected toast. The last
		// case is valid in every field, but the terms were never agreed.
		String[][] cases = {
				{ "", "secret", "secret", code, "邮箱不能为空" },
				{ NEW_EMAIL, "", "secret", code, "密码不能为空" },
				{ NEW_EMAIL, "secret", "", code, "确认秘密不能为空" },
				{ NEW_EMAIL, "secret", "secret", "", "验证码不能为空" },
				{ NEW_EMAIL, "secret", "secret2", code, "密码不一致" },
				{ "new.example.com", "secret", "secret", code, "邮箱格式错误" },
				{ NEW_EMAIL, "secret", "secret", code, "您未同意服务条款" } };
		for (String[] c : cases) {
			fill(register, c[0], c[1], c[2], c[3]);
			register.findViewById(R.id.textview_register).performClick();
			assertEquals(c[4], lastToast());
		}
		// Idling lets any delayed work run, so a late dialog would still be counted.
		idleFor(1000);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// the box toggles: a second tap takes the agreement back
		register.findViewById(R.id.imageview_service_term).performClick();
		// The second tap takes the agreement back, so the terms check fails again.
		register.findViewById(R.id.imageview_service_term).performClick();
		register.findViewById(R.id.textview_register).performClick();
		assertEquals("您未同意服务条款", lastToast());
		// No screen was started by any of the refused attempts.
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void aNewCaptchaReplacesTheOldAndARefusalIsShown() throws Exception {
		final RegisterActivity register = openRegister();
		String old = Backend.lastCaptcha();
		final ImageView image = (ImageView) register.findViewById(R.id.imageview_verify_code);
		final Drawable shown = image.getDrawable();
		// Asking for a new code replaces the image; the wait lasts until the drawable is a
		// different object.
		register.findViewById(R.id.textview_get_verify_code).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() != shown;
			}
		});
		assertNotEquals(old, Backend.lastCaptcha());
		// The old code no longer matches the one the server now expects, so it passes the local
		// checks and is refused by the server.
		fill(register, NEW_EMAIL, "secret", "secret", old);
		register.findViewById(R.id.imageview_service_term).performClick();
		register.findViewById(R.id.textview_register).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "验证码不正确".equals(lastToast());
			}
		});
		assertFalse(register.isFinishing());
	}

	@Test
	public void whatRegisterStoresTheNextStartLogsInWith() throws Exception {
		register();
		// The restart drops in-memory state, so the welcome screen must rely on what sign-up
		// stored.
		newProcess();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = nextStarted(welcome);
		// the first-run steps were not finished, so the guide comes first
		assertEquals(UseTeacherActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(NEW_EMAIL, IBoolooApplication.mUserBean.getEmail());
	}

	@Test
	public void firstRunSetsTheNameAndFirstTopicThenGuidesToTheMainScreen() throws Exception {
		InitActivity init = openInit();
		fill(init, "newbie", "My days");
		init.findViewById(R.id.textview_finish).performClick();
		Intent next = nextStarted(init);
		assertEquals(UseTeacherActivity.class.getName(), next.getComponent().getClassName());
		UseTeacherActivity guide = launch(next);
		guide.findViewById(R.id.button_start).performClick();
		next = nextStarted(guide);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		launch(next);
		// The slide menu is held in a static field of `MainTabActivity`, so the topic list can be
		// read after launch.
		final ListView topics = (ListView) MainTabActivity.slidemenu.getMenu().findViewById(R.id.listview_topic);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list counts two topics, and the first-run topic is the one at index 1.
				return topics.getAdapter() != null && topics.getAdapter().getCount() == 2;
			}
		});
		TextView row = (TextView) topics.getAdapter().getView(1, null, topics).findViewById(R.id.textview_item_topic_name);
		assertEquals("My days", row.getText().toString());
		assertEquals("newbie", IBoolooApplication.mUserBean.getName());
	}

	@Test
	public void firstRunChecksAreToldAndNothingIsSent() throws Exception {
		InitActivity init = openInit();
		int dialogs = ShadowDialog.getShownDialogs().size();
		String[][] cases = {
				{ "", "My days", "用户名为空" },
				{ "newbie", "", "主题为空" },
				{ "new bie", "My days", "用户名不符合要求" },
				{ "newbie", "My days!", "主题名不符合要求" },
				{ "abcdefghijklmno", "My days", "最多7位中文或14位英文" },
				{ "newbie", "abcdefghijklmno", "最多7位中文或14位英文" } };
		for (String[] c : cases) {
			fill(init, c[0], c[1]);
			init.findViewById(R.id.textview_finish).performClick();
			assertEquals(c[2], lastToast());
		}
		idleFor(1000);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// No case got as far as starting the guide screen.
		assertNull(shadowOf(init).getNextStartedActivity());
	}

	@Test
	public void aNameTakenIsRefusedWithTheReply() throws Exception {
		final InitActivity init = openInit();
		// The name "demo" belongs to the existing account, so the server refuses it and the screen
		// stays open.
		fill(init, "demo", "My days");
		init.findViewById(R.id.textview_finish).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "这个名字已经有人用了".equals(lastToast());
			}
		});
		assertFalse(init.isFinishing());
	}
}
