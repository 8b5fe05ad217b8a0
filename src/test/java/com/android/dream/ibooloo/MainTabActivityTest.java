/*
 * Tests the main tab screen: reaching it from LoginActivity through the guide, each radio button
 * showing its tab activity, the post button starting PostDiaryActivity, the unread-notice badge,
 * the update dialog when the served version is newer, and getting the user and session cookie back
 * from saved state once the static session is cleared. Tab content is checked through the
 * LocalActivityManager's current activity, and dialogs through ShadowDialog's list of shown
 * dialogs. Backend behaviour is switched with the backend.version system property, which is
 * cleared again in a finally block.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.UserBean;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainTabActivityTest extends TimelineTestCase {

	@Test
	public void loggingInOpensTheMainScreenWhoseTabsRunAndWhosePostButtonOpensPostDiary() throws Exception {
		// Built straight from its class, so the login form is filled and submitted as a user
		// would.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edittext_email_account)).setText(EMAIL);
		((EditText) login.findViewById(R.id.edittext_password)).setText(PASSWORD);
		login.findViewById(R.id.textview_login).performClick();
		Activity guide = launch(nextStarted(login));
		guide.findViewById(R.id.button_start).performClick();
		final MainTabActivity main = launch(nextStarted(guide));
		idleFor(600);
		// Polls because the home list is filled off the main thread.
		waitFor(() -> list(home(main)).getCount() > 2);
		assertEquals(3, rows(home(main)).size());
		assertTrue(home(main).findViewById(R.id.listview_my_diary).isShown());

		main.findViewById(R.id.radio_button1).performClick();
		assertTrue(shown(main, R.id.textview_private_message) instanceof MessageMainActivity);
		// Once another tab is shown, the home list is no longer on screen.
		assertFalse(home(main).findViewById(R.id.listview_my_diary).isShown());
		main.findViewById(R.id.radio_button3).performClick();
		assertTrue(shown(main, R.id.textview_tab_newest_dairy) instanceof DairywallMainActivity);
		main.findViewById(R.id.radio_button4).performClick();
		assertTrue(shown(main, R.id.textview_exit) instanceof MoreActivity);
		main.findViewById(R.id.radio_button0).performClick();
		assertTrue(shown(main, R.id.listview_my_diary) instanceof HomeMainActivity);

		main.findViewById(R.id.radio_button2).performClick();
		// The post button starts an activity instead of switching the tab.
		Intent post = nextStarted(main);
		assertEquals(PostDiaryActivity.class.getName(), post.getComponent().getClassName());
		launch(post);

		// the served version is the app's own and nothing is unread: no dialog, no badge
		settle();
		assertNull(updateDialog());
		assertNull(popupView(R.id.textview_notice));
	}

	/** The tab's activity now shown, checked to show the view with this id. */
	private static Activity shown(MainTabActivity main, int id) {
		// The current activity is the tab switched to last.
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab.findViewById(id).isShown());
		return tab;
	}

	/** The update dialog on screen (the app's other dialogs are progress dialogs), or null. */
	private static AlertDialog updateDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so it has to be left out explicitly.
			if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void unreadNoticesShowAsABadgeOnTheMessagesButton() throws Exception {
		logIn();
		asOther();
		JSONObject letter = new JSONObject();
		letter.put("content", "Hello demo");
		WrapperInterFace.sendPrivateMessage(caller(), "1", letter);
		// A private letter and a diary mentioning @demo give demo two unread notices, hence the
		// badge text "2" below.
		post(createTopic("Other days"), "Thanks @demo");
		asDemo();

		startMain();
		waitFor(() -> popupView(R.id.textview_notice) != null);
		assertEquals("2", ((TextView) popupView(R.id.textview_notice)).getText().toString());

		// a main screen left before its notice request returns shows no badge
		MainTabActivity left = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		left.finish();
		settle();
		// The screen finished before its notice reply arrived shows no badge, while the server
		// still reports the notices as unread.
		assertFalse(MainTabActivity.mPopupWindowNotice.isShowing());
		assertTrue(WrapperInterFace.getNotification().contains("message"));
	}

	@Test
	public void aNewerServedVersionOffersTheDownloadPage() throws Exception {
		logIn();
		// The served version 9.9 is above the app's own, so the update dialog appears.
		System.setProperty("backend.version", "9.9");
		try {
			MainTabActivity main = startMain();
			waitFor(() -> updateDialog() != null);
			AlertDialog dialog = updateDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive button starts a VIEW intent for the download page.
			Intent download = nextStarted(main);
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals("http://app.sample-diary.example/download/android_last", download.getDataString());
			// the older version calls reach the API host too
			assertTrue(WrapperInterFace.getServeVersion(caller()).contains("\"version\":\"9.9\""));
			assertTrue(WrapperInterFace.getServeDatabaseVersion(caller()).contains("dbVersion"));

			// 1.10 is newer than 1.9
			shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.9";
			// The test expects a dialog for 1.10 against 1.9, so the versions are compared number
			// by number: 10 > 9. Compared as text, "1.10" sorts before "1.9".
			System.setProperty("backend.version", "1.10");
			startMain();
			waitFor(() -> updateDialog() != null);
		} finally {
			// Clearing the property keeps the served version from leaking into later tests.
			System.clearProperty("backend.version");
		}
	}

	@Test
	public void theUserAndTheSessionCookieSurviveASaveAndRestore() throws Exception {
		logIn();
		// a cookie for the session only, without an expiry date
		BasicClientCookie server = new BasicClientCookie("SERVERID", "a1");
		server.setDomain("app.service.example");
		// Added to the app's own store, so it is part of the state saved below.
		IBoolooApplication.mCookieStore.addCookie(server);
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		settle();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// the process dies: the bundle is kept as a parcel, the static session is lost
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// Without the app's class loader, its classes in the bundle could not be read back.
		restored.setClassLoader(MainTabActivity.class.getClassLoader());
		IBoolooApplication.mCookieStore = null;
		// Clearing the static session and user stands for the process having died.
		IBoolooApplication.mUserBean = new UserBean();

		// The new screen gets the restored bundle in onCreate and has to rebuild the user and the
		// cookies from it.
		Robolectric.buildActivity(MainTabActivity.class).setup(restored);
		assertEquals("demo", IBoolooApplication.mUserBean.getName());
		JSONObject info = new JSONObject(WrapperInterFace.getUserInfo(caller(), null));
		// The info call succeeding for user 1 shows the session cookie came back with the bundle.
		assertEquals("1", info.getJSONObject("result").getString("id"));
	}
}
