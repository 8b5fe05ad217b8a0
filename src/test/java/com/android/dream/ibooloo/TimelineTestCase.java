package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;


/**
 * Helpers shared by the tests of the main screen, the home timeline, one diary, comments and
 * retweets: a logged-in session, a second user, the pull gestures and the popups.
 */
public abstract class TimelineTestCase extends AppTestCase {
	private static CookieStore demoSession;
	private static CookieStore otherSession;

	@Before
	public void forgetOtherUser() {
		otherSession = null;
	}

	/** Does what LoginActivity does for the seed user: login, then getUserInfo into mUserBean. */
	protected static void logIn() throws Exception {
		logIn(EMAIL, PASSWORD);
	}

	/** Starts the main screen as the login screen does, and waits for the home tab's diaries. */
	protected static MainTabActivity startMain() throws Exception {
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// the home tab asks for its first page half a second after it starts
		idleFor(600);
		waitFor(() -> list(home(main)).getCount() > 2);
		return main;
	}

	protected static HomeMainActivity home(MainTabActivity main) {
		return (HomeMainActivity) main.getLocalActivityManager().getActivity("one");
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The served PullToRefreshListView's inner list, the one that reports item clicks. */
	protected static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Taps the row at this position of the list (its header rows counted, as the list counts). */
	protected static void tap(Activity a, int position) {
		ListView list = list(a);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** How many rows the list shows, its header and footer rows left out. */
	protected static int count(Activity a) {
		ListView list = list(a);
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the row at this position of the activity's list and starts the diary it opens, loaded. */
	protected static DailyViewActivity openDiary(Activity a, int position) throws Exception {
		tap(a, position);
		Intent open = nextStarted(a);
		assertEquals(DailyViewActivity.class.getName(), open.getComponent().getClassName());
		final DailyViewActivity diary = launch(open);
		waitFor(() -> text(diary, R.id.textview_diary_time).length() > 0);
		return diary;
	}

	/** Taps a link in a diary's text, as the diary's WebView hands it on. */
	protected static boolean tapLink(DailyViewActivity diary, String url) {
		WebView body = (WebView) diary.findViewById(R.id.webview);
		return shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, url);
	}

	/** The text of each row the list shows (its header and footer left out), as the adapter draws it. */
	protected static List<String> rows(Activity a) {
		ListView list = list(a);
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list)).trim());
		}
		return rows;
	}

	private static String text(View v) {
		if (v instanceof TextView) {
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				b.append(text(g.getChildAt(i)));
			}
		}
		return b.toString();
	}

	/**
	 * Pulls the list down from its top (down = true), or scrolls it to its end and pulls it up, as
	 * a finger would, far enough to let go into a refresh.
	 */
	protected static void pull(Activity a, int listId, boolean down) throws Exception {
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(listId);
		if (!down) {
			ListView list = list(a);
			list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
		}
		idleFor(100);
		float x = ptr.getWidth() / 2f;
		float from = down ? 10 : ptr.getHeight() - 10;
		float step = down ? 40 : -40;
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + i * step, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, from + 10 * step, 0));
	}

	/** The view with this id in the shown popup windows, or null. */
	protected static View popupView(int id) {
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && roots.get(i).isShown()) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Makes the app's requests from here on run as a second user, "other", who signs up (through
	 * the captcha) on first use; asDemo() switches back.
	 */
	protected static void asOther() throws Exception {
		demoSession = IBoolooApplication.mCookieStore;
		IBoolooApplication.mCookieStore = otherSession;
		if (otherSession == null) {
			signUp("other@example.com", "654321");
			otherSession = IBoolooApplication.mCookieStore;
		}
	}

	protected static void asDemo() {
		IBoolooApplication.mCookieStore = demoSession;
	}

	/** Creates a topic of the session user and gives its id. */
	protected static String createTopic(String name) throws Exception {
		return new JSONObject(WrapperInterFace.createTopic(caller(), name, "0")).getString("result");
	}

	/** Posts a diary into a topic of the session user. */
	protected static void post(String topicId, String text) throws Exception {
		JSONObject content = new JSONObject();
		content.put("content", text);
		assertTrue(WrapperInterFace.postDaily(caller(), topicId, content).contains("true"));
	}

	/** Writes a comment on a diary as the session user. */
	protected static void comment(String diaryId, String text) throws Exception {
		JSONObject content = new JSONObject();
		content.put("content", text);
		assertTrue(WrapperInterFace.replyMessage(caller(), diaryId, content).contains("true"));
	}
}
