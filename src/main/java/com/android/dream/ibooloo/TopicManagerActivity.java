/*
 * Shows the signed-in user's topics in a list and opens either a topic's detail screen or the
 * topic-creation screen. Each onResume starts a GetTopicsThread, which fetches the topics for the
 * id in IBoolooApplication.mUserBean and parses them into TopicBean objects. The thread then hands
 * them to myHandler on the UI thread. The handler does all the UI work: it shows and dismisses a
 * progress dialog, swaps the fetched topics into mListTopics and sets a fresh MyAdapterTopic. The
 * adapter and item clicks both read mListTopics, and only the handler changes its contents.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.TopicBean;
import com.android.dream.ibooloo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicManagerActivity extends RootActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Request code for the topic detail screen, matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_VIEW_TOPIC = 1;

	/**
	 * Message codes for myHandler; worker threads post them and the handler acts on them in the
	 * order they were sent.
	 */
	private static final int REFRESH_VIEW = 0x1;
	private static final int SHOW_PROGRESS_DIALOG = 0x2;
	private static final int DISMISS_PROGRESS_DIALOG = 0x3;
	private static final int REFRESH_TOPIC_LISTVIEW = 0x4;

	private TextView mTextViewBack;
	private TextView mTextViewCreateNewTopic;
	private ListView mListViewTopics;
	/**
	 * Backing list for the adapter and for item clicks; only the REFRESH_TOPIC_LISTVIEW case
	 * clears and refills it.
	 */
	private List<TopicBean> mListTopics = new ArrayList<TopicBean>();
	/**
	 * At most one dialog is tracked; SHOW_PROGRESS_DIALOG dismisses any earlier one before
	 * creating the next.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_manager_activity);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, including a return from the detail or create screen, so the
		// list is rebuilt from the server each time the screen comes back.
		new GetTopicsThread().start();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewCreateNewTopic = (TextView) findViewById(R.id.textview_create_new_topic);
		mListViewTopics = (ListView) findViewById(R.id.listview_topic);

		mTextViewBack.setOnClickListener(this);
		mTextViewCreateNewTopic.setOnClickListener(this);
		mListViewTopics.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.textview_create_new_topic:
			intent.setClass(this, CreateNewTopicActivity.class);
			startActivity(intent);
			break;
		case R.id.textview_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(this, TopicInformationActivity.class);
		// position indexes mListTopics directly, which lines up with the rows because getView
		// reads the same list at the same index.
		intent.putExtra("TOPICID", mListTopics.get(position).getId());
		startActivityForResult(intent, REQUEST_CODE_VIEW_TOPIC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_CODE_VIEW_TOPIC:

				break;

			default:
				break;
			}

		}
	}

	private class GetTopicsThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题获取中...";
			myHandler.sendMessage(msg);
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<TopicBean> list = new ArrayList<TopicBean>(mListTopics);
			try {
				String result = WrapperInterFace.getTopics(
						TopicManagerActivity.this,
						IBoolooApplication.mUserBean.getId());
				// A null or empty response skips parsing, so the copied old topics are posted
				// again unchanged.
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					// Expects a JSON object whose result field is an array of topic objects, each
					// with level, name, id and fid; getString throws on a missing key.
					JSONArray jsonArray = (JSONArray) jsonObject.get("result");
					// Cleared only after the response has parsed and yielded an array; a throw
					// before this point posts the old topics unchanged, and a throw partway
					// through the loop posts only the topics parsed so far.
					list.clear();
					TopicBean topicBean;
					JSONObject jsonObjectTopic;
					for (int i = 0; i < jsonArray.length(); i++) {
						topicBean = new TopicBean();
						jsonObjectTopic = (JSONObject) jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));
						list.add(topicBean);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Toasts must be shown from the UI thread, so the toast is posted there from the
				// worker.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(TopicManagerActivity.this, "网络不给力哦!");
					}
				});
			}

			// Sent before the dismiss message; both go to the same handler, so the list is
			// refreshed before the dialog closes.
			myHandler.obtainMessage(REFRESH_TOPIC_LISTVIEW, list).sendToTarget();
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it binds to the
	 * main thread's looper and every case below runs on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					mProgressDialog = new ProgressDialog(
							TopicManagerActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null
							&& mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REFRESH_TOPIC_LISTVIEW:
				try {
					// The worker's filled copy is taken here, where the list gets its new adapter.
					mListTopics.clear();
					mListTopics.addAll((List<TopicBean>) msg.obj);
					mListViewTopics.setAdapter(new MyAdapterTopic());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	private class MyAdapterTopic extends BaseAdapter {

		@Override
		public int getCount() {
			return mListTopics == null ? 0 : mListTopics.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the TopicBean; onItemClick does not call it and reads
			// mListTopics by position instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the ListView supplies one and inflates
			// list_item_topic only when it does not.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) TopicManagerActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.list_item_topic, null);
			}

			// A new holder is created and both views are looked up on every call; the holder is
			// not stored on the row.
			HolderViewTopic holderView = new HolderViewTopic();
			holderView.mTextViewTopicNamic = (TextView) convertView
					.findViewById(R.id.textview_item_topic_name);
			holderView.mImageViewPrivateIcon = (ImageView) convertView
					.findViewById(R.id.imageview_private);
			try {
				TopicBean topicBean = mListTopics.get(position);
				holderView.mTextViewTopicNamic.setText(topicBean.getName());
				String level = topicBean.getLevel();
				// level "1" marks a private topic
				if ("1".equalsIgnoreCase(level)) {
					holderView.mImageViewPrivateIcon.setVisibility(View.VISIBLE);
				} else {
					holderView
							.mImageViewPrivateIcon.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	private class HolderViewTopic {
		private TextView mTextViewTopicNamic;
		private ImageView mImageViewPrivateIcon;
	}
}
