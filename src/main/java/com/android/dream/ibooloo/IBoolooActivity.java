package com.android.dream.ibooloo;

import android.os.Bundle;

/**
 * Shows the main layout and adds nothing to RootActivity.
 */
public class IBoolooActivity extends RootActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}
