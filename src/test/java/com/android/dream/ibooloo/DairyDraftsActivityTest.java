/*
 * Exercises the drafts of the post screen: saving one, keeping one on leaving, listing them from
 * the More tab, continuing one and deleting one. A continued draft must keep its edits across an
 * emoticon picked on another screen and across a pause, and the leave prompt must appear only when
 * the text is not blank. The rows helper reads the list straight from its adapter, and openDrafts
 * reaches the screen through the More tab as a user does.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class DairyDraftsActivityTest extends LoggedInTestCase {

	@Test
	public void savedDraftsAreListedDeletedAndContinued() throws Exception {
		MainTabActivity main = logInToMainScreen();
		final PostDiaryActivity post = openPostScreen(main);
		EditText text = (EditText) post.findViewById(R.id.edittext_post_message);
		text.setText("First draft");
		click(post.getWindow().getDecorView(), R.id.textview_post_save);
		waitForProgress("数据保存中...");
		assertEquals("保存草稿成功", lastToast());
		// Saving a draft leaves the post screen open.
		assertFalse(post.isFinishing());

		// leaving with text offers to keep it as a draft
		text.setText("Second draft");
		click(post.getWindow().getDecorView(), R.id.textview_back);
		clickInPopup(R.id.textview_dialog_save_draft);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return post.isFinishing();
			}
		});

		DairyDraftsActivity drafts = openDrafts(main);
		assertEquals("First draft|Second draft|", rows(drafts));

		// the second one is continued in the post screen
		((ListView) drafts.findViewById(R.id.listview_dairy_drafts)).performItemClick(null, 1, 1);
		clickInPopup(R.id.textview_dialog_dairy_goon_edit);
		assertTrue(drafts.isFinishing());
		destroyFinished();
		PostDiaryActivity continued = open(nextStarted(main));
		settle();
		EditText editor = (EditText) continued.findViewById(R.id.edittext_post_message);
		assertEquals("Second draft", editor.getText().toString().trim());

		// it takes edits: an emoticon put in stays once the post screen is back in front
		editor.setSelection(editor.length());
		click(continued.getWindow().getDecorView(), R.id.textview_post_face);
		// The emoticon screen runs for a result: the post screen is paused as the system would,
		// the choice is handed back with receiveResult and the screen resumed, so the inserted
		// text has to survive the resume.
		IntentForResult face = nextStartedForResult(continued);
		controllerOf(continued).pause();
		EmoticonActivity emoticon = launch(face.intent);
		((GridView) emoticon.findViewById(R.id.gridview_emoticon)).performItemClick(null, 0, 0);
		shadowOf(continued).receiveResult(face.intent, shadowOf(emoticon).getResultCode(), shadowOf(emoticon).getResultIntent());
		controllerOf(continued).resume();
		settle();
		// The editor text is the failure message; the pattern allows spaces between the draft and
		// "(^_^)".
		assertTrue(editor.getText().toString(), editor.getText().toString().trim().matches("Second draft\\s*\\(\\^_\\^\\)"));
		// a draft handed over by the drafts broadcast is loaded once too
		continued.sendBroadcast(new Intent(PostDiaryActivity.BROADCAST_ACTION_FROM_DRAFTS).putExtra(PostDiaryActivity.INTENT_KEY_MESSAGE_ID, "1"));
		// The broadcast names message id "1", whose text, "First draft", replaces the editor's.
		waitFor(() -> "First draft".equals(editor.getText().toString().trim()));
		editor.getText().insert(0, "!");
		// The "!" surviving a pause and resume shows the broadcast draft is not loaded again on
		// resume.
		controllerOf(continued).pause().resume();
		settle();
		assertEquals("!First draft", editor.getText().toString().trim());

		// left without saving; a diary begun afterwards starts empty
		click(continued.getWindow().getDecorView(), R.id.textview_back);
		clickInPopup(R.id.textview_dialog_not_save);
		// A new post screen starts empty, so the discarded edits are not carried into it.
		assertEquals("", ((EditText) openPostScreen(main).findViewById(R.id.edittext_post_message)).getText().toString());

		// the first one is deleted
		final DairyDraftsActivity again = openDrafts(main);
		((ListView) again.findViewById(R.id.listview_dairy_drafts)).performItemClick(null, 0, 0);
		clickInPopup(R.id.textview_dialog_delete);
		// Checked before the looper runs, so a worker that changed the list's data without telling
		// it fails here.
		assertListToldOfItsData((ListView) again.findViewById(R.id.listview_dairy_drafts));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Second draft|".equals(rows(again));
			}
		});
	}

	@Test
	public void leavingOffersToSaveOnlyWhenThereIsText() throws Exception {
		MainTabActivity main = logInToMainScreen();
		PostDiaryActivity post = openPostScreen(main);
		EditText text = (EditText) post.findViewById(R.id.edittext_post_message);

		text.setText("Keep me?");
		click(post.getWindow().getDecorView(), R.id.textview_back);
		PopupWindow save = latestPopup();
		assertTrue(save.isShowing());
		clickInPopup(R.id.textview_dialog_cancel);
		assertFalse(save.isShowing());
		assertFalse(post.isFinishing());

		click(post.getWindow().getDecorView(), R.id.textview_back);
		clickInPopup(R.id.textview_dialog_not_save);
		assertTrue(post.isFinishing());

		post = openPostScreen(main);
		((EditText) post.findViewById(R.id.edittext_post_message)).setText("  ");
		PopupWindow before = latestPopup();
		click(post.getWindow().getDecorView(), R.id.textview_back);
		// Whitespace-only text counts as none: no new popup is shown and the screen finishes at
		// once.
		assertSame(before, latestPopup());
		assertTrue(post.isFinishing());

		// Nothing was saved in this test, so no drafts are listed.
		assertEquals("", rows(openDrafts(main)));
	}

	/** Opens the drafts screen from the More tab, as a user does. */
	private DairyDraftsActivity openDrafts(MainTabActivity main) throws Exception {
		destroyFinished();
		MainTabActivity.mRadioButtonMore.performClick();
		// The More tab's activity is found by its tag, "five".
		MoreActivity more = (MoreActivity) main.getLocalActivityManager().getActivity("five");
		click(more.getWindow().getDecorView(), R.id.linearlayout_drafts);
		DairyDraftsActivity drafts = open(nextStarted(more));
		waitForProgress("草稿获取中...");
		return drafts;
	}

	/** The text of each listed draft, each followed by "|". */
	private static String rows(DairyDraftsActivity drafts) {
		ListView list = (ListView) drafts.findViewById(R.id.listview_dairy_drafts);
		StringBuilder rows = new StringBuilder();
		// With no adapter set the loop does not run and an empty string is returned.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh by the adapter with no recycled view, so rows are read
			// whether or not the list has laid them out.
			TextView content = (TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.textview_item_dairy_drafts_content);
			rows.append(content.getText().toString().trim()).append('|');
		}
		return rows.toString();
	}
}
