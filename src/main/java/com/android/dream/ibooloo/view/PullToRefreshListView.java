package com.android.dream.ibooloo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The drafts list. It is a plain ListView: drafts come from the local database and have no
 * pull-to-refresh header, so finishing a refresh has nothing to reset.
 */
public class PullToRefreshListView extends ListView {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Called after the list's data has been reloaded.
	 */
	public void onRefreshComplete() {
	}
}
