/*
 * Sends the text typed into the feedback box to the server and reports the outcome. A tap on send
 * disables the button and starts a SendFeedbackThread. That thread makes the network call through
 * WrapperInterFace.feedback and posts messages to myHandler, so all dialog and view work runs on
 * the main thread. The worker and the handler share isSuccessful: the worker sets it before
 * posting REFRESH_VIEW, and the handler reads it when that message arrives. The back control only
 * closes the screen.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.TextViewAlertDialog;

import org.json.JSONObject;

public class FeedbackActivity extends RootActivity implements
		View.OnClickListener {
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int SHOW_RESULT = 4;

	private TextView mTextViewBack;
	private TextView mTextViewSend;
	
	private EditText mEditTextFeedbackContent;

	/**
	 * Reset to false at the start of each send and set true only when the reply's "result" field
	 * equals "true", ignoring case.
	 */
	private boolean isSuccessful = false;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		initViews();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewSend = (TextView) findViewById(R.id.textview_send);

		mEditTextFeedbackContent = (EditText) findViewById(R.id.edittext_feedback_content);
		
		mTextViewBack.setOnClickListener(this);
		mTextViewSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		case R.id.textview_send:
			// Off until the outcome is shown, so a second tap sends nothing more.
			mTextViewSend.setEnabled(false);
			new SendFeedbackThread().start();
			break;
		default:
			break;
		}
	}

	/**
	 * Built with the activity on the main thread, so messages from the worker are handled on the
	 * UI thread, in the order they were sent.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Re-enables send, then shows the thank-you dialog or the failure toast according to
			// isSuccessful.
			case REFRESH_VIEW:
				mTextViewSend.setEnabled(true);
				try {
					if (isSuccessful) {
						TextViewAlertDialog mTextViewAlertDialog = new TextViewAlertDialog(
								FeedbackActivity.this, "提示", "感谢您的反馈，我们会及时处理", null);
						mTextViewAlertDialog.show();
					} else {
						Utils.showTost(FeedbackActivity.this, "反馈失败，请重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					// Any earlier dialog is dismissed and dropped before a new one is built, so at
					// most one is held; its text arrives in msg.obj.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(
							FeedbackActivity.this);
					mProgressDialog.setIndeterminate(true);
					// Not cancelable, so the back key cannot close it; only
					// DISMISS_PROGRESS_DIALOG does.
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
			}
		}
	};

	private class SendFeedbackThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "意见反馈中...";
			myHandler.sendMessage(msg);

			// Reset before the call so that a thrown or empty reply still reads as failure.
			isSuccessful = false;
			try {
				String result = WrapperInterFace.feedback(
						FeedbackActivity.this,
						mEditTextFeedbackContent.getText().toString(), "0");
				// A null or empty reply counts as failure; a reply without "result" makes
				// getString throw, and the catch leaves isSuccessful false.
				if (result != null && !"".equals(result)) {
					JSONObject mJsonObject = new JSONObject(result);
					if (mJsonObject.getString("result").equalsIgnoreCase("true")) {
						isSuccessful = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent after the try on every path, with REFRESH_VIEW first, so the outcome is shown
			// before the progress dialog is dismissed.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
}
