package com.android.dream.ibooloo;


import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.handmark.pulltorefresh.library.PullToRefreshListView;


import org.junit.After;
import org.junit.Before;

import backend.Backend;

/**
 * For the tests of the diary lists (walls, my diaries, favourites, a person's page): runs against
 * people-seed.txt (demo with 22 diaries, and ann with topics Travel and Food), and gives the steps
 * those tests share: logging in, liking, waiting for the screens' threads, pulling a list, tapping
 * a row.
 */
public abstract class DiaryListTestCase extends AppTestCase {
	private static final String APP = "com.android.dream.ibooloo.";
	private static final String SEED = "src/test/resources/com/android/dream/ibooloo/people-seed.txt";

	@Before
	public void loadPeopleSeed() {
		System.setProperty("backend.seed", SEED);
		Backend.reset();
	}

	@After
	public void restoreSeed() {
		System.clearProperty("backend.seed");
		Backend.reset();
	}

	/** Starts the activity that the intent names, as launch does, and lets what it handed the main thread run. */
	protected static <T extends Activity> T open(Intent intent) throws Exception {
		T activity = launch(intent);
		settle();
		return activity;
	}

	/** The intent of the activity that this one started. */
	protected static Intent started(Activity activity) throws Exception {
		settle();
		return nextStarted(activity);
	}

	/** The session user likes these diaries, in this order. */
	protected static void like(int... ids) {
		Activity activity = caller();
		for (int id : ids) {
			WrapperInterFace.favoriteMessage(activity, String.valueOf(id));
		}
	}

	/** How many diaries the list shows (its rows without the pull-to-refresh header and footer). */
	protected static int rows(PullToRefreshListView list) {
		ListView inner = list.getRefreshableView();
		return inner.getCount() - inner.getHeaderViewsCount() - inner.getFooterViewsCount();
	}

	/** The text that the list's row for its diary number row (from 0) shows. */
	protected static String rowText(PullToRefreshListView list, int row) {
		ListView inner = list.getRefreshableView();
		View view = inner.getAdapter().getView(row + inner.getHeaderViewsCount(), null, inner);
		return ((TextView) view.findViewById(R.id.textview_item_diary_content)).getText().toString();
	}

	/** Drags the list as a finger does: up from its end to load more, or down from its top to refresh. */
	protected static void pull(PullToRefreshListView list, boolean up) throws Exception {
		ListView inner = list.getRefreshableView();
		inner.setSelection(up ? inner.getCount() - inner.getFooterViewsCount() - 1 : 0);
		idleFor(100);
		// rows may grow as their pictures come in, so scroll until the end is in view
		for (int i = 0; i < 5 && (i == 0 || up && inner.getChildAt(inner.getChildCount() - 1).getBottom() > inner.getHeight()); i++) {
			inner.scrollListBy(up ? inner.getHeight() : -inner.getHeight());
			idleFor(100);
		}
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = up ? list.getHeight() - 10f : 10f, step = up ? -60f : 60f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
		assertListToldOfItsData(inner);
		settle();
	}

	/** Taps the list's row for its diary number row (from 0). */
	protected static void tapRow(PullToRefreshListView list, int row) throws Exception {
		ListView inner = list.getRefreshableView();
		tap(inner, row + inner.getHeaderViewsCount());
	}

	/** Taps the row at this position of the list (the position the app's listener gets). */
	protected static void tap(ListView list, int position) throws Exception {
		settle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}
}
