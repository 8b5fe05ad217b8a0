/*
 * Tests the mention list and the reply list that the message tab opens, driving the app with its
 * own client calls. Most tests register a second account, bob, and have him post a diary
 * containing @demo or reply to diary "4", all in his own session. They then log in as the session
 * user and open the list screen through the message tab. Rows are read from the list's adapter,
 * taps go through tapRow and popup buttons, and the intent of the next started screen is checked.
 * Failure cases clear the session cookies or delete the diary, so the server answers with an
 * error.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MentionReplyTest extends MessagesTestCase {

	@Test
	public void mentionsListTheDiariesNamingMeAndATapOpensOne() throws Exception {
		final Account bob = register("bob@example.com");
		// as() swaps in bob's cookie store for this one call and restores the session user's
		// afterwards. The "@demo" in the text is what puts this diary in the mention list opened
		// below.
		as(bob, a -> WrapperInterFace.postDaily(a, bob.topic, content("Hello @demo")));
		logIn(EMAIL, PASSWORD);

		// openFromMessageTab passes checkList true, so opening also asserts that the first load
		// notified the list of its rows.
		MentionMeActivity mentions = openFromMessageTab(R.id.linearlayout_notice_me);
		// waitLoaded waits until the list stops refreshing and then idles 500 ms, so the adapter
		// holds the loaded rows before they are read.
		waitLoaded(list(mentions));
		assertEquals(Arrays.asList("Hello @demo"), rows(list(mentions), R.id.textview_item_diary_content));

		// tapRow clicks adapter position 1, because the pull-to-refresh header row comes first.
		tapRow(list(mentions), 0);
		Intent view = next(mentions);
		assertEquals(DailyViewActivity.class.getName(), view.getComponent().getClassName());
		// bob has posted exactly one diary, so the first entry newestDiary reads is the diary that
		// was tapped.
		assertEquals(newestDiary(bob), view.getStringExtra(DailyViewActivity.INTENT_KEY_DAILY_ID));
	}

	@Test
	public void mentionsPullDownPutsNewMentionsOnTop() throws Exception {
		final Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.postDaily(a, bob.topic, content("First @demo")));
		as(bob, a -> WrapperInterFace.postDaily(a, bob.topic, content("Second @demo")));
		logIn(EMAIL, PASSWORD);
		MentionMeActivity mentions = openFromMessageTab(R.id.linearlayout_notice_me);
		waitLoaded(list(mentions));

		// These two posts come after the first load, so only the pull-down can bring them in.
		as(bob, a -> WrapperInterFace.postDaily(a, bob.topic, content("Third @demo")));
		as(bob, a -> WrapperInterFace.postDaily(a, bob.topic, content("Fourth @demo")));
		pullDown(list(mentions));
		// Old and new rows are merged newest first: the two new mentions go on top of the two
		// loaded before.
		assertEquals(Arrays.asList("Fourth @demo", "Third @demo", "Second @demo", "First @demo"),
				rows(list(mentions), R.id.textview_item_diary_content));
	}

	@Test
	public void mentionsShowTheEmptyTextOnlyForAnAnswerWithNone() throws Exception {
		// No other account writes here, so the first answer is an empty list and the empty view
		// must show.
		logIn(EMAIL, PASSWORD);
		MessageMainActivity hub = openMessageTab();
		hub.findViewById(R.id.linearlayout_notice_me).performClick();
		// Opened by hand rather than through openFromMessageTab, so the same hub can be clicked
		// again below.
		MentionMeActivity mentions = open(next(hub), true);
		waitLoaded(list(mentions));
		assertEquals(View.VISIBLE, emptyView(mentions).getVisibility());

		// a failed answer (the session has ended) shows the network toast, not "no mentions"
		IBoolooApplication.mCookieStore.clear();
		// Clears earlier toasts, so lastToast can only be the one from this failed load.
		ShadowToast.reset();
		hub.findViewById(R.id.linearlayout_notice_me).performClick();
		mentions = open(next(hub));
		waitLoaded(list(mentions));
		assertEquals("网络不给力哦!", lastToast());
		assertEquals(View.GONE, emptyView(mentions).getVisibility());
	}

	@Test
	public void repliesToMyDiariesLetMeViewTheDiaryOrReplyBack() throws Exception {
		final Account bob = register("bob@example.com");
		// Bob replies to diary "4", which is what puts this row in the session user's reply list.
		as(bob, a -> WrapperInterFace.replyMessage(a, "4", content("Nice walk")));
		logIn(EMAIL, PASSWORD);

		MyReplyActivity replies = openFromMessageTab(R.id.linearlayout_my_reply);
		waitLoaded(list(replies));
		assertEquals(Arrays.asList("Nice walk"), rows(list(replies), R.id.textview_item_reply_receiv_and_content));

		tapRow(list(replies), 0);
		// Tapping a row opens a popup, and popup() looks the button up in the latest popup window.
		popup(R.id.textview_dialog_look).performClick();
		Intent diary = next(replies);
		assertEquals(DailyViewActivity.class.getName(), diary.getComponent().getClassName());
		assertEquals("4", diary.getStringExtra(DailyViewActivity.INTENT_KEY_DAILY_ID));

		tapRow(list(replies), 0);
		popup(R.id.textview_dialog_reply).performClick();
		final ReplyDailyActivity reply = open(next(replies));
		EditText text = (EditText) reply.findViewById(R.id.edittext_message);
		// The reply field starts with a prefix naming the account being answered, and the typed
		// text is appended after it.
		assertEquals("回复 @bob : ", text.getText().toString());
		text.append("thanks");
		reply.findViewById(R.id.textview_reply).performClick();
		// The screen finishing is the sign that the send succeeded.
		waitFor(() -> reply.isFinishing());
		assertEquals("回复成功", lastToast());

		// the diary now counts both replies
		final DailyViewActivity view = open(diary);
		// Reopens the diary intent captured earlier. The count is 2: bob's reply plus the one just
		// sent.
		waitFor(() -> "2".equals(((TextView) view.findViewById(R.id.textview_comment)).getText().toString()));
	}

	@Test
	public void repliesPullDownPutsNewRepliesOnTop() throws Exception {
		final Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.replyMessage(a, "4", content("One")));
		logIn(EMAIL, PASSWORD);
		MyReplyActivity replies = openFromMessageTab(R.id.linearlayout_my_reply);
		waitLoaded(list(replies));

		// Posted after the first load, to diary "3", so the refresh must put "Two" above the
		// already loaded "One".
		as(bob, a -> WrapperInterFace.replyMessage(a, "3", content("Two")));
		pullDown(list(replies));
		assertEquals(Arrays.asList("Two", "One"), rows(list(replies), R.id.textview_item_reply_receiv_and_content));
	}

	@Test
	public void aReplyIsRefusedWhenBlankAndReportedWhenTheServerRejectsIt() throws Exception {
		final Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.replyMessage(a, "4", content("Nice walk")));
		logIn(EMAIL, PASSWORD);
		MyReplyActivity replies = openFromMessageTab(R.id.linearlayout_my_reply);
		waitLoaded(list(replies));
		tapRow(list(replies), 0);
		popup(R.id.textview_dialog_reply).performClick();
		final ReplyDailyActivity reply = open(next(replies));
		EditText text = (EditText) reply.findViewById(R.id.edittext_message);

		// Whitespace only counts as blank. The toast comes straight from the click, so no wait is
		// needed.
		text.setText("  ");
		reply.findViewById(R.id.textview_reply).performClick();
		assertEquals("回复内容为空", lastToast());

		// the diary is deleted meanwhile: the server refuses and the screen stays open
		WrapperInterFace.deleteDaily(reply, "4");
		text.setText("thanks");
		reply.findViewById(R.id.textview_reply).performClick();
		// The send is asynchronous, so the test polls until the failure toast arrives.
		waitFor(() -> "回复失败，请重试".equals(lastToast()));
		assertFalse(reply.isFinishing());
	}
}
