/*
 * Robolectric tests of the private-message screens, run against the backend that the rest of the
 * suite talks to. Most tests first register another account and, through `as`, send a letter to
 * user id "1". Only then does the demo user log in, so the letter is already on the server when
 * the conversation list first loads. From there each test drives the conversation list opened from
 * the message tab, one conversation's detail screen, the emoticon picker or the send screen
 * reached from a follower's profile. The tests check what the lists show and which toasts appear.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PrivateMessageTest extends MessagesTestCase {

	/** Opens the conversations from the message tab and the first one of them. */
	private static PrivateMessageDetailActivity openFirstConversation() throws Exception {
		PrivateMessageActivity conversations = openFromMessageTab(R.id.linearlayout_private_message);
		// The list loads asynchronously, so tapping row 0 before the first page arrives would find
		// no row.
		waitLoaded(list(conversations));
		tapRow(list(conversations), 0);
		PrivateMessageDetailActivity detail = open(next(conversations), true);
		waitLoaded(list(detail));
		return detail;
	}

	@Test
	public void conversationsOpenToTheLettersWhereIReply() throws Exception {
		Account bob = register("bob@example.com");
		// The letter goes to id "1" before logIn, so it is the conversation the demo user sees
		// first.
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Hi demo")));
		logIn(EMAIL, PASSWORD);

		PrivateMessageActivity conversations = openFromMessageTab(R.id.linearlayout_private_message);
		waitLoaded(list(conversations));
		assertEquals(Arrays.asList("Hi demo"), rows(list(conversations), R.id.textview_item_message_content));

		tapRow(list(conversations), 0);
		// The tapped row starts the detail screen, and `open` launches that started intent by
		// hand.
		final PrivateMessageDetailActivity detail = open(next(conversations));
		waitLoaded(list(detail));
		assertEquals("bob", text(detail, R.id.textview_other_name));
		assertEquals(Arrays.asList("Hi demo"), rows(list(detail), R.id.textview_item_message_content));

		nextSecond();
		((EditText) detail.findViewById(R.id.edittext_private_message)).setText("Hello bob, it's me/demo");
		detail.findViewById(R.id.textview_send_private_message).performClick();
		// Sending is asynchronous; the toast is the signal that the server replied.
		waitFor(() -> "发送成功".equals(lastToast()));
		waitLoaded(list(detail));
		// A successful send clears the input box, so the same text cannot go out twice by
		// accident.
		assertEquals("", text(detail, R.id.edittext_private_message));
		// The reply is added after bob's letter, so the detail list runs oldest first.
		assertEquals(Arrays.asList("Hi demo", "Hello bob, it's me/demo"), rows(list(detail), R.id.textview_item_message_content));
	}

	@Test
	public void aConversationOpensTheOtherUserAndDeletesOneLetter() throws Exception {
		Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Hi demo")));
		logIn(EMAIL, PASSWORD);
		PrivateMessageDetailActivity detail = openFirstConversation();

		detail.findViewById(R.id.textview_other_name).performClick();
		// The name row starts the person screen and carries bob's id under
		// `PersonMainActivity.INTENT_KEY_USER_ID`.
		assertEquals(bob.id, next(detail).getStringExtra(PersonMainActivity.INTENT_KEY_USER_ID));

		tapRow(list(detail), 0);
		// A letter from the other user offers a way to that user's home;
		// `myOwnLetterOffersNoWayToMyHome` checks the opposite case.
		assertEquals(View.VISIBLE, popup(R.id.textview_dialog_home).getVisibility());
		popup(R.id.textview_dialog_home).performClick();
		Intent home = next(detail);
		assertEquals(PersonMainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(bob.id, home.getStringExtra(PersonMainActivity.INTENT_KEY_USER_ID));

		tapRow(list(detail), 0);
		popup(R.id.textview_dialog_delete).performClick();
		assertListToldOfItsData(list(detail).getRefreshableView());
		// Bob's letter was the only one in the conversation, so deleting it leaves the list empty.
		waitFor(() -> rows(list(detail), R.id.textview_item_message_content).isEmpty());

		// a letter that comes in afterwards shows on a pull-down
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Still there?")));
		// The screen does not pick the new letter up by itself; only the pull-down refresh reloads
		// it.
		pullDown(list(detail));
		assertEquals(Arrays.asList("Still there?"), rows(list(detail), R.id.textview_item_message_content));
	}

	@Test
	public void myOwnLetterOffersNoWayToMyHome() throws Exception {
		Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Hi demo")));
		logIn(EMAIL, PASSWORD);
		// These two letters go from the demo user to bob, so the conversation holds letters from
		// both sides.
		WrapperInterFace.sendPrivateMessage(caller(), bob.id, content("Hi bob"));
		assertTrue(WrapperInterFace.sendPrivateMessageWithName(caller(), bob.id, content("Hi again")).contains("true"));
		PrivateMessageDetailActivity detail = openFirstConversation();
		// The row of my own letter is found by its text rather than assumed; `indexOf` gives -1 if
		// it is missing, and the tap would then fail.
		int mine = rows(list(detail), R.id.textview_item_message_content).indexOf("Hi bob");

		tapRow(list(detail), mine);
		assertEquals(View.GONE, popup(R.id.textview_dialog_home).getVisibility());
	}

	/** Picks an emoticon on the screen the conversation opens for it, and hands it back. */
	private static void pickEmoticon(PrivateMessageDetailActivity detail, int position) throws Exception {
		// The face button starts the emoticon screen, which hands the chosen emoticon back as an
		// activity result.
		detail.findViewById(R.id.textview_post_face).performClick();
		Intent choose = next(detail);
		EmoticonActivity emoticons = open(choose);
		GridView grid = (GridView) emoticons.findViewById(R.id.gridview_emoticon);
		// The item view is built from the adapter because the grid is never laid out; the position
		// also serves as the item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// Choosing an item finishes the picker at once, without a separate confirm step.
		assertTrue(emoticons.isFinishing());
		// Robolectric does not route the finished picker's result back on its own, so it is
		// delivered to the detail screen by hand.
		shadowOf(detail).receiveResult(choose, shadowOf(emoticons).getResultCode(), shadowOf(emoticons).getResultIntent());
	}

	@Test
	public void anEmoticonGoesInAtTheCursorOrAtTheEnd() throws Exception {
		Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Hi demo")));
		logIn(EMAIL, PASSWORD);
		PrivateMessageDetailActivity detail = openFirstConversation();
		EditText text = (EditText) detail.findViewById(R.id.edittext_private_message);
		text.setText("Hello");

		// Position 5 is just after the last letter of "Hello", so emoticon 0 is appended:
		// "Hello(^_^)".
		text.setSelection(5);
		pickEmoticon(detail, 0);
		assertEquals("Hello(^_^)", text.getText().toString());

		// With the cursor at 0, emoticon 2, "(T_T)", goes in before the existing text rather than
		// at the end.
		text.setSelection(0);
		pickEmoticon(detail, 2);
		assertEquals("(T_T)Hello(^_^)", text.getText().toString());
	}

	@Test
	public void aBlankLetterIsRefusedAndAFailedSendIsReported() throws Exception {
		Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Hi demo")));
		logIn(EMAIL, PASSWORD);
		PrivateMessageDetailActivity detail = openFirstConversation();
		EditText text = (EditText) detail.findViewById(R.id.edittext_private_message);

		// Text of spaces only counts as blank and is refused at once, without waiting for the
		// network.
		text.setText("   ");
		detail.findViewById(R.id.textview_send_private_message).performClick();
		assertEquals("请输入回复的内容!", lastToast());

		// the session has ended: the server refuses, and the text stays for another try
		IBoolooApplication.mCookieStore.clear();
		text.setText("Hello bob");
		detail.findViewById(R.id.textview_send_private_message).performClick();
		waitFor(() -> "发送失败".equals(lastToast()));
		assertEquals("Hello bob", text.getText().toString());
	}

	@Test
	public void conversationsPullDownBringsNewConversationsToTheTop() throws Exception {
		Account bob = register("bob@example.com");
		Account carol = register("carol@example.com");
		logIn(EMAIL, PASSWORD);
		PrivateMessageActivity conversations = openFromMessageTab(R.id.linearlayout_private_message);
		waitLoaded(list(conversations));

		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("From bob")));
		pullDown(list(conversations));
		assertEquals(Arrays.asList("From bob"), rows(list(conversations), R.id.textview_item_message_content));

		as(carol, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("From carol")));
		pullDown(list(conversations));
		// Carol's letter is newer, so her conversation is put above bob's.
		assertEquals(Arrays.asList("From carol", "From bob"), rows(list(conversations), R.id.textview_item_message_content));
	}

	@Test
	public void conversationsEditModeDeletesAWholeConversation() throws Exception {
		Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("One")));
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Two")));
		logIn(EMAIL, PASSWORD);
		final PrivateMessageActivity conversations = openFromMessageTab(R.id.linearlayout_private_message);
		waitLoaded(list(conversations));

		// Edit mode relabels the button to "完成" and shows a delete icon on each conversation row.
		conversations.findViewById(R.id.textview_edit).performClick();
		assertEquals("完成", text(conversations, R.id.textview_edit));
		View delete = shownRow(list(conversations), 0).findViewById(R.id.imageview_item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting asks for confirmation in a dialog; tapping its OK button carries out the
		// delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.textview_ok).performClick();
		assertListToldOfItsData(list(conversations).getRefreshableView());
		// "One" and "Two" sit in the same conversation, so one delete removes both and leaves no
		// rows.
		waitFor(() -> rows(list(conversations), R.id.textview_item_message_content).isEmpty());
		assertEquals(View.VISIBLE, emptyView(conversations).getVisibility());

		// the conversation is gone for good
		PrivateMessageActivity again = openFromMessageTab(R.id.linearlayout_private_message);
		waitLoaded(list(again));
		assertEquals(Collections.emptyList(), rows(list(again), R.id.textview_item_message_content));
	}

	@Test
	public void aNewLetterFromAProfileIsSentUnlessBlank() throws Exception {
		final Account bob = register("bob@example.com");
		// Bob's subscription makes him appear in the list opened from the subscription-me entry,
		// so row 0 of that list leads to him.
		as(bob, a -> WrapperInterFace.subscriptionTopic(a, "2", bob.topic));
		logIn(EMAIL, PASSWORD);
		SubscriptionMeActivity followers = openFromMessageTab(R.id.linearlayout_subscription_me);
		waitLoaded(list(followers));
		tapRow(list(followers), 0);
		final PersonMainActivity person = open(next(followers));
		waitFor(() -> "bob".equals(text(person, R.id.textview_user_name)));
		person.findViewById(R.id.textview_user_name).performClick();
		PersonalInformationActivity profile = open(next(person));
		profile.findViewById(R.id.textview_send_private_message).performClick();
		final SendPrivateMessageActivity send = open(next(profile));
		// The send screen titles itself with the receiver's name, taken from the profile it was
		// opened from.
		assertEquals("bob", text(send, R.id.textview_title));
		EditText text = (EditText) send.findViewById(R.id.edittext_message);

		// A single space is refused as empty, with a toast and no request.
		text.setText(" ");
		send.findViewById(R.id.textview_send).performClick();
		assertEquals("悄悄话内容为空", lastToast());

		text.setText("Hello bob");
		send.findViewById(R.id.textview_send).performClick();
		// A successful send closes the screen; the success toast is checked only after it has
		// finished.
		waitFor(() -> send.isFinishing());
		assertEquals("发送成功", lastToast());
		PrivateMessageActivity conversations = openFromMessageTab(R.id.linearlayout_private_message);
		waitLoaded(list(conversations));
		// A letter sent from the profile starts a conversation that the message tab then lists.
		assertEquals(Arrays.asList("Hello bob"), rows(list(conversations), R.id.textview_item_message_content));
	}
}
