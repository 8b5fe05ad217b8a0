package com.android.dream.ibooloo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric, its host here, against the stand-in backend: the launcher
 * WelcomeActivity, then each screen it moves on to. With -Demail= and -Dpassword= the login screen
 * is filled in and submitted, and the first-use guide is passed. Run: mvn -q test -Dtest=StartApp (README).
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.out.println("screen: " + activity.getClass().getSimpleName());
		for (int i = 0; i < 5; i++) {
			idleFor(3000);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				break;
			}
			activity = launch(next);
			System.out.println("screen: " + activity.getClass().getSimpleName());
			if (activity instanceof LoginActivity && System.getProperty("email") != null) {
				final Activity login = activity;
				((EditText) login.findViewById(R.id.edittext_email_account)).setText(System.getProperty("email"));
				((EditText) login.findViewById(R.id.edittext_password)).setText(System.getProperty("password"));
				login.findViewById(R.id.textview_login).performClick();
				waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			}
			if (activity instanceof UseTeacherActivity) {
				activity.findViewById(R.id.button_start).performClick();
			}
		}
	}
}
