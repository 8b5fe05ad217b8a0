package com.android.dream.ibooloo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.UserBean;
import com.android.dream.ibooloo.preference.SharedPreferencesSettings;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.IDialogEvent;
import com.android.dream.ibooloo.view.TextViewAlertDialog;

import org.json.JSONObject;

/**
 * Settings menu covering diary screens, the local password lock, the update check, feedback, about
 * and logout.
 */
public class MoreActivity extends RootActivity implements View.OnClickListener {
	private TextView mTextViewMyDiary;
	private TextView mTextViewPersonalInfo;
	private TextView mTextViewDraft;
	private TextView mTextViewTopicManager;
	private TextView mTextViewFeedback;
	private TextView mTextViewAboutUs;
	private TextView mTextViewExit;
	private TextView mTextViewCheckUpdate;
	private TextView mTextViewPassword;
	
	private LinearLayout mLinearLayoutMyDiary;
	private LinearLayout mLinearLayoutPersonalInfo;
	private LinearLayout mLinearLayoutDraft;
	private LinearLayout mLinearLayoutTopicManager;
	private LinearLayout mLinearLayoutFeedback;
	private LinearLayout mLinearLayoutAboutUs;
	private LinearLayout mLinearLayoutCheckUpdate;
	private LinearLayout mLinearLayoutPassword;
	
	private static final int CHECK_UPDATE_RESULT = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	/**
	 * Written by CheckSoftwareUpdateThread and read on the main thread when CHECK_UPDATE_RESULT
	 * arrives. That message is sent after the writes.
	 */
	private boolean isHadUpdate = false;
	private String message = "";
	private ProgressDialog mProgressDialog;
	private SharedPreferencesSettings preferencesSettings;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		preferencesSettings = new SharedPreferencesSettings(this);
		initViews();
	}

	private void initViews() {
		mTextViewMyDiary = (TextView) findViewById(R.id.textview_my_diary);
		mTextViewPersonalInfo = (TextView) findViewById(R.id.textview_personal_info);
		mTextViewDraft = (TextView) findViewById(R.id.textview_drafts);
		mTextViewTopicManager = (TextView) findViewById(R.id.textview_topic_manager);
		mTextViewFeedback = (TextView) findViewById(R.id.textview_feedback);
		mTextViewAboutUs = (TextView) findViewById(R.id.textview_about_us);
		mTextViewExit = (TextView) findViewById(R.id.textview_exit);
		mTextViewCheckUpdate = (TextView) findViewById(R.id.textview_check_update);
		mTextViewPassword = (TextView) findViewById(R.id.textview_password);
		
		mLinearLayoutMyDiary = (LinearLayout) findViewById(R.id.linearlayout_my_diary);
		mLinearLayoutPersonalInfo = (LinearLayout) findViewById(R.id.linearlayout_personal_info);
		mLinearLayoutDraft = (LinearLayout) findViewById(R.id.linearlayout_drafts);
		mLinearLayoutTopicManager = (LinearLayout) findViewById(R.id.linearlayout_topic_manager);
		mLinearLayoutFeedback = (LinearLayout) findViewById(R.id.linearlayout_feedback);
		mLinearLayoutAboutUs = (LinearLayout) findViewById(R.id.linearlayout_about_us);
		mLinearLayoutCheckUpdate = (LinearLayout) findViewById(R.id.linearlayout_check_update);
		mLinearLayoutPassword = (LinearLayout) findViewById(R.id.linearlayout_password);

		mLinearLayoutMyDiary.setOnClickListener(this);
		mLinearLayoutPersonalInfo.setOnClickListener(this);
		mLinearLayoutDraft.setOnClickListener(this);
		mLinearLayoutTopicManager.setOnClickListener(this);
		mLinearLayoutFeedback.setOnClickListener(this);
		mLinearLayoutAboutUs.setOnClickListener(this);
		mLinearLayoutCheckUpdate.setOnClickListener(this);
		// Exit is bound on the text view itself, not a row layout, so onClick matches
		// R.id.textview_exit.
		mTextViewExit.setOnClickListener(this);
		mLinearLayoutPassword.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.linearlayout_my_diary:
				intent.setClass(MoreActivity.this, MyDairyActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_personal_info:
				intent.setClass(MoreActivity.this,PersonalInformationActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_drafts:
				intent.setClass(MoreActivity.this, DairyDraftsActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_topic_manager:
				intent.setClass(MoreActivity.this, TopicManagerActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_password:
				setPassword();
				break;
			case R.id.linearlayout_feedback:
				intent.setClass(this, FeedbackActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_about_us:
				intent.setClass(this, AboutUsActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_check_update:
				new CheckSoftwareUpdateThread().start();
				break;
			case R.id.textview_exit:
				// Logout blanks the stored email and password, replaces the user bean with an
				// empty one and drops the cookie store. It then finishes this screen and opens
				// login.
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL, "");
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD, "");
				intent.setClass(this, LoginActivity.class);
				
				IBoolooApplication.mUserBean = new UserBean();
				IBoolooApplication.mCookieStore = null;
				finish();
				startActivity(intent);
				
				break;
		}
	}
	
	/**
	 * Edits the local lock password stored under PREFERENCE_PASSWORD, prefilled with the current
	 * value. This method uses its own local preferencesSettings, not the field.
	 */
	private void setPassword(){
		final SharedPreferencesSettings preferencesSettings = new SharedPreferencesSettings(this);
		final EditText inputPassword = new EditText(this);
		inputPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("设置密码保护").setIcon(android.R.drawable.ic_dialog_info).setView(inputPassword).setNegativeButton("取消", null);
		String password = preferencesSettings.getPreferenceValue(SharedPreferencesSettings.PREFERENCE_PASSWORD, "");
		inputPassword.setText(password);
		// Confirm saves whatever was typed. An empty entry turns protection off, and the toast
		// differs for the two cases.
		builder.setNeutralButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String str = inputPassword.getText().toString();
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_PASSWORD, str);
				if(str.equals(""))
					Utils.showTost(MoreActivity.this, "密码保护已关闭");
				else
					Utils.showTost(MoreActivity.this, "密码设置成功");
			}
		});
		
		// This button clears the stored password whatever the field holds.
		builder.setPositiveButton("关闭保护",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_PASSWORD, "");
				Utils.showTost(MoreActivity.this, "密码保护已关闭");
			}
		});
		builder.show();
	}
	

	/**
	 * Runs the update check off the main thread. All UI work goes through myHandler or
	 * runOnUiThread. The flags are reset on every run, so a result that is null, empty or lacks
	 * "result" reports no update.
	 */
	private class CheckSoftwareUpdateThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "软件版本获取中...";
			myHandler.sendMessage(msg);
			isHadUpdate = false;
			message = "";
			try {
				String result = WrapperInterFace.getSoftwareInfo(MoreActivity.this, "android");
				if (result == null || "".equals(result) || !result.contains("result")) {
	
				} else {
					JSONObject infoJsonObject = ((JSONObject) new JSONObject(result).get("result"));
					String version = infoJsonObject.getString("version");
					message = infoJsonObject.getString("change_log");
					String currentVersion = Utils.getAPKVersionName(MoreActivity.this);
					// Compared number by number, so "1.10" is newer than "1.9".
					if (Utils.compareVersion(version, currentVersion) > 0) {
						isHadUpdate = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				MoreActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(MoreActivity.this, "网络不给力哦!");
					}
				});
				// A failed check tells of no result, only closes the progress dialog.
				myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
				return;
			}
			// After a check that did not fail, these two sends close the non-cancelable progress
			// dialog. The result message is queued first, so the dialog or toast appears before
			// the progress dialog is dismissed.
			myHandler.sendEmptyMessage(CHECK_UPDATE_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CHECK_UPDATE_RESULT:
					try {
						if (isHadUpdate) {
							TextViewAlertDialog textViewAlertDialog = new TextViewAlertDialog(MoreActivity.this, "提示", message, dialogEventSoftwareUpdate);
							textViewAlertDialog.show();
						} else {
							Utils.showTost(MoreActivity.this, "当前为最新版本");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case SHOW_PROGRESS_DIALOG:
					try {
						if (mProgressDialog != null) {
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						mProgressDialog = new ProgressDialog(MoreActivity.this);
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
						if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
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

	/**
	 * Accepting the update dialog opens the download page through ACTION_VIEW. Cancelling does
	 * nothing.
	 */
	private IDialogEvent dialogEventSoftwareUpdate = new IDialogEvent() {
		public void doEvent(String[] textInDialog) {
			try {
				// open the download page in the browser
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("http://app.sample.example/download/android_last");
				intent.setData(content_url);
				MoreActivity.this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void doCancelEvent() {
		}
	};
}
