/*
 * Tests the screens reached from the More tab: the lock password dialog, the update check,
 * feedback, about, and the entries to my diaries and drafts. Small helpers drive the dialogs.
 * passwordDialog clicks the password row and takes the latest alert dialog's view as its field.
 * press clicks a button and drains the main looper. messageDialog finds a showing dialog of the
 * app's own message type. listShows scans an adapter's rows for a trimmed text. The update check
 * is steered through the "backend.version" system property, which is cleared in a finally so later
 * tests see the default answer.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.dream.ibooloo.database.Store;
import com.android.dream.ibooloo.view.TextViewAlertDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings: the lock password, the update check, feedback, about, and the entries to my diaries and drafts. */
public class MoreTest extends MoreScreensTestCase {

	/** Opens the lock password dialog; gives its field. */
	private static EditText passwordDialog(MoreActivity more) {
		more.findViewById(R.id.linearlayout_password).performClick();
		// The alert dialog's custom view is the password field itself, so it is cast straight to
		// EditText.
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private static void press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Running posted work on the main looper lets the button's toast and saved state be in
		// place before the assertions.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The shown dialog of the app's own kind with a message, once it is up. */
	private static Dialog waitForMessageDialog() throws Exception {
		waitFor(() -> messageDialog() != null);
		return messageDialog();
	}

	private static Dialog messageDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, so one dismissed earlier is not returned.
			if (d instanceof TextViewAlertDialog && d.isShowing()) {
				return d;
			}
		}
		return null;
	}

	private static boolean listShows(ListView list, int textId, String text) {
		ListAdapter adapter = list.getAdapter();
		// While the list has no adapter, the loop ends at once and returns false, so the waitFor
		// around it keeps polling.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Rows without the text view are skipped. Trimming means leading or trailing
			// whitespace in the shown text doesn't matter.
			if (row.findViewById(textId) != null && text.equals(text(row, textId).trim())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void setsAndClearsTheLockPassword() throws Exception {
		loginDemo();
		MoreActivity more = openMore();
		passwordDialog(more).setText("1234");
		// The neutral button saves the typed password, and reopening the dialog shows the saved
		// value.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("密码设置成功", lastToast());
		assertEquals("1234", passwordDialog(more).getText().toString());

		// The positive button turns protection off and empties the field.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("密码保护已关闭", lastToast());
		assertEquals("", passwordDialog(more).getText().toString());

		passwordDialog(more).setText("99");
		press(DialogInterface.BUTTON_NEUTRAL);
		passwordDialog(more).setText("");
		// Saving an empty password also turns protection off, even though "99" was saved just
		// before.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("密码保护已关闭", lastToast());
		assertEquals("", passwordDialog(more).getText().toString());
	}

	@Test
	public void checksForAnUpdate() throws Exception {
		loginDemo();
		MoreActivity more = openMore();
		more.findViewById(R.id.linearlayout_check_update).performClick();
		// With the property unset, the backend reports no newer version, so only the toast
		// appears.
		waitForToast("当前为最新版本");

		System.setProperty("backend.version", "1.1");
		try {
			more.findViewById(R.id.linearlayout_check_update).performClick();
			// A newer version brings up the message dialog, and its OK starts a browser view of
			// the download address.
			waitForMessageDialog().findViewById(R.id.textview_ok).performClick();
			Intent browser = nextStarted(more);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://app.sample.example/download/android_last", browser.getDataString());

			// 1.10 is newer than 1.9
			shadowOf(more.getPackageManager()).getInternalMutablePackageInfo(more.getPackageName()).versionName = "1.9";
			System.setProperty("backend.version", "1.10");
			more.findViewById(R.id.linearlayout_check_update).performClick();
			waitForMessageDialog();
		} finally {
			System.clearProperty("backend.version");
		}
	}

	@Test
	public void sendsFeedback() throws Exception {
		loginDemo();
		FeedbackActivity feedback = clickAndLaunch(openMore(), R.id.linearlayout_feedback, FeedbackActivity.class);
		((EditText) feedback.findViewById(R.id.edittext_feedback_content)).setText("Please add a dark theme.");
		feedback.findViewById(R.id.textview_send).performClick();
		// The thanks text is checked in the message view of the dialog's window.
		assertEquals("感谢您的反馈，我们会及时处理", text(waitForMessageDialog().getWindow().getDecorView(), R.id.textview_message));
	}

	@Test
	public void refusedFeedbackIsTold() throws Exception {
		loginDemo();
		FeedbackActivity feedback = clickAndLaunch(openMore(), R.id.linearlayout_feedback, FeedbackActivity.class);
		// Sending with the field left empty must end in the failure toast.
		feedback.findViewById(R.id.textview_send).performClick();
		waitForToast("反馈失败，请重试");
	}

	@Test
	public void showsAboutUs() throws Exception {
		loginDemo();
		AboutUsActivity about = clickAndLaunch(openMore(), R.id.linearlayout_about_us, AboutUsActivity.class);
		assertTrue(text(about.getWindow().getDecorView(), R.id.textview_about).startsWith("ibooloo 1.0"));
	}

	@Test
	public void opensMyDiariesAndDrafts() throws Exception {
		loginDemo();
		MoreActivity more = openMore();
		MyDairyActivity diaries = clickAndLaunch(more, R.id.linearlayout_my_diary, MyDairyActivity.class);
		final ListView diaryList = ((PullToRefreshListView) diaries.findViewById(R.id.listview_my_diary)).getRefreshableView();
		// The diary list loads asynchronously, so the test polls until a row with that diary's
		// text appears.
		waitFor(() -> listShows(diaryList, R.id.textview_item_diary_content, "Third day of writing, still going."));

		ContentValues draft = new ContentValues();
		draft.put(Store.DairyDraftsColumns.DAIRY_CONTENT, "<p>Half a thought</p>");
		draft.put(Store.DairyDraftsColumns.SAVE_TIME, System.currentTimeMillis());
		draft.put(Store.DairyDraftsColumns.USER_ID, "1");
		// The draft goes straight into the drafts table through the content resolver before the
		// drafts screen opens, so its first load finds it.
		more.getContentResolver().insert(Store.DairyDraftsColumns.CONTENT_URI, draft);
		DairyDraftsActivity drafts = clickAndLaunch(more, R.id.linearlayout_drafts, DairyDraftsActivity.class);
		final ListView draftList = (ListView) drafts.findViewById(R.id.listview_dairy_drafts);
		// The stored content is HTML, and the row is expected to show only its text.
		waitFor(() -> listShows(draftList, R.id.textview_item_dairy_drafts_content, "Half a thought"));
	}
}
