/*
 * Uploads one picture handed in by the caller and returns the picture id from the server response
 * as the activity result. onCreate reads either raw bytes or a file path from the intent and
 * starts an UploadPictureThread. The thread uploads the bytes if there are any and the file
 * otherwise. It records pictureId and isSuccessful, then posts SHOW_RESULT and
 * DISMISS_PROGRESS_DIALOG to myHandler, which runs on the UI thread, sets the result and finishes.
 * The back key does nothing, so before the upload ends the cancel text is the only way to close
 * the screen.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.dream.ibooloo.utils.UploadImageUtils;
import com.android.dream.ibooloo.utils.Utils;

import java.io.File;

public class UploadPictureActivity extends RootActivity implements
		View.OnClickListener {

	/**
	 * Intent extra keys shared with callers: the first two carry the input, and the third carries
	 * the returned id.
	 */
	public static String INTENT_KEY_PICTURE_DATA = "picture_data";
	public static String INTENT_KEY_PICTURE_FILE = "picture_file";
	public static String INTENT_KEY_PICTURE_ID = "picture_id";

	private static final int REFRESH_VIEW = 0x1;
	private static final int SHOW_PROGRESS_DIALOG = 0x2;
	private static final int DISMISS_PROGRESS_DIALOG = 0x3;
	private static final int SHOW_RESULT = 0x4;

	private ProgressBar mProgressBarPictureUpload;
	private ProgressDialog mProgressDialog;
	private TextView mTextViewCancelUpload;
	private String fileName = "";
	private String pictureId = "";
	/**
	 * Written by the worker before it posts SHOW_RESULT and read in that case on the UI thread.
	 */
	private boolean isSuccessful = false;
	private byte[] data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture_activity);
		try {
			data = getIntent().getByteArrayExtra(INTENT_KEY_PICTURE_DATA);
			fileName = getIntent().getStringExtra(INTENT_KEY_PICTURE_FILE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Missing input is only logged; the thread still starts, and the upload branch decides the
		// outcome.
		if (data == null || data.length == 0) {
			System.out.println("******data is null");
		}
		if (fileName == null || "".equals(fileName)) {
			System.out.println("******file name is null");
		}
		initViews();
		new UploadPictureThread(data).start();
	}

	private void initViews() {
		mTextViewCancelUpload = (TextView) findViewById(R.id.textview_cancel_upload);
		mProgressBarPictureUpload = (ProgressBar) findViewById(R.id.progressbar_picture_upload);

		mTextViewCancelUpload.setOnClickListener(this);
	}

	private class UploadPictureThread extends Thread {

		private byte[] data;

		private UploadPictureThread(byte[] data) {
			this.data = data;
		}

		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "图片上传中...";
			myHandler.sendMessage(msg);
			// Reset before each attempt, so a thrown upload or an empty response is reported as a
			// failure.
			isSuccessful = false;
			try {
				String result = "";
				// Bytes take priority; otherwise the file named by fileName is used, and a null
				// fileName makes the File constructor throw a NullPointerException, which the
				// catch turns into a failure.
				if (this.data != null && this.data.length > 0) {
					result = UploadImageUtils.uploadFile(this.data,
							UploadImageUtils.UPLOAD_FILE_URL);
				} else {
					result = UploadImageUtils.uploadFile(new File(fileName),
							UploadImageUtils.UPLOAD_FILE_URL);
				}
				if (result != null && !"".equals(result)) {
					System.out.println("****upload picute result=" + result);
					// The id is the text between the first and last single quote. For x'abc'y,
					// indexOf gives 1 and lastIndexOf gives 5, so substring(2, 5) is abc. With no
					// quote, or only one, the end falls before the start and substring throws,
					// leaving isSuccessful false.
					pictureId = result.substring(result.indexOf("'") + 1,
							result.lastIndexOf("'"));
					isSuccessful = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// SHOW_RESULT goes first, so the result is set and finish is requested before the
			// dialog is dismissed.
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_cancel_upload:
			finish();
			break;
		default:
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

					mProgressDialog = new ProgressDialog(
							UploadPictureActivity.this);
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
			case SHOW_RESULT:
				try {
					if (isSuccessful) {
						Intent data = new Intent();
						data.putExtra(INTENT_KEY_PICTURE_ID, pictureId);
						setResult(Activity.RESULT_OK, data);
						finish();
					} else {
						// No result is set on failure, so the caller receives the default
						// cancelled result.
						Utils.showTost(UploadPictureActivity.this, "图片上传失败");
						finish();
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

	/**
	 * Left empty so the back key does nothing here; the cancel text calls finish instead.
	 */
	@Override
	public void onBackPressed() {

	}
}
