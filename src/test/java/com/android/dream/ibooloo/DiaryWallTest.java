/*
 * Tests the diary wall tab against the people seed: the newest list paging up and refreshing down,
 * the wall switching between its newest and hot screens, the hot-by-category screen with its
 * category strip, and taps on rows that start a diary screen. Each test reaches the wall through
 * openWall and then fetches the wall's child screens from its LocalActivityManager by id
 * ("diarywallnewest", "diarywallhot", "diarywallhotbytype"). Likes, replies and posts go through
 * WrapperInterFace with caller(), so the backend data changes before a pull or a category tap
 * reloads a list. Rows are counted and read through the base class, which leaves out the
 * pull-to-refresh header and footer.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DiaryWallTest extends DiaryListTestCase {

	/** Logs in and opens the diary wall, the main screen's fourth tab. */
	private static DairywallMainActivity openWall() throws Exception {
		logIn(EMAIL, PASSWORD);
		MainTabActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		((RadioButton) main.findViewById(R.id.radio_button3)).performClick();
		// Lets the tab switch run and the wall start its own first child screen before the lookup
		// below.
		settle();
		// "four" is the id under which the main screen's LocalActivityManager keeps the wall tab.
		return (DairywallMainActivity) main.getLocalActivityManager().getActivity("four");
	}

	private static PullToRefreshListView listOf(Activity activity) {
		// The newest, hot and hot-by-type screens all use this same list id, so one lookup serves
		// all three.
		return (PullToRefreshListView) activity.findViewById(R.id.listview_my_diary);
	}

	@Test
	public void wallShowsNewestThenOlderPagesSwitchesToHotAndOpensADiary() throws Exception {
		DairywallMainActivity wall = openWall();
		// The likes come after the wall opened but before the hot tab is first shown, so the hot
		// list's first load already counts both.
		like(10, 3);
		DairywallNewestActivity newest = (DairywallNewestActivity) wall.getLocalActivityManager().getActivity("diarywallnewest");
		PullToRefreshListView list = listOf(newest);
		// The first page holds 20 of the 25 seed diaries, newest first, so diary 22 is on top.
		assertEquals(20, rows(list));
		assertEquals("Day 22 of writing.", rowText(list, 0));
		pull(list, true);
		// The pull up brings the last 5: 20 + 5 = 25, and row 24 is the oldest diary.
		assertEquals(25, rows(list));
		assertEquals("Back home, thanks @demo", rowText(list, 20));
		assertEquals("Good morning, this is my first diary.", rowText(list, 24));

		wall.findViewById(R.id.textview_tab_hot_dairy).performClick();
		settle();
		DairywallLikeActivity hot = (DairywallLikeActivity) wall.getLocalActivityManager().getActivity("diarywallhot");
		LinearLayout container = (LinearLayout) wall.findViewById(R.id.reContainer);
		// The wall shows a tab by putting its decor view last in reContainer, so a hot decor view
		// in that place proves the switch.
		assertSame(hot.getWindow().getDecorView(), container.getChildAt(container.getChildCount() - 1));
		PullToRefreshListView hotList = listOf(hot);
		assertEquals(2, rows(hotList));
		assertEquals("Off to the mountains.", rowText(hotList, 0));
		assertEquals("Good morning, this is my first diary.", rowText(hotList, 1));
		like(12);
		// Diary 12 was liked after the hot list loaded, so it only shows after this pull down: 2
		// rows become 3, with it listed first.
		pull(hotList, false);
		assertEquals(3, rows(hotList));
		assertEquals("Noodles for lunch.", rowText(hotList, 0));
		tapRow(hotList, 1);
		DailyViewActivity diary = open(started(hot));
		assertEquals("ann | Travel", ((TextView) diary.findViewById(R.id.textview_name_and_topic)).getText().toString());

		wall.findViewById(R.id.textview_tab_newest_dairy).performClick();
		settle();
		// Switching back re-attaches the same newest screen, whose list still holds the 25 rows,
		// so row 24 is still diary 3.
		assertSame(newest.getWindow().getDecorView(), container.getChildAt(container.getChildCount() - 1));
		tapRow(list, 24);
		assertEquals("3", started(newest).getStringExtra(DailyViewActivity.INTENT_KEY_DAILY_ID));
	}

	@Test
	public void newestStopsPagingAtAnEmptyPageAndPullDownPutsANewDiaryOnTop() throws Exception {
		DairywallMainActivity wall = openWall();
		PullToRefreshListView list = listOf(wall.getLocalActivityManager().getActivity("diarywallnewest"));
		pull(list, true);
		assertEquals(25, rows(list));
		pull(list, true);
		// The second pull up gets an empty page, so the list keeps only pull down and its count
		// stays at 25.
		assertEquals(Mode.PULL_FROM_START, list.getMode());
		assertEquals(25, rows(list));

		WrapperInterFace.postDaily(caller(), "2", new JSONObject().put("content", "Fresh news."));
		// the wall asks for the diaries older than now, to the second
		Thread.sleep(1000);
		// The pull down reloads from the top: 26 rows, the new post first and the former top
		// second.
		pull(list, false);
		assertEquals(26, rows(list));
		assertEquals("Fresh news.", rowText(list, 0));
		assertEquals("Day 22 of writing.", rowText(list, 1));
	}

	@Test
	public void hotByCategoryStartedInTheWallListsTheFirstCategoryAndSwitches() throws Exception {
		DairywallMainActivity wall = openWall();
		like(10);
		// One like on 10 and one reply on 4 give the two categories different leaders: diary 10 in
		// the first, diary 4 in the second.
		WrapperInterFace.replyMessage(caller(), "4", new JSONObject().put("content", "Nice park."));
		// shown in the wall as its tabs are
		LinearLayout container = (LinearLayout) wall.findViewById(R.id.reContainer);
		// Removing the newest screen's view first leaves the hot-by-type view as the only tab view
		// in the container.
		container.removeViewAt(container.getChildCount() - 1);
		container.addView(wall.getLocalActivityManager().startActivity("diarywallhotbytype", new Intent(wall, DairywallHotActivity.class))
				.getDecorView(), new LinearLayout.LayoutParams(-1, -1));
		DairywallHotActivity hot = (DairywallHotActivity) wall.getLocalActivityManager().getActivity("diarywallhotbytype");
		PullToRefreshListView list = listOf(hot);
		assertListToldOfItsData(list.getRefreshableView());
		settle();
		LinearLayout types = (LinearLayout) wall.findViewById(R.id.linearlayout_hot_type);
		assertEquals(View.VISIBLE, wall.findViewById(R.id.linearlayout_hot_type_wrapper).getVisibility());
		// The strip has three entries; only the first two labels are checked.
		assertEquals(3, types.getChildCount());
		assertEquals("喜欢最多", typeButton(types, 0).getText().toString());
		assertEquals("评论最多", typeButton(types, 1).getText().toString());
		assertEquals(25, rows(list));
		assertEquals("Off to the mountains.", rowText(list, 0));
		// fewer than a page (30): nothing more to pull up
		assertEquals(Mode.PULL_FROM_START, list.getMode());

		// six more: a full page (30) in the next category, and a second page
		for (int i = 0; i < 6; i++) {
			WrapperInterFace.postDaily(caller(), "2", new JSONObject().put("content", "More " + i));
		}
		typeButton(types, 1).performClick();
		assertListToldOfItsData(list.getRefreshableView());
		settle();
		// 25 + 6 = 31 diaries: the first page fills 30, so the list allows both pulls, and the
		// pull up below brings the 31st.
		assertEquals(30, rows(list));
		assertEquals(Mode.BOTH, list.getMode());
		assertTrue(rowText(list, 0).startsWith("A walk in the park today."));
		tapRow(list, 0);
		// Row 0 of the second category is diary 4, the one replied to at the start.
		assertEquals("4", started(hot).getStringExtra(DailyViewActivity.INTENT_KEY_DAILY_ID));
		pull(list, true);
		assertEquals(31, rows(list));
	}

	private static TextView typeButton(LinearLayout types, int index) {
		return (TextView) types.getChildAt(index).findViewById(R.id.textview_item_dairywall_type);
	}
}
