package com.android.dream.ibooloo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * What the message screens' tests share: a logged-in session (got as LoginActivity gets it), other
 * users who write to the session user through the app's own client calls, the main screen's
 * message tab, and a user's pull-down on a list.
 */
public abstract class MessagesTestCase extends AppTestCase {

	/** Another user of the stand-in, with his own session. */
	protected static class Account {
		String id, name, topic;
		CookieStore store;
	}

	/**
	 * Registers a user with a first topic (as RegisterActivity and InitActivity do) in a session of
	 * his own, leaving the current session as it was.
	 */
	protected static Account register(String email) throws Exception {
		CookieStore saved = IBoolooApplication.mCookieStore;
		signUp(email, PASSWORD);
		Activity a = caller();
		Account account = new Account();
		account.store = IBoolooApplication.mCookieStore;
		account.name = email.substring(0, email.indexOf('@'));
		String result = WrapperInterFace.initFirstPages(a, account.name, "Days of " + account.name);
		assertTrue(result, result.contains("result"));
		account.id = ((JSONObject) new JSONObject(WrapperInterFace.getUserInfo(a, null)).get("result")).getString("id");
		account.topic = new JSONObject(WrapperInterFace.getTopics(a, null)).getJSONArray("result").getJSONObject(0).getString("id");
		IBoolooApplication.mCookieStore = saved;
		return account;
	}

	protected interface Call {
		String run(Activity a) throws Exception;
	}

	/** Makes one client call in the account's session, and checks the backend took it. */
	protected static void as(Account account, Call call) throws Exception {
		CookieStore saved = IBoolooApplication.mCookieStore;
		IBoolooApplication.mCookieStore = account.store;
		try {
			String result = call.run(caller());
			assertTrue(result, result.contains("result"));
		} finally {
			IBoolooApplication.mCookieStore = saved;
		}
	}

	/** The id of the account's newest diary. */
	protected static String newestDiary(Account account) throws Exception {
		String result = WrapperInterFace.getUserDiaryList(caller(), account.id, 0, 20, "sender", true);
		return ((JSONObject) new JSONObject(result).get("result")).getJSONArray("tweets").getJSONObject(0).getString("id");
	}

	/** Waits for the clock's next second, so that what comes next has a later time than what came before. */
	protected static void nextSecond() throws InterruptedException {
		long now = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == now) {
			Thread.sleep(20);
		}
	}

	protected static JSONObject content(String text) throws Exception {
		return new JSONObject().put("content", text);
	}

	/** The intent of the screen the activity started next. */
	protected static Intent next(final Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the activity the intent names, as AppTestCase.launch does, letting its first load finish before it is shown. */
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		return open(intent, false);
	}

	/** As open(intent), and with checkList, checks that the first load of the screen's list told the list of its rows. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Intent intent, boolean checkList) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (checkList) {
			assertListToldOfItsData(list(controller.get()).getRefreshableView());
		}
		workersDone();
		return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
	}

	/** Starts the main screen, waits for its notice counts, and opens the message tab. */
	protected static MessageMainActivity openMessageTab() throws Exception {
		final MainTabActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		waitFor(() -> MainTabActivity.mTextViewNoticeNum.getText().length() > 0);
		main.findViewById(R.id.radio_button1).performClick();
		workersDone();
		return (MessageMainActivity) main.getLocalActivityManager().getActivity("two");
	}

	/** Taps a category of the message tab and starts the screen it opens. */
	protected static <T extends Activity> T openFromMessageTab(int row) throws Exception {
		MessageMainActivity hub = openMessageTab();
		hub.findViewById(row).performClick();
		return open(next(hub), true);
	}

	/** Waits for the list's load to end (its refresh header is reset). */
	protected static void waitLoaded(final PullToRefreshListView list) throws Exception {
		waitFor(() -> !list.isRefreshing());
		idleFor(500);
	}

	/** Drags the list down past its header and lets go, as a user pulls to refresh. */
	protected static void pullDown(PullToRefreshListView list) throws Exception {
		waitLoaded(list);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float[] ys = { 10, 60, 70, 600, 600 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], x, ys[i], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		assertTrue("pull-down did not start a refresh", list.isRefreshing());
		assertListToldOfItsData(list.getRefreshableView());
		waitLoaded(list);
	}

	/** The screen's pull-to-refresh list (the list screens all give it the same id). */
	protected static PullToRefreshListView list(Activity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.listview_my_diary);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The "nothing here yet" view a list screen adds under its list. */
	protected static View emptyView(Activity activity) {
		return (View) activity.findViewById(R.id.textivew_listview_emptview).getParent();
	}

	/** A view of the popup the app opened last. */
	protected static View popup(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The text each row of the list shows in the given view, top to bottom. */
	protected static List<String> rows(PullToRefreshListView list, int textView) {
		ListView inner = list.getRefreshableView();
		ListAdapter adapter = ((HeaderViewListAdapter) inner.getAdapter()).getWrappedAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, inner).findViewById(textView)).getText().toString());
		}
		return texts;
	}

	/** The row the list shows for data row i, as laid out on screen. */
	protected static View shownRow(PullToRefreshListView list, int i) throws Exception {
		idleFor(100);
		ListView inner = list.getRefreshableView();
		return inner.getChildAt(i + 1 - inner.getFirstVisiblePosition());
	}

	/** Taps data row i of the list (the list's own header row comes first). */
	protected static void tapRow(PullToRefreshListView list, int i) {
		ListView inner = list.getRefreshableView();
		View row = inner.getAdapter().getView(i + 1, null, inner);
		inner.performItemClick(row, i + 1, i + 1);
	}
}
