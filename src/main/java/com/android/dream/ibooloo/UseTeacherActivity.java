/*
 * Shows a fixed four-step usage guide; pressing the start button opens MainTabActivity and closes
 * this screen.
 */
package com.android.dream.ibooloo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * First-use guide, shown once after the first login or registration. Its button leads on to
 * MainTabActivity.
 */
public class UseTeacherActivity extends RootActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_teacher_activity);
		((TextView) findViewById(R.id.textview_guide))
				.setText("1. 在话题里写日记，可以私密，也可以公开\n2. 日记墙里看大家的最新和最热日记\n3. 订阅喜欢的话题，评论、喜欢、转发日记\n4. 消息里查看@我、评论、私信和系统通知");
		findViewById(R.id.button_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MainTabActivity.class);
		startActivity(intent);
		// Finishing removes the guide from the back stack, so pressing back in MainTabActivity
		// does not lead here again.
		finish();
	}
}
