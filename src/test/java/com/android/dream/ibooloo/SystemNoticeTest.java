/*
 * Tests the system notice list opened from the message tab: its rows, an edit mode that shows a
 * delete button on each row, deletion that removes the row when the server accepts it and keeps it
 * when the request fails, and pull-down that brings new notices in at the top. Since only the
 * server creates system letters, serverWith rewrites the backend's seed with the wanted letters,
 * resets the backend and logs in again before the refresh.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class SystemNoticeTest extends MessagesTestCase {
	/**
	 * The only notice the list shows for the seed user after a plain logIn, as the first test
	 * asserts.
	 */
	private static final String WELCOME = "Welcome! Create a topic and write your first diary.";

	/**
	 * The content text of each row the list shows, in list order.
	 */
	private static List<String> notices(Activity activity) {
		return rows(list(activity), R.id.textview_item_notice_content);
	}

	/**
	 * System letters come from the server alone, so for a new one the stand-in restarts from its
	 * seed with or without the welcome letter and with the given letters for the user demo, and
	 * the app logs in again.
	 */
	private static void serverWith(boolean welcome, String... letters) throws Exception {
		List<String> seed = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("stubs/backend/seed.txt"))) {
			// With welcome false every seed line starting "system|" is dropped; for example
			// serverWith(false) gives a server whose user has no notices at all.
			if (welcome || !line.startsWith("system|")) {
				seed.add(line);
			}
		}
		for (String letter : letters) {
			// The backend's loader reads the second field as the recipient's user id and the third
			// as the letter's time, so each letter goes to user 1 at a fixed time.
			seed.add("system|1|2024-06-01 10:00:00|" + letter);
		}
		Path file = Files.createTempFile("seed", ".txt");
		Files.write(file, seed);
		// The backend reads this property when it reloads, and it reloads on the first request
		// after reset(), so the property and the file must outlive the login below.
		System.setProperty("backend.seed", file.toString());
		try {
			Backend.reset();
			// The reset drops all sessions, so the app's old session no longer counts and it has
			// to log in again; this login is also the request that triggers the reload.
			logIn(EMAIL, PASSWORD);
		} finally {
			System.clearProperty("backend.seed");
			Files.delete(file);
		}
	}

	private static void delete(SystemNoticeActivity notices, int row) throws Exception {
		shownRow(list(notices), row).findViewById(R.id.imageview_item_delete).performClick();
		// Deleting asks for confirmation first; OK in the latest dialog sends the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.textview_ok).performClick();
		// Checks that the list's adapter was told of its changed data, not only that the rows
		// differ.
		assertListToldOfItsData(list(notices).getRefreshableView());
	}

	@Test
	public void noticesListAndEditModeDeletesOne() throws Exception {
		logIn(EMAIL, PASSWORD);
		final SystemNoticeActivity notices = openFromMessageTab(R.id.linearlayout_system_notice);
		waitLoaded(list(notices));
		assertEquals(Arrays.asList(WELCOME), notices(notices));
		// Outside edit mode each row's delete button is GONE, not just invisible.
		assertEquals(View.GONE, shownRow(list(notices), 0).findViewById(R.id.imageview_item_delete).getVisibility());

		notices.findViewById(R.id.textview_edit).performClick();
		assertEquals("完成", ((TextView) notices.findViewById(R.id.textview_edit)).getText().toString());
		assertEquals(View.VISIBLE, shownRow(list(notices), 0).findViewById(R.id.imageview_item_delete).getVisibility());
		delete(notices, 0);
		// Deletion runs in the background, so the test waits for the row to go instead of
		// asserting at once.
		waitFor(() -> notices(notices).isEmpty());

		SystemNoticeActivity again = openFromMessageTab(R.id.linearlayout_system_notice);
		waitLoaded(list(again));
		// Reopening the screen loads from the server again, so the empty list shows the delete
		// reached the backend.
		assertEquals(Collections.emptyList(), notices(again));
	}

	@Test
	public void noticesPullDownBringsNewNoticesToTheTop() throws Exception {
		serverWith(false);
		SystemNoticeActivity notices = openFromMessageTab(R.id.linearlayout_system_notice);
		waitLoaded(list(notices));

		serverWith(true);
		pullDown(list(notices));
		// After the pull-down the server's welcome letter appears although the list was empty when
		// opened.
		assertEquals(Arrays.asList(WELCOME), notices(notices));

		serverWith(true, "Your topic is featured today.");
		pullDown(list(notices));
		// The new letter was added after the welcome line in the seed, and the backend lists
		// system letters newest first, so it shows at the top.
		assertEquals(Arrays.asList("Your topic is featured today.", WELCOME), notices(notices));
	}

	@Test
	public void aFailedDeleteKeepsTheNotice() throws Exception {
		logIn(EMAIL, PASSWORD);
		SystemNoticeActivity notices = openFromMessageTab(R.id.linearlayout_system_notice);
		waitLoaded(list(notices));
		notices.findViewById(R.id.textview_edit).performClick();

		// With the cookies gone the delete runs in a session that is not logged in, so the backend
		// answers with an error reply instead of a result.
		IBoolooApplication.mCookieStore.clear();
		delete(notices, 0);
		waitFor(() -> "网络不给力哦!".equals(lastToast()));
		// After the failed delete the notice is still listed, so the row is removed only on a
		// successful reply.
		assertEquals(Arrays.asList(WELCOME), notices(notices));
	}
}
