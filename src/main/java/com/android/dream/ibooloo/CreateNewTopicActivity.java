/*
 * Lets the user name a new topic, switch it between public and private, and submit it. Clicks are
 * checked on the UI thread. A valid name starts CreateTopicThread, which calls
 * WrapperInterFace.createTopic and reports back through myHandler: first a show-dialog message,
 * then SHOW_RESULT, then DISMISS_PROGRESS_DIALOG. The worker writes the shared fields message and
 * isSuccessful, and SHOW_RESULT reads them to show a toast. On success it also returns RESULT_OK
 * to the caller and closes the screen.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.Utils;

import org.json.JSONObject;

public class CreateNewTopicActivity extends RootActivity implements View.OnClickListener{


	private TextView mTextViewCancel;
	private TextView mTextViewOk;
	private EditText mEditTextTopicName;
	private ImageView mImageViewIsPrivateTopic;
	
	private ProgressDialog mProgressDialog;
	
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int SHOW_RESULT = 4;
	
	private String message = "";
	private boolean isSuccessful = false;
	
	/**
	 * Privacy flag, 0 or 1, flipped by the image toggle and sent to createTopic as "0" or "1".
	 */
	private int level = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.create_new_topic_activity);
    	initViews();
	}
	
	private void initViews(){
		mTextViewCancel = (TextView) findViewById(R.id.textview_cancel);
		mTextViewOk = (TextView)findViewById(R.id.textview_ok);
		mEditTextTopicName = (EditText)findViewById(R.id.edittext_topic_name);
		mImageViewIsPrivateTopic = (ImageView)findViewById(R.id.imageview_is_private_topic);
		
		mTextViewCancel.setOnClickListener(this);
		mTextViewOk.setOnClickListener(this);
		mImageViewIsPrivateTopic.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.textview_cancel:
			finish();
			break;
		case R.id.textview_ok:
			String topicName = mEditTextTopicName.getText().toString();
			// A name of only spaces counts as empty, but the untrimmed text is what gets checked
			// and sent.
			if(topicName != null && !"".equals(topicName.trim())){
				// Names over 14 characters, a Chinese one counting as two, are rejected before the
				// format check runs.
				if(topicName.replaceAll("[\u4e00-\u9fa5]", "aa").length() > 14){
					// For example, two Chinese characters plus "abc" become "aaaaabc", length 7,
					// and pass; eight Chinese characters become 16 letters and end up here.
					Utils.showTost(this, "主题名不能超过7个中文或14个英文");
					break;
				}
				if (!Utils.isTopicNameFormat(topicName)) {
					Utils.showTost(this, "主题名不符合要求");
					break;
				}
				new CreateTopicThread().start();
			}else{
				Utils.showTost(this, "主题名不能为空");
			}
			break;
		case R.id.imageview_is_private_topic:
			if(level == 1){
				level = 0;
				mImageViewIsPrivateTopic.setBackgroundResource(R.drawable.off);
			}else{
				level = 1;
				mImageViewIsPrivateTopic.setBackgroundResource(R.drawable.on);
			}
			break;
		}
	}
	
	private class CreateTopicThread extends Thread{

		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "创建主题中...";
			myHandler.sendMessage(msg);
			// Reset before each attempt, so an earlier success cannot close the screen after a
			// later failure, nor an empty reply show an earlier message.
			isSuccessful = false;
			message = "主题创建失败!";
			try {
				String result = WrapperInterFace.createTopic(CreateNewTopicActivity.this, mEditTextTopicName.getText()
						.toString(), level+"");
				// A null or empty reply skips parsing and keeps the failure defaults set above.
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					// Only the presence of a "result" key is checked, not its value; a "normal"
					// key carries server text with its "::" markers removed, so "abc::" shows as
					// "abc".
					if (jsonObject.has("result"))
					{
						message = "主题创建成功!";
						isSuccessful = true;
					}else if (jsonObject.has("normal")) 
					{
						message = jsonObject.getString("normal").replace("::", "");
					}else {
						message = "主题创建失败!";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the call or in JSON parsing ends here and replaces the message.
				message = "网络不给力哦!";
			}
			// Both messages are handled in this order on the UI thread, so the toast and any
			// finish come first and the dialog is closed after.
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
		
	}
	
	/**
	 * Created along with the activity, so it handles messages on the main thread, where dialogs
	 * and toasts may be touched.
	 */
	private Handler myHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				try {
					// Any earlier dialog is closed and dropped, so only one is on screen.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(CreateNewTopicActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String)msg.obj);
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
			
			case SHOW_RESULT:
				try {
					Utils.showTost(CreateNewTopicActivity.this, message);
					if(isSuccessful){
						CreateNewTopicActivity.this.setResult(RESULT_OK);
						CreateNewTopicActivity.this.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
	};
}
