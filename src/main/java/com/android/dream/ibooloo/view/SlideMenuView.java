/*
 * Activity holding a LinearLayout field that get_list_view returns as is.
 */
package com.android.dream.ibooloo.view;

import android.app.Activity;
import android.widget.LinearLayout;

public class SlideMenuView extends Activity {

	private LinearLayout mLinearLayoutTopic;
	
	public LinearLayout get_list_view() {
		return mLinearLayoutTopic;
	}
}
