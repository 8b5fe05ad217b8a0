/*
 * Robolectric tests for the screen of a topic that belongs to another user, reached from that
 * user's main page. They cover subscribing into one of the signed-in user's topics, chosen on a
 * wheel popup, and unsubscribing through a confirm dialog. openTopicOf waits for the page title
 * and then the topic name, so each test starts from a loaded screen. openWheel and latestPopup
 * find the popup through the Robolectric application shadow, and dragToNext feeds the wheel a
 * down, move and up touch sequence. The failure cases clear the application's cookie store, then
 * check the failure toast and that the subscription text has not changed.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.android.dream.ibooloo.view.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Another user's topic: subscribing it into one of my topics picked on the wheel, and unsubscribing. */
public class OtherTopicTest extends MoreScreensTestCase {

	/** From the user's main page, opens the topic it shows first, as the topic info button does. */
	private static TopicInformationOtherActivity openTopicOf(String userId, String topicName) throws Exception {
		final PersonMainActivity person = openPerson(userId);
		// The title must show the expected topic before the info button is tapped, so the tap
		// opens that topic.
		waitForText(person.getWindow().getDecorView(), R.id.textview_title, topicName);
		person.findViewById(R.id.textview_topic_info).performClick();
		TopicInformationOtherActivity topic = launch(nextStarted(person));
		waitForText(topic.getWindow().getDecorView(), R.id.textview_topic_name, topicName);
		return topic;
	}

	private static View screen(TopicInformationOtherActivity topic) {
		return topic.getWindow().getDecorView();
	}

	/** Taps the subscription row and waits for the wheel of my topics. */
	private static PopupWindow openWheel(TopicInformationOtherActivity topic) throws Exception {
		// The tap opens the wheel only while the topic is not subscribed. Once it is subscribed,
		// the same tap gives a confirm dialog, as the unsubscribe steps show.
		topic.findViewById(R.id.linearlayout_subscription).performClick();
		// The popup shows asynchronously, so the wait checks both that one exists and that it is
		// showing.
		waitFor(() -> latestPopup() != null && latestPopup().isShowing());
		PopupWindow wheel = latestPopup();
		View view = wheel.getContentView().findViewById(R.id.month);
		return wheel;
	}

	private static PopupWindow latestPopup() {
		// Reads the most recent popup window that Robolectric's application shadow recorded.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Drags the wheel up by one item, so the next topic comes to the middle. */
	private static void dragToNext(WheelView wheel) {
		// All three events share one down time t, as one gesture must, and their event times are
		// 50 ms apart.
		long t = SystemClock.uptimeMillis();
		// One item is taken as a fifth of the wheel's height. Moving 1.1 steps goes slightly past
		// one item. For a 250 px wheel, step is 50 and the finger ends at y = 100 - 55 = 45.
		float step = wheel.getHeight() / 5f;
		// x stays at 10, so the drag is vertical only.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100 - step * 1.1f, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100 - step * 1.1f, 0));
	}

	@Test
	public void subscribesIntoPickedTopicAndUnsubscribes() throws Exception {
		loginDemo();
		// Travel gives the wheel a second entry after Daily life, so one drag picks Travel.
		myTopic("Travel", "0");
		String[] bob = otherUser("bob@example.com", "Walks");
		TopicInformationOtherActivity topic = openTopicOf(bob[0], "Walks");
		assertEquals("将此主题订阅到", text(screen(topic), R.id.textview_subscription));
		// The topic starts with no subscribers and offers 将此主题订阅到, which means subscribe this
		// topic into.
		assertEquals("0", text(screen(topic), R.id.textview_topic_be_subscribed));

		PopupWindow wheel = openWheel(topic);
		WheelView view = (WheelView) wheel.getContentView().findViewById(R.id.month);
		dragToNext(view);
		wheel.getContentView().findViewById(R.id.btn_datetime_sure).performClick();
		waitForToast("订阅主题成功");
		// The row then names the chosen topic, and the subscriber count rises from 0 to 1.
		waitForText(screen(topic), R.id.textview_subscription, "取消订阅到:Travel");
		assertEquals("1", text(screen(topic), R.id.textview_topic_be_subscribed));

		// With a subscription in place, the same row gives a confirm dialog instead of the wheel.
		topic.findViewById(R.id.linearlayout_subscription).performClick();
		latestDialog().findViewById(R.id.textview_ok).performClick();
		waitForToast("取消订阅主题成功");
		waitForText(screen(topic), R.id.textview_subscription, "将此主题订阅到");
		assertEquals("0", text(screen(topic), R.id.textview_topic_be_subscribed));
	}

	@Test
	public void wheelOffersMyTopicsAsTheyAreWhenTapped() throws Exception {
		loginDemo();
		String[] bob = otherUser("bob@example.com", "Walks");
		TopicInformationOtherActivity topic = openTopicOf(bob[0], "Walks");
		// Travel is created after the topic screen has loaded, so the wheel must read the user's
		// topics when it is tapped rather than when the screen opened.
		myTopic("Travel", "0");

		PopupWindow wheel = openWheel(topic);
		WheelView view = (WheelView) wheel.getContentView().findViewById(R.id.month);
		dragToNext(view);
		wheel.getContentView().findViewById(R.id.btn_datetime_sure).performClick();
		waitForText(screen(topic), R.id.textview_subscription, "取消订阅到:Travel");
	}

	@Test
	public void failedSubscribeAndUnsubscribeAreToldAndChangeNothing() throws Exception {
		loginDemo();
		String[] bob = otherUser("bob@example.com", "Walks");
		String[] carol = otherUser("carol@example.com", "Runs");
		// Carol's topic is subscribed into Travel beforehand, so the second half starts already
		// subscribed.
		subscribe(carol[1], myTopic("Travel", "0"));

		TopicInformationOtherActivity topic = openTopicOf(bob[0], "Walks");
		IBoolooApplication.mCookieStore = null; // the session has ended
		PopupWindow wheel = openWheel(topic);
		// There is no drag here: the first entry is confirmed, and the request fails without a
		// session.
		wheel.getContentView().findViewById(R.id.btn_datetime_sure).performClick();
		waitForToast("订阅主题失败");
		assertEquals("将此主题订阅到", text(screen(topic), R.id.textview_subscription));

		// Signing in again gives a session for loading carol's topic.
		loginDemo();
		topic = openTopicOf(carol[0], "Runs");
		assertEquals("取消订阅到:Travel", text(screen(topic), R.id.textview_subscription));
		// The session is cleared only after the screen has loaded, so only the unsubscribe fails.
		IBoolooApplication.mCookieStore = null;
		topic.findViewById(R.id.linearlayout_subscription).performClick();
		latestDialog().findViewById(R.id.textview_ok).performClick();
		waitForToast("取消订阅主题失败");
		assertEquals("取消订阅到:Travel", text(screen(topic), R.id.textview_subscription));
	}
}
