/*
 * Robolectric tests of a person's main page and of the page by name. The main page opens when the
 * author's name on a diary is tapped; the page by name opens from an at: link in the diary's web
 * view. They check profile texts, the topic menu, the diary list and its pull-to-refresh mode,
 * subscribing through the picker popup, and the profile counts. Helpers open a diary by id through
 * an Intent extra. Each later step takes the intent the current activity started and opens it.
 * openMention finds the first at: href in the HTML the WebView was last given and passes it to the
 * WebViewClient, as a tap on the link would.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PersonPageTest extends DiaryListTestCase {

	/** Opens this diary, as a list's tap does, and waits until it shows. */
	private static DailyViewActivity openDiary(int id) throws Exception {
		// The diary id goes in as a String, the same type the list-tap assertions read the extra
		// back as.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyViewActivity.class)
				.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID, String.valueOf(id));
		return open(intent);
	}

	/** Taps the author's name on the diary and opens their page. */
	private static PersonMainActivity openAuthor(DailyViewActivity diary) throws Exception {
		diary.findViewById(R.id.textview_name_and_topic).performClick();
		// started(diary) is the intent the tap asked the diary screen to start.
		return open(started(diary));
	}

	/** Taps the at: link in the diary's text and opens the page it names. */
	private static PersonMainByNameActivity openMention(DailyViewActivity diary) throws Exception {
		WebView body = (WebView) diary.findViewById(R.id.webview);
		// Reads the HTML that Robolectric recorded from the last loadDataWithBaseURL call. The
		// group captures the at: URL up to the closing quote.
		Matcher link = Pattern.compile("href=\"(at:[^\"]+)\"").matcher(shadowOf(body).getLastLoadDataWithBaseURL().data);
		// Fails the test if the diary holds no at: link.
		assertTrue(link.find());
		// Hands the URL to the screen's WebViewClient as a tapped link would, and the diary screen
		// then starts the page by name.
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, link.group(1));
		return open(started(diary));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static PullToRefreshListView listOf(Activity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.listview_my_diary);
	}

	/** Taps the page's subscribe icon and confirms the topic the picker offers first. */
	private static void subscribe(Activity page) throws Exception {
		// The picker is not moved, so its first topic is the one confirmed.
		page.findViewById(R.id.imageview_subscription).performClick();
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		picker.getContentView().findViewById(R.id.btn_datetime_sure).performClick();
		settle();
	}

	/** Opens the page's menu of topics and taps the one at this position. */
	private static void chooseTopic(Activity page, int position) throws Exception {
		page.findViewById(R.id.textview_choose_topic).performClick();
		tap((ListView) page.findViewById(R.id.listview_topic), position);
	}

	@Test
	public void personPageShowsProfileTopicsAndDiariesOpensOneAndSubscribesATopic() throws Exception {
		logIn(EMAIL, PASSWORD);
		// Diary 11's author is ann. Her page starts on Travel, which has two diaries.
		PersonMainActivity page = openAuthor(openDiary(11));
		PullToRefreshListView list = listOf(page);
		assertEquals(2, rows(list));
		assertEquals("Travel", text(page, R.id.textview_title));
		assertEquals("ann", text(page, R.id.textview_user_name));
		assertEquals("Likes to travel.", text(page, R.id.textview_user_intro));
		assertEquals("Back home, thanks @demo", rowText(list, 0));
		// On someone else's page the create-topic text is empty.
		assertEquals("", text(page, R.id.textview_create_new_topic));
		// The topic menu offers two topics, Travel and Food.
		assertEquals(2, ((ListView) page.findViewById(R.id.listview_topic)).getCount());
		// an empty page ends pull-up for Travel, and Food brings it back
		pull(list, true);
		// PULL_FROM_START leaves only pull-down refresh.
		assertEquals(Mode.PULL_FROM_START, list.getMode());

		subscribe(page);
		assertEquals("订阅主题成功", lastToast());
		// On success the subscribe icon is hidden for Travel.
		assertEquals(View.GONE, page.findViewById(R.id.imageview_subscription).getVisibility());

		chooseTopic(page, 1);
		// Choosing Food reloads the list with its one diary and brings pull-up back. The icon
		// shows again, because only Travel was subscribed.
		assertEquals(Mode.BOTH, list.getMode());
		assertEquals(1, rows(list));
		assertEquals("Noodles for lunch.", rowText(list, 0));
		assertEquals("Food", text(page, R.id.textview_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.imageview_subscription).getVisibility());
		tapRow(list, 0);
		// Food's only row opens diary 12.
		assertEquals("12", started(page).getStringExtra(DailyViewActivity.INTENT_KEY_DAILY_ID));

		page.findViewById(R.id.linearlayout_user).performClick();
		PersonalInformationActivity profile = open(started(page));
		// The counts are three diaries and two topics, and one subscription, the one just made.
		assertEquals("3", text(profile, R.id.textview_diary_total));
		assertEquals("2", text(profile, R.id.textview_topic_total));
		assertEquals("1", text(profile, R.id.textview_topic_subscription_total));

		// the backend holds the subscription: Travel, opened again, offers none
		PersonMainActivity again = openAuthor(openDiary(11));
		assertEquals(2, rows(listOf(again)));
		assertEquals(View.GONE, again.findViewById(R.id.imageview_subscription).getVisibility());
	}

	@Test
	public void ownPageOffersANewTopicNotASubscriptionAndPagesByPullUp() throws Exception {
		logIn(EMAIL, PASSWORD);
		// Diary 31 belongs to the signed-in user, so the subscribe icon is hidden.
		PersonMainActivity page = openAuthor(openDiary(31));
		PullToRefreshListView list = listOf(page);
		// The first load holds 20 rows and one pull-up adds the other 2. The oldest diary ends up
		// as the last row, index 21.
		assertEquals(20, rows(list));
		assertEquals("demo", text(page, R.id.textview_user_name));
		assertEquals(View.GONE, page.findViewById(R.id.imageview_subscription).getVisibility());
		pull(list, true);
		assertEquals(22, rows(list));
		assertEquals("Good morning, this is my first diary.", rowText(list, 21));

		// An own page offers + 创建新主题 (create new topic), and tapping it starts
		// CreateNewTopicActivity.
		assertEquals("+ 创建新主题", text(page, R.id.textview_create_new_topic));
		page.findViewById(R.id.textview_create_new_topic).performClick();
		assertEquals(CreateNewTopicActivity.class.getName(), started(page).getComponent().getClassName());
	}

	@Test
	public void subscribingWithoutASessionSaysItFailed() throws Exception {
		logIn(EMAIL, PASSWORD);
		PersonMainActivity page = openAuthor(openDiary(11));
		assertEquals(2, rows(listOf(page)));
		// Clearing the cookie store ends the session, so the subscribe fails and the icon stays
		// visible.
		IBoolooApplication.mCookieStore = null;
		subscribe(page);
		assertEquals("订阅主题失败", lastToast());
		assertEquals(View.VISIBLE, page.findViewById(R.id.imageview_subscription).getVisibility());
	}

	@Test
	public void pageByNameFromAnAtLinkShowsThePersonTheirTopicsAndSubscribes() throws Exception {
		logIn(EMAIL, PASSWORD);
		// Diary 13 links to ann. The page by name starts on her whole timeline of three diaries,
		// while the title shows Travel.
		PersonMainByNameActivity page = openMention(openDiary(13));
		PullToRefreshListView list = listOf(page);
		assertEquals(3, rows(list));
		assertEquals("Travel", text(page, R.id.textview_title));
		assertEquals("ann", text(page, R.id.textview_user_name));
		assertEquals("Noodles for lunch.", rowText(list, 0));
		assertEquals(2, ((ListView) page.findViewById(R.id.listview_topic)).getCount());

		chooseTopic(page, 0);
		// Choosing Travel narrows the list to its two diaries.
		assertEquals(2, rows(list));
		assertEquals("Back home, thanks @demo", rowText(list, 0));
		// the whole timeline ended pull-up; the topic pages on through its own diaries
		assertEquals(Mode.BOTH, list.getMode());
		// A pull-up on the topic adds nothing, so there are still two rows.
		pull(list, true);
		assertEquals(2, rows(list));
		tapRow(list, 1);
		assertEquals("10", started(page).getStringExtra(DailyViewActivity.INTENT_KEY_DAILY_ID));

		subscribe(page);
		// This page's success toast is worded differently from PersonMainActivity's.
		assertEquals("订阅成功", lastToast());
		assertEquals(View.GONE, page.findViewById(R.id.imageview_subscription).getVisibility());

		// the icon follows the chosen topic: Food is not subscribed yet
		chooseTopic(page, 1);
		assertEquals("Food", text(page, R.id.textview_title));
		assertEquals(View.VISIBLE, page.findViewById(R.id.imageview_subscription).getVisibility());
		subscribe(page);
		assertEquals("订阅成功", lastToast());
		assertEquals(View.GONE, page.findViewById(R.id.imageview_subscription).getVisibility());
		// Going back to Travel keeps the icon hidden, because Travel was subscribed first.
		chooseTopic(page, 0);
		assertEquals(View.GONE, page.findViewById(R.id.imageview_subscription).getVisibility());
	}

	@Test
	public void ownPageByNameThenAnothersLeavesTheSignedInUserAsHeWas() throws Exception {
		logIn(EMAIL, PASSWORD);
		// Diary 11's at: link names demo, the signed-in user, so the page by name shows demo's own
		// 22 diaries over two loads.
		PersonMainByNameActivity own = openMention(openDiary(11));
		assertEquals("demo", text(own, R.id.textview_user_name));
		assertEquals(20, rows(listOf(own)));
		pull(listOf(own), true);
		assertEquals(22, rows(listOf(own)));
		PersonMainByNameActivity other = openMention(openDiary(13));
		assertEquals("ann", text(other, R.id.textview_user_name));
		// Opening another person's page must leave the signed-in user's name and intro unchanged.
		assertEquals("demo", IBoolooApplication.mUserBean.getName());
		assertEquals("Writes a diary every day.", IBoolooApplication.mUserBean.getIntro());
	}

	@Test
	public void pageByNameForANameNobodyHasShowsTheReply() throws Exception {
		// ann renames herself, so the at: link in demo's older diary names nobody
		logIn("ann@example.com", "654321");
		WrapperInterFace.updateUserInfo(caller(), "anna", "", "Likes to travel.", "travel");
		// the name is sent whole: "anna&co" is nobody, not anna
		assertTrue(WrapperInterFace.getUserInfoAllByName(caller(), "anna&co", 0, 20).contains("用户不存在"));
		// Clearing the cookies drops ann's session before demo signs in.
		IBoolooApplication.mCookieStore = null;
		logIn(EMAIL, PASSWORD);
		openMention(openDiary(13));
		// The page by name shows the backend's not-found reply as a toast.
		assertEquals("用户不存在", lastToast());
	}
}
