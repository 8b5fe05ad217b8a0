/*
 * Tests paging and tapping on two diary lists that share one layout: my diaries, reached from the
 * More tab, and favourites, reached from the message tab. openFrom starts the main tabs, switches
 * to the tab, clicks the row and opens the screen it started. A first load shows 20 rows. Pulling
 * up appends the rest, and once nothing is left the list allows only pull from start. A tapped row
 * must start the diary view with that diary's id.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MyDiariesAndFavouritesTest extends DiaryListTestCase {

	/** Opens the screen that the row of the main screen's tab opens. */
	private static Activity openFrom(int radioButton, String tag, int row) throws Exception {
		MainTabActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		((RadioButton) main.findViewById(radioButton)).performClick();
		settle();
		// The tab's screen is looked up by its tag in the main screen's local activity manager.
		Activity tab = main.getLocalActivityManager().getActivity(tag);
		tab.findViewById(row).performClick();
		return open(started(tab));
	}

	private static PullToRefreshListView listOf(Activity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.listview_my_diary);
	}

	@Test
	public void myDiariesFromMorePageByPullUpAndOpenOne() throws Exception {
		logIn(EMAIL, PASSWORD);
		Activity screen = openFrom(R.id.radio_button4, "five", R.id.linearlayout_my_diary);
		PullToRefreshListView list = listOf(screen);
		// A first page holds 20 rows, newest first.
		assertEquals(20, rows(list));
		assertEquals("Day 22 of writing.", rowText(list, 0));
		pull(list, true);
		// Pulling up appends the remaining 2: 20 + 2 = 22.
		assertEquals(22, rows(list));
		assertEquals("Good morning, this is my first diary.", rowText(list, 21));
		pull(list, true);
		// With nothing left to load, the list allows only pull from start, and the count stays at
		// 22.
		assertEquals(Mode.PULL_FROM_START, list.getMode());
		assertEquals(22, rows(list));

		tapRow(list, 21);
		// Row 21, the last and oldest, is diary "3".
		assertEquals("3", started(screen).getStringExtra(DailyViewActivity.INTENT_KEY_DAILY_ID));
	}

	@Test
	public void favouritesFromMessagesPageByPullUpAndOpenOne() throws Exception {
		logIn(EMAIL, PASSWORD);
		// 21 diaries are liked, so the first page shows 20 and one pull-up adds the 21st.
		like(3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27);
		Activity screen = openFrom(R.id.radio_button1, "two", R.id.linearlayout_my_love);
		PullToRefreshListView list = listOf(screen);
		assertEquals(20, rows(list));
		// the latest liked first
		assertEquals("Day 18 of writing.", rowText(list, 0));
		pull(list, true);
		assertEquals(21, rows(list));
		// The 21st row sits at index 20.
		assertEquals("Good morning, this is my first diary.", rowText(list, 20));

		tapRow(list, 20);
		// The oldest liked diary, shown last, is diary "3".
		assertEquals("3", started(screen).getStringExtra(DailyViewActivity.INTENT_KEY_DAILY_ID));
	}

	@Test
	public void favouritesSayWhenThereAreNoneAndWarnWhenTheReplyIsNoList() throws Exception {
		logIn(EMAIL, PASSWORD);
		Activity screen = openFrom(R.id.radio_button1, "two", R.id.linearlayout_my_love);
		TextView empty = (TextView) screen.findViewById(R.id.textivew_listview_emptview);
		// The session user has liked nothing here, so the empty text shows.
		assertTrue(empty.isShown());
		assertEquals("您还没有喜欢的日记", empty.getText().toString());

		// the session is gone: the reply is an error, not a list of diaries
		IBoolooApplication.mCookieStore = null;
		// The reload button starts a new load with the session gone.
		screen.findViewById(R.id.imageview_reload).performClick();
		settle();
		assertEquals("网络不给力哦!", lastToast());
		// An error answer hides the empty text, so it is not taken for a list with no favourites.
		assertFalse(empty.isShown());
	}
}
