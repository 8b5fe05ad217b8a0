/*
 * Handles first-use setup. The user enters a name and a topic; they are checked locally and then
 * sent to the server by initThread through WrapperInterFace.initFirstPages. The worker posts
 * SHOW_PROGRESS_DIALOG, makes the call and sets isSuccessful and message, then posts SHOW_RESULT
 * and DISMISS_PROGRESS_DIALOG to myHandler on the main thread. On success the handler stores the
 * name in the shared user bean, writes 1 under PREFERENCE_KEY_IS_FIRST_USE and opens
 * UseTeacherActivity, closing this screen. On failure it toasts the server's message.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.preference.SharedPreferencesSettings;
import com.android.dream.ibooloo.utils.Utils;

import org.json.JSONObject;

public class InitActivity extends RootActivity implements View.OnClickListener {
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int SHOW_RESULT = 4;

	private TextView mTextViewFinish;
	
	private EditText mEditTextName;
	private EditText mEditTextTopic;

	private boolean isSuccessful = false;
	/**
	 * Filled from the reply's "normal" field when the server refuses; if the call throws or the
	 * reply is empty it keeps its earlier value.
	 */
	private String message = "";
	private ProgressDialog mProgressDialog;
	private SharedPreferencesSettings preferencesSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init_activity);
		preferencesSettings = new SharedPreferencesSettings(this);
		initViews();
	}

	private void initViews() {
		mTextViewFinish = (TextView) findViewById(R.id.textview_finish);
		
		mEditTextName = (EditText) findViewById(R.id.edittext_name);
		mEditTextTopic = (EditText) findViewById(R.id.edittext_topic);
		
		mTextViewFinish.setOnClickListener(this);		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter and D-pad center are swallowed
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Returning true without calling super stops these keys from reaching the edit fields
			// and the finish control.
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_finish:
			try {
				String name = mEditTextName.getText().toString();
				String topic = mEditTextTopic.getText().toString();
				// Checks run in a fixed order: empty name, empty topic, name format, topic format,
				// then length; the first failure toasts and stops.
				if (name == null || "".equals(name)) {
					Utils.showTost(this, "用户名为空");
					return;
				}
				if (topic == null || "".equals(topic)) {
					Utils.showTost(this, "主题为空");
					return;
				}
				if (!Utils.isUserNameFormat(name)) {
					Utils.showTost(this, "用户名不符合要求");
					return;
				}
				if (!Utils.isTopicNameFormat(topic)) {
					Utils.showTost(this, "主题名不符合要求");
					return;
				}
				// A Chinese character counts as two. "abcdefghijklmn" (14) and seven Chinese
				// characters pass; a longer name or topic is refused.
				if (name.replaceAll("[\u4e00-\u9fa5]", "aa").length() > 14 || topic.replaceAll("[\u4e00-\u9fa5]", "aa").length() > 14) {
					Utils.showTost(this, "最多7位中文或14位英文");
					return;
				}
				new initThread().start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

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
					mProgressDialog = new ProgressDialog(InitActivity.this);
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
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_RESULT:
				try {
					if (isSuccessful) {
						// The name is read again from the field, not taken from the request.
						IBoolooApplication.mUserBean.setName(mEditTextName.getText().toString());
						preferencesSettings
								.setPreferenceValue(
										SharedPreferencesSettings.PREFERENCE_KEY_IS_FIRST_USE,
										1);
						Intent intent = new Intent();
						intent.setClass(InitActivity.this,
								UseTeacherActivity.class);
						startActivity(intent);
						// Finished after starting the next screen, so back does not return to
						// setup.
						InitActivity.this.finish();
					} else {
						Utils.showTost(InitActivity.this, message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private class initThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "初始化处理中...";
			myHandler.sendMessage(msg);

			// Reset before the call so a thrown or empty reply reads as failure.
			isSuccessful = false;
			try {
				String result = WrapperInterFace.initFirstPages(
						InitActivity.this, mEditTextName.getText().toString(), 
						mEditTextTopic.getText().toString());
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					// If the text holds no "result" at all, the else branch reads "normal"; a
					// reply with neither key throws, the catch runs and message is unchanged.
					if (result.contains("result")
							&& "true".equalsIgnoreCase(jsonObject.getString("result"))) {
						isSuccessful = true;
					} else {
						message = jsonObject.getString("normal");
						// On Android the default charset is UTF-8, so the byte round trip leaves
						// the text as it was; every "::" is then removed, so "a::b" becomes "ab".
						message = new String(message.getBytes(), "UTF-8")
								.replace("::", "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// SHOW_RESULT is queued before the dismiss, so success navigates or the failure toast
			// shows while the progress dialog is still up.
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
}
