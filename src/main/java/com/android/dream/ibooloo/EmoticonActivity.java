/*
 * Shows the emoticon strings from a resource array in a grid. Tapping one returns that string
 * under EMOTICON_KEY with RESULT_OK and closes the screen; the close button finishes without
 * setting a result.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

public class EmoticonActivity extends RootActivity implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
	/**
	 * Request code for callers that start this screen with startActivityForResult.
	 */
	public static final int EMOTICON_REQUEST_CODE = 21;
	public static String EMOTICON_KEY = "emoticon_key";
	private TextView mTextViewClose;
	private GridView mGridViewEmoticon;
	/**
	 * The adapter is built from this same array, so a grid position indexes it directly.
	 */
	private String[] datas;
	private ArrayAdapter<String> adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emoticon_activity);
		
		initViews();
		initValues();
	}
	
	private void initViews() {
		mTextViewClose = (TextView) findViewById(R.id.textview_close);
		mGridViewEmoticon = (GridView) findViewById(R.id.gridview_emoticon);
		mGridViewEmoticon.setOnItemClickListener(this);
		
		mTextViewClose.setOnClickListener(this);
	}
	
	private void initValues() {
		datas = getResources().getStringArray(R.array.emoticon);
		adapter = new ArrayAdapter<String>(this, R.layout.list_item_emoticon, datas);
		
		mGridViewEmoticon.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_close:
			finish();
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		System.out.println("****gridview position=" + position);
		System.out.println("*****emoticon=" + datas[position]);
		
		Intent intent = new Intent();
		intent.putExtra(EMOTICON_KEY, datas[position]);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
