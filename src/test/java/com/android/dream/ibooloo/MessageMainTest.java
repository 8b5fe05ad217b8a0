/*
 * Tests the message tab's unread count for each category and the total badge on the main tabs. Bob
 * leaves one mention, two private messages and three replies. The hub must then show +1, +2 and +3
 * on those rows, blanks on the others, and a badge of their sum. Tapping a category opens its list
 * and takes that category's count off the badge. When the last unread category is cleared, the
 * notice popup hides.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;

import org.junit.Test;

public class MessageMainTest extends MessagesTestCase {

	/**
	 * The badge is a static field of MainTabActivity, so it can be read only after openMessageTab
	 * has created that screen.
	 */
	private static String badge() {
		return MainTabActivity.mTextViewNoticeNum.getText().toString();
	}

	@Test
	public void showsEachCategorysUnreadCountAndATapClearsItAndOpensTheList() throws Exception {
		final Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.postDaily(a, bob.topic, content("Hello @demo")));
		for (int i = 0; i < 2; i++) {
			as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Hi demo")));
		}
		for (int i = 0; i < 3; i++) {
			as(bob, a -> WrapperInterFace.replyMessage(a, "3", content("Nice")));
		}
		logIn(EMAIL, PASSWORD);

		MessageMainActivity hub = openMessageTab();
		assertEquals("+1", text(hub, R.id.textview_notice_me_num));
		assertEquals("+2", text(hub, R.id.textview_private_message_num));
		assertEquals("+3", text(hub, R.id.textview_my_reply_num));
		assertEquals("", text(hub, R.id.textview_subscription_me_num));
		assertEquals("", text(hub, R.id.textview_system_notice_num));
		// 1 mention + 2 private messages + 3 replies = 6.
		assertEquals("6", badge());

		hub.findViewById(R.id.linearlayout_my_reply).performClick();
		assertEquals(MyReplyActivity.class.getName(), next(hub).getComponent().getClassName());
		// Opening the reply list takes its 3 off the badge: 6 − 3 = 3.
		assertEquals("3", badge());
	}

	@Test
	public void clearingTheLastUnreadCategoryHidesTheBadgeAndBlanksTheRow() throws Exception {
		Account bob = register("bob@example.com");
		as(bob, a -> WrapperInterFace.sendPrivateMessage(a, "1", content("Hi demo")));
		logIn(EMAIL, PASSWORD);

		MessageMainActivity hub = openMessageTab();
		// With one unread private message, the notice popup is up.
		assertTrue(MainTabActivity.mPopupWindowNotice.isShowing());

		hub.findViewById(R.id.linearlayout_private_message).performClick();
		assertEquals(PrivateMessageActivity.class.getName(), next(hub).getComponent().getClassName());
		// 1 − 1 = 0. No category is unread any more, so the popup goes away.
		assertEquals("0", badge());
		assertFalse(MainTabActivity.mPopupWindowNotice.isShowing());
		// back on the tab, the row shows no count
		new Instrumentation().callActivityOnResume(hub);
		assertEquals("", text(hub, R.id.textview_private_message_num));
	}
}
