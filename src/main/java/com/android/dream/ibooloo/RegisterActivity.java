/*
 * Registers a new account: the screen fetches a captcha image on open and on request, checks the
 * form locally, then sends the registration from a background thread. The worker threads never
 * touch views; they post codes to myHandler, which shows or dismisses one progress dialog, sets
 * the captcha bitmap or acts on the outcome on the UI thread. Threads and handler share
 * isSuccessful, message and inputStream, each written before the matching message is sent and read
 * when it is handled. A successful registration also loads the user profile into
 * IBoolooApplication.mUserBean, saves email and password to preferences and opens InitActivity.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.preference.SharedPreferencesSettings;
import com.android.dream.ibooloo.utils.NetUtils;
import com.android.dream.ibooloo.utils.StringUtils;
import com.android.dream.ibooloo.utils.Utils;

import java.io.InputStream;
import java.util.Random;

import org.json.JSONObject;

public class RegisterActivity extends RootActivity implements View.OnClickListener {
	private TextView mTextViewBack, mTextViewServiceTerm, mTextViewRegister, mTextViewGetCaptcha;
	private ImageView mImageViewCaptcha, mImageViewServiceTerm;
	private EditText mEditTextEmail, mEditTextPassword, mEditTextPasswordConfirm, mEditTextCaptcha;
	private ProgressDialog mProgressDialog;
	private SharedPreferencesSettings preferencesSettings;

	private boolean isAgreeServiceTerm = false; // if the user agree service term
	private boolean isSuccessful = false;// if register succefully
	/**
	 * Failure text shown by SHOW_RESULT; registerThread sets it from the server's "normal" field
	 * or to a network-failure text when the request throws.
	 */
	private String message = "";

	/**
	 * Captcha stream written by captchaThread and decoded into mImageViewCaptcha when SET_CAPTCHA
	 * is handled; it stays null if the first fetch throws.
	 */
	private InputStream inputStream = null;

	/**
	 * Message codes understood by myHandler; the worker threads use them to hand UI work to the
	 * main thread.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int SHOW_RESULT = 4;
	private static final int SET_CAPTCHA = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		initViews();
		preferencesSettings = new SharedPreferencesSettings(this);
		// Lifts the StrictMode thread policy for the UI thread, so blocking disk or network work
		// done there, including in handler callbacks, is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// A captcha is loaded as soon as the screen opens; if offline only a toast appears, and
		// the get-captcha link can retry later.
		if (NetUtils.checkNetWorkStatus(this)) {
			new captchaThread().start();
		} else {
			Utils.showTost(RegisterActivity.this, "网络未连接");
		}
	}

	/**
	 * initViews
	 */
	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewServiceTerm = (TextView) findViewById(R.id.textview_service_term);
		mTextViewRegister = (TextView) findViewById(R.id.textview_register);
		mTextViewGetCaptcha = (TextView) findViewById(R.id.textview_get_verify_code);
		mImageViewCaptcha = (ImageView) findViewById(R.id.imageview_verify_code);
		mImageViewServiceTerm = (ImageView) findViewById(R.id.imageview_service_term);
		mEditTextEmail = (EditText) findViewById(R.id.edittext_email);
		mEditTextPassword = (EditText) findViewById(R.id.edittext_password);
		mEditTextPasswordConfirm = (EditText) findViewById(R.id.edittext_password_confirm);
		mEditTextCaptcha = (EditText) findViewById(R.id.edittext_captcha);

		mTextViewBack.setOnClickListener(this);
		mTextViewServiceTerm.setOnClickListener(this);
		mTextViewRegister.setOnClickListener(this);
		mTextViewGetCaptcha.setOnClickListener(this);
		mImageViewServiceTerm.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.textview_back:
			RegisterActivity.this.finish();
			break;
		case R.id.textview_register:
			String email = mEditTextEmail.getText().toString().trim();
			String password = mEditTextPassword.getText().toString().trim();
			String password_confirm = mEditTextPasswordConfirm.getText().toString().trim();
			String captcha = mEditTextCaptcha.getText().toString().trim();
			// Checks run in this order and only the first failure is toasted: empty email,
			// password, confirmation or captcha, then password mismatch, email format, unchecked
			// terms, and finally network.
			if (email == null || "".equals(email)) {
				Utils.showTost(RegisterActivity.this, "邮箱不能为空");
			} else if (password == null || "".equals(password)) {
				Utils.showTost(RegisterActivity.this, "密码不能为空");
			} else if (password_confirm == null || "".equals(password_confirm)) {
				Utils.showTost(RegisterActivity.this, "确认秘密不能为空");
			} else if (captcha == null || "".equals(captcha)) {
				Utils.showTost(RegisterActivity.this, "验证码不能为空");
			} else if (!password.equals(password_confirm)) {
				Utils.showTost(RegisterActivity.this, "密码不一致");
			} else if (!StringUtils.verifyEmail(email)) {
				Utils.showTost(RegisterActivity.this, "邮箱格式错误");
			} else if (!isAgreeServiceTerm) {
				Utils.showTost(RegisterActivity.this, "您未同意服务条款");
			} else {
				if (NetUtils.checkNetWorkStatus(RegisterActivity.this)) {
					new registerThread().start();
				} else {
					Utils.showTost(RegisterActivity.this, "网络未连接");
				}
			}
			break;
		case R.id.textview_get_verify_code:
			// Each tap starts a new captchaThread, replacing the shown image with a freshly
			// fetched one.
			if (NetUtils.checkNetWorkStatus(RegisterActivity.this)) {
				new captchaThread().start();
			} else {
				Utils.showTost(RegisterActivity.this, "网络未连接");
			}
			break;
		case R.id.imageview_service_term:
			// The checkbox image only mirrors isAgreeServiceTerm; registration reads the flag, not
			// the drawable.
			isAgreeServiceTerm = !isAgreeServiceTerm;
			if (isAgreeServiceTerm) {
				mImageViewServiceTerm.setBackgroundResource(R.drawable.button_checked);
			} else {
				mImageViewServiceTerm.setBackgroundResource(R.drawable.button_unchecked);
			}
			break;
		case R.id.textview_service_term:
			intent.setClass(RegisterActivity.this, ServiceTermActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * thread for register
	 */
	private class registerThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "注册中...";
			myHandler.sendMessage(msg);
			// Cleared before the request so a failed attempt cannot reuse a success left by an
			// earlier one.
			isSuccessful = false;
			try {
				String encoding = "utf-8";
				String result = WrapperInterFace.register(RegisterActivity.this, mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString(),
						mEditTextPasswordConfirm.getText().toString(), mEditTextCaptcha.getText().toString());
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					// Success needs both the text "result" somewhere in the body and a "result"
					// field equal to "true" ignoring case; a body without "result" is treated as
					// an error reply.
					if (result.contains("result")) {
						if ("true".equalsIgnoreCase(jsonObject.getString("result"))) {
							isSuccessful = true;
						}
					} else {
						// The "normal" text is re-decoded as UTF-8 and every "::" is stripped, so
						// "::Email taken" becomes "Email taken".
						message = new String(jsonObject.getString("normal").getBytes(), encoding).replace("::", "");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = "网络不给力哦!";
			}
			//this is for get the user info
			if (isSuccessful) {
				try {
					isSuccessful = false;
					String result = WrapperInterFace.getUserInfo(RegisterActivity.this, null);
					if (result != null && !"".equals(result)) {
						JSONObject jsonObject = new JSONObject(result);
						JSONObject infoJsonObject = (JSONObject) jsonObject.get("result");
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
						isSuccessful = true;
					}
				} catch (Exception e) {
				}
			}
			// SHOW_RESULT is queued before DISMISS_PROGRESS_DIALOG and the handler processes them
			// in that order, so the dialog is dismissed even after a successful result has called
			// finish().
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * thread for get captcha picture
	 */
	private class captchaThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "验证码获取中...";
			myHandler.sendMessage(msg);
			isSuccessful = false;
			try {
				// Each request carries a fresh random integer in [0, Integer.MAX_VALUE) converted
				// to a string.
				inputStream = WrapperInterFace.getShowCaptchaImage(RegisterActivity.this, new Random().nextInt(Integer.MAX_VALUE) + "");
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("******exception captcha thread");
				// This runs on a worker thread, so the failure toast is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(RegisterActivity.this, "网络不给力哦!");
					}
				});
			}
			// SET_CAPTCHA and the dismiss are sent whether or not the fetch succeeded.
			myHandler.sendEmptyMessage(SET_CAPTCHA);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Created during field initialisation on the UI thread, so this handler runs every message on
	 * the main looper.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				try {
					// Any earlier dialog is dismissed and dropped first, so at most one progress
					// dialog is on screen and DISMISS always targets the newest.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(RegisterActivity.this);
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
					// The saved email and password are trimmed, matching what the form validation
					// checked.
					if (isSuccessful) {
						// save the user info
						preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL, mEditTextEmail.getText().toString().trim());
						preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD, mEditTextPassword.getText().toString().trim());
						Utils.showTost(RegisterActivity.this, "注册成功！");
						Intent intent = new Intent();
						intent.setClass(RegisterActivity.this, InitActivity.class);
						startActivity(intent);
						finish();
					} else {
						Utils.showTost(RegisterActivity.this, message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SET_CAPTCHA:
				try {
					mImageViewCaptcha.setImageBitmap(BitmapFactory.decodeStream(inputStream));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

}
