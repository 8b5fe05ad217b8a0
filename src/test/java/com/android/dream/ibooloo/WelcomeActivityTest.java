/*
 * Checks that the launcher, with no stored login, moves on to LoginActivity within three seconds
 * and that this screen can start.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTestCase {

	@Test
	public void startsAndWithNoStoredLoginMovesOnToLogin() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Idles three seconds, so the move to the next screen, which is not started at once, has
		// happened before the check.
		idleFor(3000);
		Intent next = nextStarted(welcome);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		launch(next);
	}
}
