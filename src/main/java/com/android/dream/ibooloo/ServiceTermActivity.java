/*
 * Shows the service-terms screen, whose back control finishes the activity. GetTopicsThread
 * fetches topics on a worker thread and drives a progress dialog by posting SHOW_PROGRESS_DIALOG
 * and DISMISS_PROGRESS_DIALOG to myHandler, which creates and dismisses the dialog on the thread
 * that built the handler. The worker posts the dismiss message after both success and failure, so
 * the dialog does not stay up after an error.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.Utils;

import org.json.JSONObject;

public class ServiceTermActivity extends RootActivity implements View.OnClickListener {

	private TextView mTextViewBack;

	private static final int REFRESH_VIEW = 0x01;
	private static final int SHOW_PROGRESS_DIALOG = 0x02;
	private static final int DISMISS_PROGRESS_DIALOG = 0x03;
	/**
	 * Only one dialog is referenced at a time; SHOW_PROGRESS_DIALOG replaces any earlier one held
	 * here.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_term_activity);
		initViews();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		default:
			break;
		}
	}

	private class GetTopicsThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The show request carries its message text in msg.obj, which the handler casts back
			// to String.
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "数据获取中...";
			myHandler.sendMessage(msg);
			try {
				String result = WrapperInterFace.getTopics(
						ServiceTermActivity.this, null);
				// A null or empty response skips parsing without an error toast; the dismiss
				// message is still sent below.
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject;
					jsonObject = new JSONObject(result);
					JSONObject jsonObjectResult = (JSONObject) jsonObject
							.get("result");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Toast is posted to the UI thread because this body runs on the worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(ServiceTermActivity.this, "网络不给力哦!");
					}
				});
			}
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				try {
					// Dismissing and dropping the old dialog first keeps a second show request
					// from leaving an earlier dialog on screen with no reference to close it.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(ServiceTermActivity.this);
					mProgressDialog.setIndeterminate(true);
					// Not cancelable, so the user cannot close it before DISMISS_PROGRESS_DIALOG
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
					// The isShowing check makes a repeated or early dismiss message do nothing.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
}
