/*
 * Composes and sends a private message to one user, whose id and name arrive as intent extras; the
 * name becomes the title. The send button starts SendPrivateMessageThread only when the trimmed
 * text is non-empty. The thread posts the text, sets isSuccessful from the reply and reports
 * through myHandler, which runs on the main thread to show or hide the progress dialog and toast
 * the outcome, finishing the screen on success. The emoticon button opens EmoticonActivity, and
 * the returned emoticon is inserted at the cursor.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.Utils;

import org.json.JSONObject;

public class SendPrivateMessageActivity extends RootActivity implements OnClickListener{

	/**
	 * Extra keys for callers: the id addresses the message and the name is shown as the title.
	 */
	public static String INTENT_KEY_USER_NAME="user_name";
	public static String INTENT_KEY_USER_ID="user_id";
	
	private static final int REFRESH_VIEW=1;
    private static final int SHOW_PROGRESS_DIALOG=2;
    private static final int DISMISS_PROGRESS_DIALOG=3;
	private static final int SHOW_RESULT=4;
	
	private TextView mTextViewBack;
	private TextView mTextViewTitle;
	private TextView mTextViewSendPrivateMessage;
	private EditText mEditTextPostMessage;
	private TextView mTextViewPostFace;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set by the worker thread and read in the SHOW_RESULT branch.
	 */
	private boolean isSuccessful=false;
	
	private String userId="";
	private String userName="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_private_message_activity);
		try{
			userId=getIntent().getStringExtra(INTENT_KEY_USER_ID);
			userName=getIntent().getStringExtra(INTENT_KEY_USER_NAME);
		}catch(Exception e){
			e.printStackTrace();
		}
		initViews();
	}
	
	private void initViews(){
		mTextViewBack=(TextView) this.findViewById(R.id.textview_back);
		mTextViewSendPrivateMessage=(TextView) this.findViewById(R.id.textview_send);
		mEditTextPostMessage=(EditText) this.findViewById(R.id.edittext_message);
		mTextViewPostFace=(TextView) this.findViewById(R.id.textview_post_face);
		mTextViewTitle=(TextView) this.findViewById(R.id.textview_title);
		mTextViewBack.setOnClickListener(this);
		mTextViewPostFace.setOnClickListener(this);
		mTextViewSendPrivateMessage.setOnClickListener(this);
		mTextViewTitle.setText(userName);
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch(v.getId()){
			case R.id.textview_back:
				finish();
				break;
			case R.id.textview_send:
				// Trimming only guards against blank input; the thread sends the untrimmed text,
				// so "  hi " goes out with its spaces.
				String message=mEditTextPostMessage.getText().toString().trim();
				if(message!=null&&!"".equals(message)){
					new SendPrivateMessageThread().start();
				}else{
					Utils.showTost(this, "悄悄话内容为空");
				}
				break;
			case R.id.textview_post_face:
				intent.setClass(this, EmoticonActivity.class);
				startActivityForResult(intent, EmoticonActivity.EMOTICON_REQUEST_CODE);
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case EmoticonActivity.EMOTICON_REQUEST_CODE:
				try{
					String emoticon=data.getStringExtra(EmoticonActivity.EMOTICON_KEY);
			    	   int index = mEditTextPostMessage.getSelectionStart(); 
			    	   Editable edit = mEditTextPostMessage.getEditableText();
			    	   // For text of length 4, a cursor at 4 or -1 appends the emoticon, while a
			    	   // cursor at 1 inserts it after the first character.
			    	   if (index < 0 || index >= edit.length() ){ 
			    		   mEditTextPostMessage.append(emoticon);
			    	   }   
			    	   else{  
			    	      edit.insert(index,emoticon);
			    	    }
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}
	
	private class SendPrivateMessageThread extends Thread{
		@Override
		public void run() {
			super.run();
			Message msg=new Message();
			msg.what=SHOW_PROGRESS_DIALOG;
			msg.obj="发送悄悄话中...";
			myHandler.sendMessage(msg);
			// Cleared first so a previous success cannot mark this attempt as sent.
			isSuccessful=false;
			try{
				JSONObject replyJson=new JSONObject();
				replyJson.put("content", mEditTextPostMessage.getText().toString());
				// The body is {"content": text}; only a "result" value of "true" in any case
				// counts as success, while a null or empty reply, a missing key or any exception
				// leaves isSuccessful false.
				String result=WrapperInterFace.sendPrivateMessage(SendPrivateMessageActivity.this,userId,replyJson);
				if(result!=null&&!"".equals(result)){
					JSONObject jsonObjectResult=new JSONObject(result);
					String flag=jsonObjectResult.getString("result");
					if("true".equalsIgnoreCase(flag)){
						isSuccessful=true;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The result is queued before the dismiss, and the handler runs them in that order on
			// the main thread.
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case SHOW_PROGRESS_DIALOG:
					try
					{
						// Any dialog still held is dismissed and dropped, so only one exists,
						// before a new non-cancelable one shows the text from msg.obj.
						if (mProgressDialog != null)
						{
							if (mProgressDialog.isShowing())
							{
								mProgressDialog.dismiss();
							}
							mProgressDialog = null;
						}
						mProgressDialog = new ProgressDialog(SendPrivateMessageActivity.this);
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage((String) msg.obj);
						mProgressDialog.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case DISMISS_PROGRESS_DIALOG:
					try
					{
						if (mProgressDialog != null && mProgressDialog.isShowing())
						{
							mProgressDialog.dismiss();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case SHOW_RESULT:
					try{
						// Success toasts and closes the screen; every failure case gets the same
						// generic failure toast.
						if(isSuccessful){
							Utils.showTost(SendPrivateMessageActivity.this, "发送成功");
							finish();
						}else{
							Utils.showTost(SendPrivateMessageActivity.this, "发送失败");
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	};
}
