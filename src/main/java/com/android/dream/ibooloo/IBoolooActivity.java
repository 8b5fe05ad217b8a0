/*
 * Sets the main layout as its content and adds nothing further.
 */
package com.android.dream.ibooloo;

import android.os.Bundle;

public class IBoolooActivity extends RootActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}
