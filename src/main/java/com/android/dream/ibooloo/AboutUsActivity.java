/*
 * Shows a one-screen about page: the app name, the installed version name and a fixed tagline in a
 * single text view, plus a back label that closes the screen.
 */
package com.android.dream.ibooloo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.dream.ibooloo.utils.Utils;

/**
 * MoreActivity's "about" item: the app's name and version.
 */
public class AboutUsActivity extends RootActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_activity);
		((TextView) findViewById(R.id.textview_about)).setText(getString(R.string.app_name)
				+ " " + Utils.getAPKVersionName(this) + "\n用日记记录生活，在话题里分享。");
		// The back label is the only view registered, so onClick finishes the activity without
		// checking which view was clicked.
		findViewById(R.id.textview_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
