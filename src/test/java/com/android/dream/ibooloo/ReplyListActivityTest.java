/*
 * Robolectric tests of writing comments on a diary and of the comments list, both reached from the
 * newest diary on the home list. The reply screen is started for a result. When it finishes, the
 * test returns its result code by hand, and that is what makes the diary or the list reload.
 * Comments from a second account are written with `asOther` and `comment`, and the tests switch
 * back with `asDemo` before opening any screen.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ReplyListActivityTest extends TimelineTestCase {

	@Test
	public void aCommentWrittenOnADiaryIsCounted() throws Exception {
		logIn();
		final DailyViewActivity diary = openDiary(home(startMain()), 1);
		diary.findViewById(R.id.textview_comment_icon).performClick();
		// The comment icon starts the reply screen for a result, so the diary can refresh when it
		// returns.
		ShadowActivity.IntentForResult write = shadowOf(diary).getNextStartedActivityForResult();
		final ReplyDailyActivity reply = launch(write.intent);
		reply.findViewById(R.id.textview_reply).performClick();
		// An empty comment is refused on the spot, with no request.
		assertEquals("回复内容为空", lastToast());

		((EditText) reply.findViewById(R.id.edittext_message)).setText("Nice day");
		reply.findViewById(R.id.textview_reply).performClick();
		waitFor(() -> reply.isFinishing());
		assertEquals("回复成功", lastToast());
		// Only the result code is passed back; receiving it makes the diary reload its comment
		// count, which goes from 0 to 1.
		shadowOf(diary).receiveResult(write.intent, shadowOf(reply).getResultCode(), null);
		waitFor(() -> "1".equals(text(diary, R.id.textview_comment)));
	}

	@Test
	public void aCommentTheServerRefusesLeavesTheScreenOpen() throws Exception {
		logIn();
		DailyViewActivity diary = openDiary(home(startMain()), 1);
		diary.findViewById(R.id.textview_comment_icon).performClick();
		final ReplyDailyActivity reply = launch(shadowOf(diary).getNextStartedActivityForResult().intent);
		// Diary "5", the one the comments go to, is deleted after the reply screen opened, so the
		// server refuses the comment.
		WrapperInterFace.deleteDaily(caller(), "5");
		((EditText) reply.findViewById(R.id.edittext_message)).setText("Nice day");
		reply.findViewById(R.id.textview_reply).performClick();
		waitFor(() -> "回复失败，请重试".equals(lastToast()));
		assertFalse(reply.isFinishing());
	}

	@Test
	public void theCommentsListPagesOlderOnesAndOpensAnAuthor() throws Exception {
		logIn();
		asOther();
		// With 22 comments and 20 rows to a page, the first load shows Comment 21 down to Comment
		// 2, newest first.
		for (int i = 0; i < 22; i++) {
			comment("5", "Comment " + i);
		}
		asDemo();
		final Activity list = openComments();
		waitFor(() -> count(list) == 20);
		assertTrue(rows(list).get(0).startsWith("other"));
		assertTrue(rows(list).get(0).endsWith("Comment 21"));

		// A pull with `false` loads the next, older page, adding the last two rows and ending at
		// "Comment 0".
		pull(list, R.id.listview_my_diary, false);
		assertListToldOfItsData(list(list));
		waitFor(() -> count(list) == 22);
		assertTrue(rows(list).get(21).endsWith("Comment 0"));

		tap(list, 1);
		popupView(R.id.textview_dialog_to_personal_main).performClick();
		Intent author = nextStarted(list);
		assertEquals(PersonMainActivity.class.getName(), author.getComponent().getClassName());
		final Activity page = launch(author);
		waitFor(() -> "other".equals(text(page, R.id.textview_user_name)));
	}

	@Test
	public void pullingDownAndReplyingToOneBringInTheNewComments() throws Exception {
		logIn();
		final Activity list = openComments();
		// Waiting lets the empty first load finish, so the list is known to hold 0 rows before
		// anything is written.
		settle();
		assertEquals(0, count(list));
		asOther();
		comment("5", "First!");
		asDemo();

		// A pull with `true` reloads from the top, which brings in the new comment.
		pull(list, R.id.listview_my_diary, true);
		assertListToldOfItsData(list(list));
		waitFor(() -> count(list) == 1);

		tap(list, 1);
		popupView(R.id.textview_dialog_reply).performClick();
		ShadowActivity.IntentForResult write = shadowOf(list).getNextStartedActivityForResult();
		final ReplyDailyActivity reply = launch(write.intent);
		EditText text = (EditText) reply.findViewById(R.id.edittext_message);
		// Replying to a comment pre-fills the box with an "@" mention of its author.
		assertEquals("回复 @other : ", text.getText().toString());
		text.append("thanks");
		reply.findViewById(R.id.textview_reply).performClick();
		waitFor(() -> reply.isFinishing());
		shadowOf(list).receiveResult(write.intent, shadowOf(reply).getResultCode(), null);
		waitFor(() -> count(list) == 2);
		List<String> rows = rows(list);
		// The reply is the newest comment, so it sits above "First!".
		assertTrue(rows.get(0).startsWith("demo"));
		assertTrue(rows.get(0).endsWith("回复 @other : thanks"));
		assertTrue(rows.get(1).endsWith("First!"));
	}

	/** Opens the newest diary of the home list and its comments, as the comment button does. */
	private static Activity openComments() throws Exception {
		// Position 1 of the home list is the newest diary, the one the comments in these tests
		// belong to.
		DailyViewActivity diary = openDiary(home(startMain()), 1);
		diary.findViewById(R.id.imageview_comment).performClick();
		Intent comments = nextStarted(diary);
		assertEquals(ReplyListActivity.class.getName(), comments.getComponent().getClassName());
		return launch(comments);
	}
}
