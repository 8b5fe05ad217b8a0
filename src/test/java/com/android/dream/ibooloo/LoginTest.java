/*
 * Tests LoginActivity through the AccountTestCase helpers: a login that leads to the first-use
 * guide and then to the main screen, the session cookie working for a direct HTTP call, refusals
 * of empty fields and of a missing network before any request, a wrong password, and the
 * reset-password dialog. Replies that come from worker threads are awaited by polling lastToast
 * inside waitFor.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.android.dream.ibooloo.preference.SharedPreferencesSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AccountTestCase {

	@Test
	public void logsInToTheFirstUseGuideThenTheMainScreen() throws Exception {
		LoginActivity login = openLogin();
		fillLogin(login, EMAIL, PASSWORD);
		login.findViewById(R.id.textview_login).performClick();
		Intent next = nextStarted(login);
		assertEquals(UseTeacherActivity.class.getName(), next.getComponent().getClassName());
		// The user bean is filled by the time the guide is started.
		assertEquals("demo", IBoolooApplication.mUserBean.getName());
		UseTeacherActivity guide = launch(next);
		guide.findViewById(R.id.button_start).performClick();
		next = nextStarted(guide);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		launch(next);
	}

	@Test
	public void theLoginSessionCookieIsTheOneTheNextCallsSend() throws Exception {
		logIn();
		String session = null;
		for (Cookie cookie : IBoolooApplication.mCookieStore.getCookies()) {
			if (cookie.getName().equals("_session")) {
				// If several cookies have this name, the last one seen is used.
				session = cookie.getValue();
			}
		}
		HttpURLConnection info = (HttpURLConnection) new URL("http://app.service.example/users/info").openConnection();
		// The request goes outside the app's HTTP client and carries only this cookie, so a reply
		// holding the user's email shows the cookie alone names the session.
		info.setRequestProperty("Cookie", "_session=" + session);
		InputStream in = info.getInputStream();
		String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		assertTrue(reply, reply.contains("\"email\":\"" + EMAIL + "\""));
	}

	@Test
	public void emptyFieldsAndNoNetworkAreRefusedWithoutARequest() throws Exception {
		LoginActivity login = openLogin();
		// Counting the dialogs first lets the check at the end show that none of the three refused
		// attempts opened a progress dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		fillLogin(login, "", PASSWORD);
		login.findViewById(R.id.textview_login).performClick();
		assertEquals("邮箱为空", lastToast());
		// A password of only spaces is refused as empty too.
		fillLogin(login, EMAIL, "  ");
		login.findViewById(R.id.textview_login).performClick();
		assertEquals("密码为空", lastToast());
		fillLogin(login, EMAIL, PASSWORD);
		// With no active network info, the app sees no connection.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login.findViewById(R.id.textview_login).performClick();
		assertEquals(login.getString(R.string.wifi_not_connect_message), lastToast());
		// A second of idling gives any request that had started time to show a dialog or start a
		// screen.
		idleFor(1000);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aWrongPasswordIsToldAndNotStored() throws Exception {
		final LoginActivity login = openLogin();
		fillLogin(login, EMAIL, "wrong");
		login.findViewById(R.id.textview_login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "邮箱或密码错误".equals(lastToast());
			}
		});
		assertNull(shadowOf(login).getNextStartedActivity());
		// Empty stored values show the failed login kept neither the email nor the password.
		assertEquals("", stored(SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL));
		assertEquals("", stored(SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD));
	}

	@Test
	public void theResetPasswordDialogShowsTheReply() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.textview_forget_password).performClick();
		// The latest dialog is the one the forgot-password tap opened.
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext_message)).setText(EMAIL);
		dialog.findViewById(R.id.textview_ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The reply names the email the reset mail was sent to.
				return ("重置密码的邮件已发送到 " + EMAIL).equals(lastToast());
			}
		});
	}
}
