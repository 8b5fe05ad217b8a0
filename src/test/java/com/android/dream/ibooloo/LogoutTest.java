package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class LogoutTest extends AccountTestCase {

	@Test
	public void loggingOutForgetsTheLoginAndTheSessionAndOpensTheLoginScreen() throws Exception {
		MoreActivity more = openMore(logIn());
		more.findViewById(R.id.textview_exit).performClick();
		Intent next = nextStarted(more);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(more.isFinishing());
		assertNull(IBoolooApplication.mCookieStore);
		assertNull(IBoolooApplication.mUserBean.getId());
		launch(next);
		// the next start finds nothing stored and stays on the login screen; logging in there
		// again goes straight to the main screen, the guide having been seen
		newProcess();
		LoginActivity login = openLogin();
		fillLogin(login, EMAIL, PASSWORD);
		login.findViewById(R.id.textview_login).performClick();
		assertEquals(MainTabActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}
}
