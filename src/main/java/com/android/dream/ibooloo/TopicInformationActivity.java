/*
 * Shows one topic, identified by the "TOPICID" extra, and lets the user rename it, switch its
 * level, edit its tags or delete it. Each server call runs on its own worker thread. The thread
 * writes shared fields and then posts messages to myHandler, which runs on the main thread and
 * shows or dismisses a progress dialog, fills the views, or finishes the activity. Every thread
 * posts SHOW_PROGRESS_DIALOG first, then REFRESH_VIEW or SET_RESULT, then DISMISS_PROGRESS_DIALOG.
 * The rename and level dialogs are built only when a refresh is handled, so those clicks do
 * nothing until the first fetch has come back.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.EditTextAlertDialog;
import com.android.dream.ibooloo.view.IDialogEvent;
import com.android.dream.ibooloo.view.TextViewAlertDialog;

import org.json.JSONObject;

public class TopicInformationActivity extends RootActivity implements
		View.OnClickListener {
	private final static int REQUEST_CODE_TAGS = 1;
	/**
	 * Message codes for myHandler. Worker threads post them in a fixed order so the progress
	 * dialog opens before the request and closes after the views or the result are handled.
	 */
	private final static int REFRESH_VIEW = 1;
	private final static int SHOW_PROGRESS_DIALOG = 2;
	private final static int DISMISS_PROGRESS_DIALOG = 3;
	private final static int SET_RESULT = 4;

	// control on views start
	private TextView mTextViewBack;
	private TextView mTextViewTopicName;
	private TextView mTextViewTopicTotalDailys;
	private TextView mTextViewTopicLevel;
	private TextView mTextViewTopicBeSubscribed;
	private TextView mTextViewTopicHadSubscribed;
	private TextView mTextViewTopicTags;
	private TextView mTextViewUpdateTopicName;
	private TextView mTextViewDeleteTopic;
	private LinearLayout mLinearLayoutTopicLevel;
	private LinearLayout mLinearLayoutTopicTags;
	private LinearLayout mLinearLayoutTopicBeSubscribed;
	private LinearLayout mLinearLayoutTopicHadSubscribed;
	// control on views end

	private EditTextAlertDialog mEditTextAlertDialog;
	/**
	 * Asks to confirm the level change. It is rebuilt on each REFRESH_VIEW with a message that
	 * depends on the current level.
	 */
	private TextViewAlertDialog mTextViewAlertDialog;
	/**
	 * Asks to confirm the delete. It is built once in initViews because its text does not depend
	 * on fetched data.
	 */
	private TextViewAlertDialog mTextViewAlertDialogDeleteTopic;

	/**
	 * These fields are written by worker threads from the topic JSON. They are read on the main
	 * thread when REFRESH_VIEW is handled, each holding the raw string value of its key.
	 */
	private String topicName;
	private String topicTotalDaily;
	/**
	 * A single positional argument is filled with topicTotalDaily. For example, a count of "12"
	 * replaces %1$s.
	 */
	private String topicTotalDailyFormat = "此主题拥有%1$s篇日记";
	private String topicBeSubscribed;
	private String topicHadSubscribed;
	private String topicTags;
	/**
	 * A value of "0" is treated as one state and every other value, null included, as the other.
	 * This decides both the label and the value sent when toggling.
	 */
	private String level;
	private String textviewAlertDialogMessage;
	private String topicId = "";

	private ProgressDialog mProgressDialog;
	/**
	 * Set by DeleteTopicInfoThread and read only when SET_RESULT is handled.
	 */
	private boolean isSuccessful = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_information_activity);
		initViews();
		// The extras must exist and are read before the fetch thread starts, because that thread
		// sends topicId to the server.
		topicId = this.getIntent().getExtras().getString("TOPICID");
		new GetTopicInfoThread().start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewTopicName = (TextView) findViewById(R.id.textview_topic_name);
		mTextViewTopicTotalDailys = (TextView) findViewById(R.id.textview_topic_total_dailys);
		mTextViewTopicLevel = (TextView) findViewById(R.id.textview_public_private_change);
		mTextViewTopicBeSubscribed = (TextView) findViewById(R.id.textview_topic_be_subscribed);
		mTextViewTopicHadSubscribed = (TextView) findViewById(R.id.textview_topic_had_subscribed);
		mTextViewTopicTags = (TextView) findViewById(R.id.textview_topic_tags);
		mTextViewUpdateTopicName = (TextView) findViewById(R.id.textview_update_topic_name);
		mTextViewDeleteTopic = (TextView) findViewById(R.id.textview_delete_topic);

		mLinearLayoutTopicLevel = (LinearLayout) findViewById(R.id.linearlayout_pulbic_private_change);
		mLinearLayoutTopicTags = (LinearLayout) findViewById(R.id.linearlayout_topic_tags);
		mLinearLayoutTopicBeSubscribed = (LinearLayout) findViewById(R.id.linearlayout_topic_be_subscribed);
		mLinearLayoutTopicHadSubscribed = (LinearLayout) findViewById(R.id.linearlayout_topic_had_subscribed);

		mTextViewBack.setOnClickListener(this);
		mLinearLayoutTopicLevel.setOnClickListener(this);
		mLinearLayoutTopicTags.setOnClickListener(this);
		mTextViewUpdateTopicName.setOnClickListener(this);
		mTextViewDeleteTopic.setOnClickListener(this);
		mLinearLayoutTopicBeSubscribed.setOnClickListener(this);
		mLinearLayoutTopicHadSubscribed.setOnClickListener(this);

		mTextViewAlertDialogDeleteTopic = new TextViewAlertDialog(this, "提示",
				"是否确认要删除该主题", dialogEventTopicDelete);
	}

	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.textview_back:
				this.finish();
				break;
			case R.id.linearlayout_pulbic_private_change:
				// The dialog stays null until the first REFRESH_VIEW, and the isShowing check
				// stops a second show while it is already open.
				if (mTextViewAlertDialog != null
						&& !mTextViewAlertDialog.isShowing()) {
					mTextViewAlertDialog.show();
				}
				break;
			case R.id.linearlayout_topic_tags:
				intent.setClass(TopicInformationActivity.this,
						InputActivity.class);
				// The current tags are passed as the starting text. Request code 0 here must match
				// the case handled in onActivityResult.
				intent.putExtra(InputActivity.MESSAGE, topicTags);
				intent.putExtra(InputActivity.INTENT_KEY_IS_VERIFY, true);
				startActivityForResult(intent, 0);
				break;
			case R.id.textview_update_topic_name:
				if (mEditTextAlertDialog != null
						&& !mEditTextAlertDialog.isShowing()) {
					mEditTextAlertDialog.show();
				}
				break;
			case R.id.textview_delete_topic:
				if (mTextViewAlertDialogDeleteTopic != null
						&& !mTextViewAlertDialogDeleteTopic.isShowing()) {
					mTextViewAlertDialogDeleteTopic.show();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: // tags edited
				// Only the tags are sent, with name and level null, just as the rename and level
				// dialogs each send only their own value. The returned Intent is expected to carry
				// the MESSAGE extra.
				new UpdateTopicInfoThread(null, null, data.getExtras()
						.getString(InputActivity.MESSAGE)).start();
				break;
			}
		}
	}

	private class GetTopicInfoThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题内容获取中...";
			myHandler.sendMessage(msg);

			try {
				String result = WrapperInterFace.getTopicInfo(
						TopicInformationActivity.this, topicId);
				// An empty or null reply leaves the fields as they were, but REFRESH_VIEW is still
				// sent below.
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					// The cast expects "result" to hold an object. A missing key throws and ends
					// up in the catch, and any fields assigned before that key keep their new
					// values: if "tags" is missing, level and the counts are updated but tags and
					// name are not.
					JSONObject infoJsonObject = (JSONObject) jsonObject
							.get("result");

					level = infoJsonObject.getString("level");
					topicTotalDaily = infoJsonObject
							.getString("timeline_mix_count");
					topicBeSubscribed = infoJsonObject
							.getString("follower_count");
					topicHadSubscribed = infoJsonObject
							.getString("user_following_count");
					topicTags = infoJsonObject.getString("tags");
					topicName = infoJsonObject.getString("name");
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(TopicInformationActivity.this, "网络不给力哦!");
					}
				});
			}
			// Both messages are sent on the success and the failure paths, so the progress dialog
			// is always closed and the views rebuilt.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Sends one change and then fetches the topic again, so the views show what the server now
	 * holds, even when it reported an error.
	 */
	private class UpdateTopicInfoThread extends Thread {

		private String channelName;
		private String channelLevel;
		private String tags;

		private UpdateTopicInfoThread(String channelName, String channelLevel,
				String tags) {
			this.channelName = channelName;
			this.channelLevel = channelLevel;
			this.tags = tags;
		}

		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题修改中...";
			myHandler.sendMessage(msg);
			try {
				String result = WrapperInterFace
					.updateTopicInfo(TopicInformationActivity.this, topicId,
							channelName, channelLevel, tags);
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);

					// anything but a "true" result carries an error text in "normal"
					if (!result.contains("result")
							|| !"true".equalsIgnoreCase(jsonObject
									.getString("result"))) {
						// The text is encoded with the platform default charset, decoded as UTF-8
						// and stripped of "::" before it is shown. If "normal" is missing, the
						// exception skips the fetch at the end and shows the network toast
						// instead.
						String message = new String(jsonObject.getString(
								"normal").getBytes(), "UTF-8");
						message = message.replace("::", "");
						final String temp = message;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.showTost(TopicInformationActivity.this,
										temp);
							}
						});
					}
				}
				// The fetch runs after every update that threw no exception, whether the server
				// accepted the change or not.
				result = WrapperInterFace.getTopicInfo(
						TopicInformationActivity.this, topicId);
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject infoJsonObject = (JSONObject) jsonObject
							.get("result");
					level = infoJsonObject.getString("level");
					topicTotalDaily = infoJsonObject
							.getString("timeline_mix_count");
					topicBeSubscribed = infoJsonObject
							.getString("follower_count");
					topicHadSubscribed = infoJsonObject
							.getString("user_following_count");
					topicTags = infoJsonObject.getString("tags");
					topicName = infoJsonObject.getString("name");
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(TopicInformationActivity.this, "网络不给力哦!");
					}
				});
			}
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	private class DeleteTopicInfoThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题删除中...";
			myHandler.sendMessage(msg);
			// This is reset before each request so an earlier success cannot finish the activity.
			// A "result" key counts as success unless its value is false.
			isSuccessful = false;
			try {
				String result = WrapperInterFace.deleteTopic(
						TopicInformationActivity.this, topicId);
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject.has("result") && !"false".equalsIgnoreCase(jsonObject.getString("result"))) {
						isSuccessful = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(TopicInformationActivity.this, "网络不给力哦!");
					}
				});
			}
			// SET_RESULT is queued before DISMISS_PROGRESS_DIALOG, so on success finish() runs
			// first and the dismiss is still handled by the next message.
			myHandler.sendEmptyMessage(SET_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Built on the thread that creates the activity, so all view and dialog work posted by the
	 * worker threads runs on the main thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					mTextViewTopicName.setText(topicName);
					mTextViewTopicTotalDailys.setText(String.format(
							topicTotalDailyFormat, topicTotalDaily));
					mTextViewTopicBeSubscribed.setText(topicBeSubscribed);
					mTextViewTopicHadSubscribed.setText(topicHadSubscribed);
					mTextViewTopicTags.setText(topicTags);
					// For example, level "0" shows the option to make the topic private, while "1"
					// or null shows the option to make it public.
					if ("0".equals(level)) {
						mTextViewTopicLevel.setText("设为隐私");
						textviewAlertDialogMessage = "是否确认将该主题设为隐私";
					} else {
						mTextViewTopicLevel.setText("设为公开");
						textviewAlertDialogMessage = "是否确认将该主题设为公开";
					}

					// Both dialogs are replaced on every refresh so the rename field starts with
					// the current name and the level prompt matches the current level.
					mEditTextAlertDialog = new EditTextAlertDialog(
							TopicInformationActivity.this, "主题名", "", topicName,
							dialogEventTopicName);

					mTextViewAlertDialog = new TextViewAlertDialog(
							TopicInformationActivity.this, "提示",
							textviewAlertDialogMessage, dialogEventTopicLevel);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					// Any earlier progress dialog is closed before a new one is made, so a second
					// request does not leave the first one on screen.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}

					mProgressDialog = new ProgressDialog(
							TopicInformationActivity.this);
					mProgressDialog.setIndeterminate(true);
					// The dialog cannot be cancelled, so it stays up until DISMISS_PROGRESS_DIALOG
					// arrives.
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SET_RESULT:
				try {
					if (isSuccessful) {
						TopicInformationActivity.this.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};

	private IDialogEvent dialogEventTopicName = new IDialogEvent() {
		@Override
		public void doEvent(String[] strings) {
			String inputText = strings[0];
			// A name that is empty after trimming is rejected, but the untrimmed text is what gets
			// sent.
			if (inputText == null || "".equals(inputText.trim())) {
				Utils.showTost(TopicInformationActivity.this, "主题名称不能为空!");
			} else {
				// 14 is the limit in chars, a Chinese one counting as two.
				if (inputText.replaceAll("[\u4e00-\u9fa5]", "aa").length() > 14) {
					Utils.showTost(TopicInformationActivity.this, "主题字数超出范围!");
				} else {
					// Five Chinese characters and four Latin letters count as 5*2+4 = 14 and reach
					// this call. Six Chinese characters and three Latin letters count as 15 and
					// are rejected. Characters outside the range count as one.
					new UpdateTopicInfoThread(strings[0], null, null).start();
				}
			}
		}

		@Override
		public void doCancelEvent() {
		}
	};

	private IDialogEvent dialogEventTopicLevel = new IDialogEvent() {
		@Override
		public void doEvent(String[] strings) {
			String channelLevel;
			// The new level comes from the last fetched value: "0" becomes "1", and anything else
			// becomes "0".
			if ("0".equals(level)) {
				channelLevel = "1";
			} else {
				channelLevel = "0";
			}
			new UpdateTopicInfoThread(null, channelLevel, null).start();
		}

		@Override
		public void doCancelEvent() {
		}
	};

	private IDialogEvent dialogEventTopicDelete = new IDialogEvent() {
		@Override
		public void doEvent(String[] strings) {
			// The delete only starts after the user confirms the dialog built in initViews;
			// cancelling does nothing.
			new DeleteTopicInfoThread().start();
		}

		@Override
		public void doCancelEvent() {
		}
	};
}
