/*
 * Robolectric tests of retweeting a diary from its view screen into one of the user's topics. The
 * topic is chosen on a wheel in a popup and confirmed with its sure button. After a successful
 * retweet, the home list, pulled down, shows the new diary on top. Opening it shows the original
 * as its parent. A retweet that the server refuses shows the server's message and keeps the screen
 * open.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;

import java.util.List;

import org.junit.Test;

public class RetweetDiaryActivityTest extends TimelineTestCase {

	@Test
	public void aRetweetIntoATopicPickedOnTheWheelShowsTheOriginalAsItsParent() throws Exception {
		logIn();
		createTopic("Travel");
		final HomeMainActivity home = home(startMain());
		final Activity retweet = openRetweet(home, 2);
		retweet.findViewById(R.id.textview_retweet).performClick();
		// Retweeting before a topic is chosen is refused on the spot.
		assertEquals("请选择一个主题再传阅日记", lastToast());

		retweet.findViewById(R.id.textview_choose_topic).performClick();
		// Dragging the wheel up by 60 pixels moves its selection off the first topic, so "Travel"
		// is chosen when confirmed.
		drag(popupView(R.id.month), -60);
		popupView(R.id.btn_datetime_sure).performClick();
		assertEquals("Travel", text(retweet, R.id.textview_choose_topic));
		((EditText) retweet.findViewById(R.id.edittext_post_message)).setText("Look at this");
		retweet.findViewById(R.id.textview_retweet).performClick();
		waitFor(() -> retweet.isFinishing());
		assertEquals("传阅成功", lastToast());

		pull(home, R.id.listview_my_diary, true);
		// The home list held three diaries, so the retweet makes it four.
		waitFor(() -> count(home) == 4);
		List<String> rows = rows(home);
		assertTrue(rows.get(0).startsWith("demo | Travel: Look at this"));
		// The retweet's row also carries the text of the original, shown as its parent.
		assertTrue(rows.get(0).contains("demo | Daily life: A walk in the park today."));
		DailyViewActivity diary = openDiary(home, 1);
		assertEquals("demo | Travel", text(diary, R.id.textview_name_and_topic));
		assertTrue(diary.findViewById(R.id.linearlayout_daily_parent).isShown());
		assertEquals("demo | Daily life", text(diary, R.id.textview_name_and_topic_parent));
		assertFalse(diary.findViewById(R.id.imageview_favorite).isShown());
	}

	@Test
	public void aRetweetTheServerRefusesShowsItsMessage() throws Exception {
		logIn();
		final Activity retweet = openRetweet(home(startMain()), 2);
		// Diary "4", the one opened at position 2, is deleted after the screen opened, so the
		// server refuses the retweet.
		WrapperInterFace.deleteDaily(caller(), "4");
		retweet.findViewById(R.id.textview_choose_topic).performClick();
		// Confirming without turning the wheel picks its first entry, "Daily life".
		popupView(R.id.btn_datetime_sure).performClick();
		assertEquals("Daily life", text(retweet, R.id.textview_choose_topic));
		retweet.findViewById(R.id.textview_retweet).performClick();
		waitFor(() -> "日记不存在".equals(lastToast()));
		assertFalse(retweet.isFinishing());
	}

	/** Opens the diary at this position of the home list and its retweet screen, topics loaded. */
	private static Activity openRetweet(HomeMainActivity home, int position) throws Exception {
		DailyViewActivity diary = openDiary(home, position);
		diary.findViewById(R.id.imageview_retweet).performClick();
		Intent retweet = nextStarted(diary);
		assertEquals(RetweetDiaryActivity.class.getName(), retweet.getComponent().getClassName());
		Activity screen = launch(retweet);
		// Waiting lets the topic list finish loading before the test opens the wheel.
		settle();
		return screen;
	}

	/** Drags the view vertically by dy pixels, as a finger would. */
	private static void drag(View view, float dy) {
		// The drag starts at the centre of the view so that it lands inside it.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up are spaced 50 ms apart, so the view sees one continuous drag over time
		// rather than a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
	}
}
