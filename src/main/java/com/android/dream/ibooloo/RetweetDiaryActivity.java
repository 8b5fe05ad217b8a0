/*
 * Lets the user pass a diary message on to a chosen topic, with an optional note and emoticons. On
 * creation a worker thread fetches the user's topics into two parallel lists, one of beans and one
 * of names. The wheel picker sets chooseTopicPosition, and the retweet button needs that set
 * before it starts a second worker that posts the message id, topic id and note text. Both workers
 * report back only through myHandler, which runs on the main thread to show or hide the progress
 * dialog and show the outcome. The worker writes isSuccessful and wrongMessage, and the
 * SHOW_RESULT branch reads them.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.TopicBean;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.WheelOptionMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetweetDiaryActivity extends RootActivity implements
		OnClickListener {
	
	/**
	 * Key of the extra holding the id of the message to retweet; it is passed unchanged as
	 * messageId to retweetMessage.
	 */
	public static String INTENT_KEY_MESSAGE_ID="message_id";

	/**
	 * Codes for myHandler's what field; the worker threads post them so that dialog and toast work
	 * happens on the main thread.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int SHOW_RESULT=4;

	private TextView mTextViewRetweetDaily;
	private TextView mTextViewBack;
	private TextView mTextViewChooseTopic;
	private TextView mTextViewPostFace;
	private EditText mEditTextPostMessage;

	private ProgressDialog mProgressDialog;

	/**
	 * Index into mListTopics of the chosen topic, -1 while none is chosen; retweeting is refused
	 * until the picker sets it, and a successful retweet sets it back to -1.
	 */
	private int chooseTopicPosition = -1;
	/**
	 * Written by RetweetDailyThread and read by the SHOW_RESULT branch of myHandler.
	 */
	private boolean isSuccessful = false;

	/**
	 * Filled in the same order as mListTopicName, so a picker position in the name list also
	 * selects the matching bean and its id.
	 */
	private List<TopicBean> mListTopics = new ArrayList<TopicBean>();

	private List<String> mListTopicName = new ArrayList<String>();

	private String messageId="";
	/**
	 * Toast text for a failed retweet; the worker sets it only on its failure branches.
	 */
	private String wrongMessage="";
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retweet_diary_activity);
		try{
			messageId=getIntent().getStringExtra(INTENT_KEY_MESSAGE_ID);
		}catch(Exception e){
			e.printStackTrace();
		}
		initViews();
		// Topics are fetched off the main thread once the views exist; the picker shows whatever
		// the name list holds when it opens, so a tap before the fetch ends sees fewer or no
		// topics.
		new GetTopicsThread().start();
	}

	private void initViews() {
		mTextViewBack = (TextView) this.findViewById(R.id.textview_back);
		mTextViewRetweetDaily = (TextView) this.findViewById(R.id.textview_retweet);
		mTextViewChooseTopic = (TextView) this.findViewById(R.id.textview_choose_topic);
		mEditTextPostMessage = (EditText) this.findViewById(R.id.edittext_post_message);
		mTextViewPostFace = (TextView) this.findViewById(R.id.textview_post_face);
		mTextViewBack.setOnClickListener(this);
		mTextViewRetweetDaily.setOnClickListener(this);
		mTextViewChooseTopic.setOnClickListener(this);
		mTextViewPostFace.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		case R.id.textview_retweet:
			// -1 means no topic has been chosen yet, so a toast asks the user to pick one first.
			if (chooseTopicPosition == -1) {
				Utils.showTost(this, "请选择一个主题再传阅日记");
			} else {
				new RetweetDailyThread().start();
			}
			break;
		case R.id.textview_choose_topic:
			// Hides the soft keyboard of the note field before the topic picker opens.
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			m.hideSoftInputFromWindow(mEditTextPostMessage.getWindowToken(), 0);
			showOptionPicker(this, mListTopicName, v, 1);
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
			    	   // Places the emoticon at the cursor: with text "hello" (length 5), a cursor
			    	   // at 2 inserts it between "he" and "llo", while a cursor at 5, or -1 with
			    	   // no selection, takes the append branch.
			    	   int index = mEditTextPostMessage.getSelectionStart(); 
			    	   Editable edit = mEditTextPostMessage.getEditableText();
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

	private class GetTopicsThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题获取中...";
			myHandler.sendMessage(msg);
			try {
				String result = WrapperInterFace.getTopics(RetweetDiaryActivity.this,
						IBoolooApplication.mUserBean.getId());
				// A null or empty reply leaves both lists as they were.
				if (result != null && !"".equals(result)) {
					JSONObject jsonObjectResult = new JSONObject(result);
					JSONArray jsonArray = (JSONArray) jsonObjectResult.get("result");
					// Both lists are cleared and refilled together so their indexes stay aligned;
					// each entry of the "result" array must carry level, name, id and fid, and a
					// missing key throws, ending the loop with only the entries parsed so far.
					mListTopics.clear();
					mListTopicName.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						TopicBean topicBean = new TopicBean();
						JSONObject jsonObjectTopic = (JSONObject) jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));
						mListTopics.add(topicBean);
						mListTopicName.add(jsonObjectTopic.getString("name"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent after the try block so the dialog is dismissed whether the fetch succeeded or
			// failed.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	private class RetweetDailyThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "传阅中...";
			myHandler.sendMessage(msg);
			// Cleared before each attempt so an earlier success cannot carry over.
			isSuccessful = false;
			try {
				JSONObject newDailyJson=new JSONObject();
				// The request body is a JSON object with the note under "content"; the note may be
				// empty.
				newDailyJson.put("content", mEditTextPostMessage.getText().toString());
				String result = WrapperInterFace.retweetMessage(RetweetDiaryActivity.this,messageId,
						mListTopics.get(chooseTopicPosition).getId(),newDailyJson);
				// With a null or empty reply neither the flag nor the message is set, so the
				// failure toast repeats the previous wrongMessage, which is empty on the first
				// attempt.
				if (result != null && !"".equals(result)) {
					JSONObject jsonObjectResult = new JSONObject(result);
					// The raw reply text is searched for "result": if present, that key's value
					// "true" in any case means success; otherwise the server's "normal" text, with
					// "::" removed, becomes the toast.
					if(result.contains("result")){
						String flag=jsonObjectResult.getString("result");
						if("true".equalsIgnoreCase(flag)){
							isSuccessful=true;
						}else{
							wrongMessage="传阅失败";
						}
					}else{
						wrongMessage=new String(jsonObjectResult.getString("normal").getBytes(),"UTF-8");
						wrongMessage=wrongMessage.replace("::", "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, whether a JSON parse error or a network failure, is reported with
				// the same network message.
				wrongMessage="网络不给力哦!";
			}
			// SHOW_RESULT is queued before DISMISS_PROGRESS_DIALOG, and the handler runs them in
			// that order on the main thread.
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Created on the main thread while the activity is built, so handleMessage runs there; it
	 * alone creates, shows and dismisses mProgressDialog.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				try {
					// At most one progress dialog is held: any previous one is dismissed and
					// dropped before a new non-cancelable one shows the text passed in msg.obj.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(RetweetDiaryActivity.this);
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
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_RESULT:
				try{
					if(isSuccessful){
						Utils.showTost(RetweetDiaryActivity.this, "传阅成功");
						// Clears the choice and the note before the screen finishes.
						chooseTopicPosition=-1;
						mEditTextPostMessage.setText("");
						finish();
					}else{
						Utils.showTost(RetweetDiaryActivity.this, wrongMessage);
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

	/**
	 * Opens a popup wheel listing the names in selected; confirming stores the wheel's position in
	 * chooseTopicPosition and shows that topic's name, and either button closes the popup. The
	 * popup is built around the topic label view as its content, full width and 260 pixels tall,
	 * and WheelOptionMain receives the popup and the inflated wheel layout.
	 */
	public void showOptionPicker(Activity context, List<String> selected,
			View v, int type) {
		final PopupWindow dialog = new PopupWindow(context
				.findViewById(R.id.textview_choose_topic), LayoutParams.FILL_PARENT,
				260);
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wheel_option_layout, null);
		final WheelOptionMain main = new WheelOptionMain(dialog, view);
		main.showOptionPicker(context, v, selected);

		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view
				.findViewById(R.id.btn_datetime_cancel);

		btn_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String choose = main.getChosenOption();
					chooseTopicPosition = main.getChoosePosition();
					System.out.println("***daily name=" + choose + ",position="
							+ chooseTopicPosition);
					// The label comes from mListTopics at the same position, which relies on it
					// matching mListTopicName; an out-of-range position throws here and is caught,
					// so the popup still closes.
					mTextViewChooseTopic.setText(mListTopics.get(
							chooseTopicPosition).getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();

			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
