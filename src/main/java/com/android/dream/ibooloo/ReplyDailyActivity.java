/*
 * Lets the user write a reply to one message, whose id comes from the starting intent, optionally
 * prefilled and extended with emoticons chosen in EmoticonActivity. Tapping reply disables the
 * button and starts ReplyDailyThread, which posts the text through WrapperInterFace.replyMessage
 * and reports to myHandler on the UI thread. The handler shows and hides a progress dialog, then
 * either returns RESULT_OK and closes or shows a retry toast and re-enables the button. The thread
 * and handler share the isSuccessful field.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.Utils;

import org.json.JSONObject;

public class ReplyDailyActivity extends RootActivity implements View.OnClickListener {
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int SHOW_RESULT = 4;

	private TextView mTextViewBack, mTextViewReply;
	private EditText mEditTextPostMessage;
	private TextView mTextViewPostFace;
	private ProgressDialog mProgressDialog;

	private boolean isSuccessful = false;
	/**
	 * Id of the message being replied to, sent with every reply; it becomes null when the intent
	 * carries no such extra.
	 */
	private String messageId = ""; // message id
	public static String INTENT_KEY_MESSAGE_ID = "message_id"; // MESSAGE ID KEY
	public static String INTENT_KEY_REPLY_CONTENT = "reply_content"; // REPLY CONTENT

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_daily_activity);
		try {
			// getStringExtra returns null for an absent key, replacing the empty default.
			messageId = getIntent().getStringExtra(INTENT_KEY_MESSAGE_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initViews();
	}

	/**
	 * initViews
	 */
	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewReply = (TextView) findViewById(R.id.textview_reply);
		mEditTextPostMessage = (EditText) findViewById(R.id.edittext_message);
		mTextViewPostFace = (TextView) findViewById(R.id.textview_post_face);

		mTextViewBack.setOnClickListener(this);
		mTextViewPostFace.setOnClickListener(this);
		mTextViewReply.setOnClickListener(this);

		try {
			// Optional starting text; when present the cursor is placed after it, so prefill "Re:
			// " of length 4 puts the cursor at 4 and typing continues from there.
			String replyContent = getIntent().getStringExtra(INTENT_KEY_REPLY_CONTENT);
			if (replyContent != null && !"".equals(replyContent)) {
				mEditTextPostMessage.setText(replyContent);
				mEditTextPostMessage.requestFocus();
				mEditTextPostMessage.setSelection(replyContent.length());
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.textview_back:
			finish();
			break;
		case R.id.textview_reply:
			String message = mEditTextPostMessage.getText().toString().trim();
			// Only the trimmed text is checked for emptiness; a message of just spaces is rejected
			// with a toast.
			if (message != null && !"".equals(message)) {
				// One reply at a time: the button comes back only if the reply fails.
				mTextViewReply.setEnabled(false);
				new ReplyDailyThread().start();
			} else {
				Utils.showTost(ReplyDailyActivity.this, "回复内容为空");
			}
			break;
		case R.id.textview_post_face:
			intent.setClass(ReplyDailyActivity.this, EmoticonActivity.class);
			startActivityForResult(intent, EmoticonActivity.EMOTICON_REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a confirmed emoticon choice changes the text; a cancelled EmoticonActivity leaves
		// it as it was.
		if (resultCode == RESULT_OK) { // 结果码
			switch (requestCode) {
			case EmoticonActivity.EMOTICON_REQUEST_CODE:
				try {
					String emoticon = intent.getStringExtra(EmoticonActivity.EMOTICON_KEY);
					int index = mEditTextPostMessage.getSelectionStart();
					Editable edit = mEditTextPostMessage.getEditableText();
					// The emoticon goes in at the cursor, or is appended when there is no cursor
					// (-1) or it sits at the end: in "hello" a cursor at 2 inserts between "he"
					// and "llo", a cursor at 5 appends.
					if (index < 0 || index >= edit.length()) {
						mEditTextPostMessage.append(emoticon);
					} else {
						edit.insert(index, emoticon);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * thread for reply daily
	 */
	private class ReplyDailyThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "回复日记中...";
			myHandler.sendMessage(msg);
			// Reset before each attempt so SHOW_RESULT reflects only this request.
			isSuccessful = false;
			try {
				JSONObject jsonObject = new JSONObject();
				// The body sends the untrimmed text, keeping leading and trailing spaces the user
				// typed.
				jsonObject.put("content", mEditTextPostMessage.getText().toString());
				String result = WrapperInterFace.replyMessage(ReplyDailyActivity.this, messageId, jsonObject);
				if (result != null && !"".equals(result)) {
					JSONObject replyJsonObject = new JSONObject(result);
					// A reply without a "result" key throws here and is caught, so it counts as a
					// failure just like a non-"true" value or an empty response.
					String flag = replyJsonObject.getString("result");
					if ("true".equalsIgnoreCase(flag)) {
						isSuccessful = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is queued before the dismiss, so on success the toast, setResult and
			// finish run first and the dialog is closed right after.
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				try {
					// Any earlier dialog is closed and dropped first, so only one progress dialog
					// is shown at a time.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(ReplyDailyActivity.this);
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
						Utils.showTost(ReplyDailyActivity.this, "回复成功");
						// RESULT_OK tells the activity that started this screen that the reply was
						// posted; the failure branch sets no result.
						setResult(RESULT_OK);
						finish();
					} else {
						Utils.showTost(ReplyDailyActivity.this, "回复失败，请重试");
						mTextViewReply.setEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
