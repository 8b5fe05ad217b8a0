/*
 * Runs the sign-in screen: it checks the email and password fields, then runs the network login on
 * a worker thread, and sends a forgotten-password request through a text-input dialog. Worker
 * threads post to myHandler, which runs on the main thread. The handler shows and hides the
 * progress dialog. On LOGIN_END it saves the credentials and picks the next screen. Both worker
 * threads and the handler share the isLoginSuccess flag: the workers write it and the LOGIN_END
 * branch reads it. The UserBean fields that the next screens read are filled before LOGIN_END is
 * posted.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.preference.SharedPreferencesSettings;
import com.android.dream.ibooloo.utils.DownloadThread;
import com.android.dream.ibooloo.utils.NetUtils;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.EditTextAlertDialog;
import com.android.dream.ibooloo.view.IDialogEvent;

import org.json.JSONObject;

public class LoginActivity extends RootActivity implements View.OnClickListener
{

	private EditText mEditTextAccountEmail;
	private EditText mEditTextPassword;
	private TextView mTextViewLogin;
	private TextView mTextViewRegister;
	private TextView mTextViewForgotPassword;
	
	/**
	 * Built once in initViews and reused. The click handler shows it only when it is not already
	 * visible.
	 */
	private EditTextAlertDialog mEditTextAlertDialog;
	
	/**
	 * Values for Message.what that myHandler switches on. REFRESH_VIEW has no case there.
	 */
	private final static int REFRESH_VIEW = 1;
	private final static int SHOW_PROGRESS_DIALOG = 2;
	private final static int DISMISS_PROGRESS_DIALOG = 3;
	private final static int LOGIN_END = 4;
	
	private ProgressDialog mProgressDialog;
	private SharedPreferencesSettings preferencesSettings;
	/**
	 * Starts true. LoginThread sets it, and the LOGIN_END branch reads it to decide between
	 * navigating away and showing an error toast.
	 */
	private boolean isLoginSuccess = true;
	
	/**
	 * Holds -1 until onCreate reads the stored preference.
	 */
	private int isFirstUse = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		
		preferencesSettings = new SharedPreferencesSettings(LoginActivity.this);
		// A missing key reads as 0. On a first launch this gives 0, so LOGIN_END sends the user to
		// the guide screen and stores 1. A later successful login reads 1 and opens the main tabs.
		isFirstUse = preferencesSettings.getPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_IS_FIRST_USE, 0);
		System.out.println("***is first use="+isFirstUse);
		
		initViews();
	}
	
	private void initViews()
	{
		
		mEditTextAccountEmail = (EditText)findViewById(R.id.edittext_email_account);
		mEditTextPassword = (EditText)findViewById(R.id.edittext_password);
		mTextViewLogin = (TextView)findViewById(R.id.textview_login);
		mTextViewRegister = (TextView)findViewById(R.id.textview_register);
		mTextViewForgotPassword = (TextView)findViewById(R.id.textview_forget_password);
		
		// On confirm, the dialog hands its entered text to dialogEvent as a string array.
		mEditTextAlertDialog = new EditTextAlertDialog(LoginActivity.this, "重置秘密", "请输入您的登录邮箱地址",
				dialogEvent);
		
		mTextViewLogin.setOnClickListener(this);
		mTextViewRegister.setOnClickListener(this);
		mTextViewForgotPassword.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		String email = null;
		String pwd = null;
		Intent intent = new Intent();
		switch (v.getId())
		{
			case R.id.textview_login:
				email = mEditTextAccountEmail.getText().toString().trim();
				pwd = mEditTextPassword.getText().toString().trim();
				// The checks run in order: network, then empty email, then empty password. Each
				// failure shows one toast and returns without starting a thread.
				if(NetUtils.checkNetWorkStatus(LoginActivity.this))
				{
					if(email!=null && !"".equals(email))
					{
						if(pwd!=null && !"".equals(pwd))
						{
							// The login request runs off the main thread. Its results come back
							// only through myHandler messages.
							new LoginThread().start();
						}
						else
						{
							Utils.showTost(LoginActivity.this, "密码为空");
						}
					}
					else
					{
						Utils.showTost(LoginActivity.this, "邮箱为空");
					}
				}
				else
				{
					Utils.showTost(LoginActivity.this, R.string.wifi_not_connect_message);
				}
				break;
			case R.id.textview_register:
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.textview_forget_password:
				// Skips the show when the dialog is already on screen, so a repeated tap does
				// nothing.
				if (mEditTextAlertDialog != null && !mEditTextAlertDialog.isShowing()) 
				{
					mEditTextAlertDialog.show();
				}
				break;
		}
	}
	
	private IDialogEvent dialogEvent = new IDialogEvent() 
	{
		
		@Override
		public void doEvent(String[] strings) 
		{
			try 
			{
				// Takes strings[0] as the email. An empty array throws, and the catch prints the
				// error without starting a request.
				new resetPasswordThread(strings[0]).start();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		@Override
		public void doCancelEvent() 
		{
		}
	};
	
	/**
	 * Created while the activity is constructed, so it is bound to the main looper. All dialog and
	 * navigation work triggered by the threads happens here.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// Dismisses and drops any earlier dialog before making a new one, so only one
				// progress dialog exists. The text comes from msg.obj.
				case SHOW_PROGRESS_DIALOG:
					try
					{
						if (mProgressDialog != null) 
						{
							if (mProgressDialog.isShowing()) 
							{
								mProgressDialog.dismiss();
							}
							mProgressDialog = null;
						}
						mProgressDialog = new ProgressDialog(LoginActivity.this);
						mProgressDialog.setIndeterminate(true);
						// Not cancelable, so the user cannot close it while the request is
						// running. Only DISMISS_PROGRESS_DIALOG closes it.
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage((String)msg.obj);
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
				case LOGIN_END:
					try
					{
						if(isLoginSuccess)
						{
							// Reads the fields again at this point and saves their trimmed text.
							preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL, mEditTextAccountEmail.getText().toString().trim());
							preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD, mEditTextPassword.getText().toString().trim());
							// Compares against 1, the value written on the first successful login
							// in the else branch below.
							if(isFirstUse==1)
							{
								Intent intent = new Intent();
								intent.setClass(LoginActivity.this, MainTabActivity.class);
								startActivity(intent);
							}
							else
							{
								preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_IS_FIRST_USE, 1);
								Intent intent = new Intent();
								intent.setClass(LoginActivity.this, UseTeacherActivity.class);
								startActivity(intent);
							}
							// Finishes this activity in both branches, so Back does not return to
							// the login screen.
							LoginActivity.this.finish();
						}
						else
						{
							Utils.showTost(LoginActivity.this, "邮箱或密码错误");
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					break;
			}
		}
	};
	
	private class LoginThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
            // Posts the progress message first, so the dialog is queued before any network call
            // starts.
            Message msg = new Message();
            msg.what = SHOW_PROGRESS_DIALOG;
            msg.obj = "登录中...";
            myHandler.sendMessage(msg);
            try
            {
            	// Reads the EditText contents directly from this worker thread, untrimmed.
            	String result = WrapperInterFace.login(LoginActivity.this, mEditTextAccountEmail.getText().toString(), mEditTextPassword.getText().toString());
            	if(result!=null && !"".equals(result))
            	{
            		JSONObject jsonObject = new JSONObject(result);
            		System.out.println("***login status="+jsonObject.getString("success"));
            		// Login succeeds only when "success" equals "true", ignoring case. Any other
            		// value means failure. A missing key throws, and the catch below also marks
            		// failure.
            		if("true".equalsIgnoreCase(jsonObject.getString("success")))
            		{
            			isLoginSuccess = true;
            		}
            		else
            		{
            			isLoginSuccess = false;
            		}
            	}
            }
            catch (Exception e) 
            {
            	e.printStackTrace();
            	isLoginSuccess = false;
			}
            
            // Fetches the profile only after a successful login. Any failure here turns the whole
            // login into a failure.
            if(isLoginSuccess)
            {
            	try
                {
                	String result = WrapperInterFace.getUserInfo(LoginActivity.this, null);
                	if(result!=null && !"".equals(result))
                	{
                		JSONObject jsonObject = new JSONObject(result);
                		// "result" must be a JSON object. Any other type throws
                		// ClassCastException, and the catch below turns that into a failed login.
                		// Each getString below also throws if its key is missing.
                		JSONObject infoJsonObject = (JSONObject)jsonObject.get("result");
                		
                		IBoolooApplication.mUserBean.setFace(infoJsonObject.getString("face"));
                		IBoolooApplication.mUserBean.setName(infoJsonObject.getString("name"));
                		IBoolooApplication.mUserBean.setTimelineSenderCount(infoJsonObject.getString("timeline_sender_count"));
                		IBoolooApplication.mUserBean.setId(infoJsonObject.getString("id"));
                		IBoolooApplication.mUserBean.setChannelCount(infoJsonObject.getString("channel_count"));
                		IBoolooApplication.mUserBean.setFollowCount(infoJsonObject.getString("follower_count"));
                		IBoolooApplication.mUserBean.setTags(infoJsonObject.getString("tags"));
                		IBoolooApplication.mUserBean.setUserFollowerCount(infoJsonObject.getString("user_follower_count"));
                		IBoolooApplication.mUserBean.setUserFollowingCount(infoJsonObject.getString("user_following_count"));
                		IBoolooApplication.mUserBean.setIntro(infoJsonObject.getString("intro"));
                		IBoolooApplication.mUserBean.setEmail(infoJsonObject.getString("email"));
                		
                		// download the small (".S") avatar image
                		IBoolooApplication.mExecutorServiceDownload.execute(new DownloadThread(LoginActivity.this, DownloadThread.HEAD_URL+IBoolooApplication.mUserBean.getFace()+".S",
                				IBoolooApplication.mUserBean.getFace()+".S"));
                	}
                	else
                	{
                		// An empty profile response counts as a failed login even though the
                		// credentials were accepted.
                		isLoginSuccess = false;
                	}
                }
                catch (Exception e) 
                {
                	isLoginSuccess = false;
    			}
            }
            
            // Handler messages are delivered in the order they are sent. So LOGIN_END is handled,
            // possibly finishing the activity, before the progress dialog is dismissed.
            myHandler.sendEmptyMessage(LOGIN_END);
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	/**
	 * Sends one reset request for the email passed in and shows the server's message. It does not
	 * open any screen.
	 */
	private class resetPasswordThread extends Thread
	{
		private String email;
		
		public resetPasswordThread(String email) 
		{
			this.email = email;
		}
		
		@Override
		public void run()
		{
			super.run();
            Message msg = new Message();
            msg.what = SHOW_PROGRESS_DIALOG;
            msg.obj = "重置密码中...";
            myHandler.sendMessage(msg);
            // Clears the shared flag before the request runs.
            isLoginSuccess = false;
            try
            {
            	String result = WrapperInterFace.resetPassword(LoginActivity.this, email);
            	
            	if(result!=null && !"".equals(result))
            	{
            		JSONObject jsonObject = new JSONObject(result);
            		// Tests the raw text for "normal" before reading that key. A response without
            		// it shows no toast at all.
            		if(result.contains("normal"))
            		{
            			// Strips every "::" pair from the server message before it is shown.
            			final String normal = jsonObject.getString("normal").replace("::", "");
            			// Toasts must be shown from the UI thread, so the message is posted there
            			// instead of shown from this worker.
            			LoginActivity.this.runOnUiThread(new Runnable() 
            			{	
							@Override
							public void run() 
							{
								Utils.showTost(LoginActivity.this, normal);
							}
						});
            		}
            	}
            }
            catch (Exception e) 
            {
            	e.printStackTrace();
			}
            
            // Sent after the try/catch, so the progress dialog closes even when the request or the
            // JSON parsing throws.
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
}
