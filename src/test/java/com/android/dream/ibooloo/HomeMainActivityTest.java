/*
 * Tests the home tab, the timeline of the session user's diaries and of the topics they subscribe
 * to, using the TimelineTestCase helpers to log in, switch the session between demo and other,
 * post and open the main screen. It covers the rows and opening a diary, paging by pulls until an
 * empty page is reached, and the slide menu's topic list, with a topic created from the menu and
 * topics picked in it. The menu helpers read the slide menu's list through its adapter, building
 * each row's view to read the topic name.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class HomeMainActivityTest extends TimelineTestCase {

	@Test
	public void showsMyDiariesAndFollowedOnesAndATapOpensTheDiary() throws Exception {
		logIn();
		asOther();
		String otherDays = createTopic("Other days");
		post(otherDays, "Other's day");
		asDemo();
		// Subscribing demo to other's new topic brings other's diary into demo's timeline, on top
		// as the newest.
		WrapperInterFace.subscriptionTopic(caller(), otherDays, "2");
		HomeMainActivity home = home(startMain());
		List<String> rows = rows(home);
		// The rows are other's post plus demo's three seed diaries; row 3, the oldest, is the one
		// opened below.
		assertEquals(4, rows.size());
		assertTrue(rows.get(0).startsWith("other | Other days: Other's day"));
		assertTrue(rows.get(1).startsWith("demo | Daily life: Third day of writing, still going."));
		assertTrue(rows.get(2).startsWith("demo | Daily life: A walk in the park today."));

		DailyViewActivity diary = openDiary(home, 3);
		assertEquals("2024-05-02 09:30:00", text(diary, R.id.textview_diary_time));
		assertEquals("demo | Daily life", text(diary, R.id.textview_name_and_topic));
	}

	@Test
	public void pullingDownBringsNewerDiariesAndPullingUpOlderOnesUntilNoneAreLeft() throws Exception {
		logIn();
		for (int i = 0; i < 20; i++) {
			// 20 posts plus the 3 seed diaries make 23, and the first page shows only the newest
			// 20.
			post("2", "Day " + i);
		}
		final HomeMainActivity home = home(startMain());
		assertEquals(20, rows(home).size());

		post("2", "Fresh news");
		pull(home, R.id.listview_my_diary, true);
		assertListToldOfItsData(list(home));
		// Loading runs off the main thread, so this polls until the fresh post joins the 20 rows.
		waitFor(() -> count(home) == 21);
		assertTrue(rows(home).get(0).startsWith("demo | Daily life: Fresh news"));
		assertTrue(rows(home).get(1).startsWith("demo | Daily life: Day 19"));

		pull(home, R.id.listview_my_diary, false);
		assertListToldOfItsData(list(home));
		// The older page adds the 3 remaining seed diaries, 21 + 3 = 24, the last being the seed's
		// first diary.
		waitFor(() -> count(home) == 24);
		assertTrue(rows(home).get(23).startsWith("demo | Daily life: Good morning, this is my first diary."));

		// an empty page leaves only the pull down
		final PullToRefreshListView ptr = (PullToRefreshListView) home.findViewById(R.id.listview_my_diary);
		pull(home, R.id.listview_my_diary, false);
		// Polls the mode because the empty page is only seen once the worker's reply arrives.
		waitFor(() -> ptr.getMode() == PullToRefreshBase.Mode.PULL_FROM_START);
		assertEquals(24, rows(home).size());
	}

	@Test
	public void theMenuPicksATopicAndATopicCreatedFromItJoinsIt() throws Exception {
		logIn();
		final HomeMainActivity home = home(startMain());
		home.findViewById(R.id.textview_choose_topic).performClick();
		assertTrue(MainTabActivity.slidemenu.getMenu().isShown());
		// The menu lists the all-diaries entry first, then the user's topics.
		assertEquals("[所有日记, Daily life]", topics().toString());

		MainTabActivity.slidemenu.getMenu().findViewById(R.id.textview_create_new_topic).performClick();
		assertFalse(MainTabActivity.slidemenu.getMenu().isShown());
		ShadowActivity.IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
		// The create-topic screen is started for a result with request code 11; below, the test
		// launches it and hands the creator's result code back by hand, with no data.
		assertEquals(11, create.requestCode);
		final Activity creator = launch(create.intent);
		((EditText) creator.findViewById(R.id.edittext_topic_name)).setText("Travel");
		creator.findViewById(R.id.textview_ok).performClick();
		waitFor(() -> creator.isFinishing());
		shadowOf(home).receiveResult(create.intent, shadowOf(creator).getResultCode(), null);
		assertListToldOfItsData(menuTopics());
		// Polls until the menu has reloaded with the new topic as its third entry.
		waitFor(() -> topics().size() == 3);
		assertEquals("[所有日记, Daily life, Travel]", topics().toString());

		home.findViewById(R.id.textview_choose_topic).performClick();
		// Position 2 is the new topic, which has no diaries yet, so the list shows its empty view
		// and no rows.
		pick(2);
		assertListToldOfItsData(list(home));
		assertFalse(MainTabActivity.slidemenu.getMenu().isShown());
		assertEquals("Travel", text(home, R.id.textview_title));
		waitFor(() -> home.findViewById(R.id.textivew_listview_emptview).isShown());
		assertEquals("此主题没有日记", text(home, R.id.textivew_listview_emptview));
		assertEquals(0, rows(home).size());

		home.findViewById(R.id.textview_choose_topic).performClick();
		// Position 0 is the all-diaries entry, which brings back the three seed diaries and hides
		// the empty view.
		pick(0);
		assertEquals("所有日记", text(home, R.id.textview_title));
		waitFor(() -> count(home) == 3);
		assertFalse(home.findViewById(R.id.textivew_listview_emptview).isShown());
	}

	private static ListView menuTopics() {
		return (ListView) MainTabActivity.slidemenu.getMenu().findViewById(R.id.listview_topic);
	}

	private static List<String> topics() {
		ListView menu = menuTopics();
		List<String> names = new ArrayList<String>();
		// Checking the adapter for null leaves the list empty, instead of failing, while the menu
		// has not loaded its topics.
		for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
			names.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.textview_item_topic_name)).getText().toString());
		}
		return names;
	}

	private static void pick(int position) {
		ListView menu = menuTopics();
		// The built row serves as the clicked view, and the position is passed as the item id too.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
	}
}
