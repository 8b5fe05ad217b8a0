/*
 * Shows a two-tab diary wall that embeds one child activity at a time inside reContainer through
 * the ActivityGroup's local activity manager. onCreate opens the newest tab, and the click
 * listener swaps in the newest or hot child page when the other tab is tapped. The active tab is
 * kept as an int under CURRENT_MODE in this activity's private preferences, written through the
 * shared editor. onResume reads that value back to restore which tab label shows as selected.
 */
package com.android.dream.ibooloo;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DairywallMainActivity extends ActivityGroup{
	
	/**
	 * Preference key holding the current tab: 0 for the newest page, 1 for the hot page.
	 */
	public static String CURRENT_MODE = "recommend_mode";
	private LinearLayout reContainer;
	private Intent intent;
	private SharedPreferences.Editor editor;
	private TextView mTextViewNewestDiary;//最新日记
	private TextView mTextViewHotDiary;//最热把日记
	private View view;
	private LinearLayout layout;
	
	private SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_wall_main_activity);
		reContainer = (LinearLayout)findViewById(R.id.reContainer);
		mTextViewNewestDiary = (TextView)findViewById(R.id.textview_tab_newest_dairy);
		mTextViewHotDiary = (TextView)findViewById(R.id.textview_tab_hot_dairy);
		mTextViewNewestDiary.setOnClickListener(listener);
		mTextViewHotDiary.setOnClickListener(listener);
		// getPreferences is scoped to this activity. The commit below resets the mode to 0 on
		// every create, so each new instance starts on the newest tab.
		preferences = getPreferences(MODE_PRIVATE);
		editor = preferences.edit();
		mTextViewNewestDiary.setFocusable(true);
		mTextViewHotDiary.setSelected(false);
		mTextViewNewestDiary.setSelected(true);
		editor.putInt(CURRENT_MODE, 0);
		editor.commit();
		
		
		// The child's decor view is embedded, filling the container. The same id is reused on
		// later switches, so the local activity manager can return the existing child instead of
		// building a new one.
		view = getLocalActivityManager().startActivity("diarywallnewest", new Intent(this,
				DairywallNewestActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        reContainer.addView(view,params);
	}
	//网络的状态
	private boolean NetWorkStatus(){
		boolean netSataus = false;
		ConnectivityManager connectivityManager; 
		connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.getActiveNetworkInfo();
		if(connectivityManager.getActiveNetworkInfo() != null)
		{
			netSataus = connectivityManager.getActiveNetworkInfo().isAvailable();}
		return netSataus;
	}
	/**
	 * 控件的监听
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			// Comparing against the stored mode makes a tap on the already selected tab do
			// nothing.
			int mode = preferences.getInt(CURRENT_MODE, 0);
			switch (v.getId()) {
			case R.id.textview_tab_newest_dairy: 
				if (mode != 0) {
					mTextViewNewestDiary.setFocusable(true);	
					editor.putInt(CURRENT_MODE, 0);
					editor.commit();	
					// Relies on the currently embedded page being the container's last child. It
					// is removed before the new page is added, so only one page shows.
					reContainer.removeViewAt(reContainer.getChildCount()-1);
					NetWorkStatus();				
					view = getLocalActivityManager().startActivity("diarywallnewest", new Intent(DairywallMainActivity.this,
							DairywallNewestActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView();				
					reContainer.addView(view);
					
					mTextViewHotDiary.setSelected(false);
					mTextViewNewestDiary.setSelected(true);	
				}
				break;
			case R.id.textview_tab_hot_dairy:			
				if (mode != 1) {
					mTextViewHotDiary.setFocusable(true);
					editor.putInt(CURRENT_MODE, 1);	
					editor.commit();
					
					reContainer.removeViewAt(reContainer.getChildCount()-1);
					NetWorkStatus();																	
					view =  getLocalActivityManager().startActivity("diarywallhot",new Intent(DairywallMainActivity.this,
							DairywallLikeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).getDecorView();	
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			        reContainer.addView(view,params);	
			        
					mTextViewNewestDiary.setSelected(false);
					mTextViewHotDiary.setSelected(true);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {	
		super.onResume();
		// Only modes 0 and 1 are handled. Any other stored value leaves both labels as they are.
		int mode = preferences.getInt(CURRENT_MODE, 0);
		if (mode == 0) {		
			mTextViewHotDiary.setSelected(false);
			mTextViewNewestDiary.setSelected(true);		
			editor.putInt(CURRENT_MODE, 0);
			editor.commit();
		} else if (mode == 1) {			
			mTextViewNewestDiary.setSelected(false);
			mTextViewHotDiary.setSelected(true);		
			editor.putInt(CURRENT_MODE, 1);
			editor.commit();
		}
	}
}
