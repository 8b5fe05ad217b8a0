/*
 * Decides where the app goes at launch from the stored credentials, and signs in with them.
 * onCreate reads the saved account, password and lock password. If the account or password is
 * empty, it opens LoginActivity after three seconds; if a lock password is set, it asks for it
 * through password_proc; otherwise it starts LoginThread directly. LoginThread logs in, fills the
 * shared IBoolooApplication.mUserBean from the user-info response, queues an avatar download and
 * records the outcome in isLoginSuccess. On LOGIN_END, myHandler opens the main tabs, a first-use
 * screen or the login screen, and then finishes this activity.
 */
package com.android.dream.ibooloo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.preference.SharedPreferencesSettings;
import com.android.dream.ibooloo.utils.DownloadThread;
import com.android.dream.ibooloo.utils.Utils;

import org.json.JSONObject;

public class WelcomeActivity extends RootActivity {

	private static final int REFRESH_VIEW = 0x1;
	private static final int SHOW_PROGRESS_DIALOG = 0x2;
	private static final int DISMISS_PROGRESS_DIALOG = 0x3;
	private static final int LOGIN_END = 0x4;

	private String account;
	private String password;
	private String lock_pwd;

	/**
	 * Starts true and only LoginThread changes it; a null or empty login response leaves it as it
	 * was.
	 */
	private boolean isLoginSuccess = true;
	private SharedPreferencesSettings preferencesSettings;
	/**
	 * Replaced in onCreate by the stored flag, which defaults to 0 when unset; LOGIN_END treats 1
	 * as meaning the first-use screen has already been shown.
	 */
	private int isFirstUse = -1;
	private ProgressDialog mProgressDialog;

	/**
	 * Overrides the parent's hook with a non-cancelable prompt for the stored lock password, with
	 * the input masked. A match starts LoginThread; a mismatch shows a toast and reopens the
	 * prompt two seconds later, so it repeats until the password matches or the user logs out. The
	 * logout button clears the stored email, password and lock password, then opens LoginActivity
	 * after two seconds, so the next launch takes the empty-credentials path.
	 */
	@Override
	public void password_proc() {
		final EditText inputPassword = new EditText(this);
		inputPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入保护密码").setIcon(android.R.drawable.ic_dialog_info)
				.setView(inputPassword).setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s = inputPassword.getText().toString();
				// onCreate only calls this prompt when lock_pwd is non-empty, and the retry reuses
				// the same value.
				if (lock_pwd.equals(s)) {
					new LoginThread().start();
				} else {
					Utils.showTost(WelcomeActivity.this, "密码错误");
					myHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							password_proc();
						}
					}, 2000);
				}

			}

		});
		builder.setNegativeButton("注销登录",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferencesSettings
								.setPreferenceValue(
										SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL,
										"");
						preferencesSettings
								.setPreferenceValue(
										SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD,
										"");
						preferencesSettings.setPreferenceValue(
								SharedPreferencesSettings.PREFERENCE_PASSWORD,
								"");

						myHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								intent.setClass(WelcomeActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							}
						}, 2000);
					}
				});
		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		preferencesSettings = new SharedPreferencesSettings(
				WelcomeActivity.this);
		isFirstUse = preferencesSettings.getPreferenceValue(
				SharedPreferencesSettings.PREFERENCE_KEY_IS_FIRST_USE, 0);
		if (!isVerify()) {
			// 启动到桌面
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			finish();
			startActivity(intent);
		} else {
			account = preferencesSettings.getPreferenceValue(
					SharedPreferencesSettings.PREFERENCE_KEY_USER_EMAIL, "");
			password = preferencesSettings
					.getPreferenceValue(
							SharedPreferencesSettings.PREFERENCE_KEY_USER_PASSWORD,
							"");
			lock_pwd = preferencesSettings.getPreferenceValue(
					SharedPreferencesSettings.PREFERENCE_PASSWORD, "");
			// If either value is missing, the user is sent to the login screen after three seconds
			// and no sign-in is attempted.
			if ((account == null || "".equals(account))
					|| (password == null || "".equals(password))) {
				myHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setClass(WelcomeActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}, 3000L);
			} else if (lock_pwd != null && !"".equals(lock_pwd)) {
				password_proc();
			} else {
				new LoginThread().start();
			}
		}
		System.out.println("****tester verify=" + isVerify());
	}

	private boolean isVerify() {
		boolean flag = true;
		return flag;
	}

	private class LoginThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "登录中...";
			myHandler.sendMessage(msg);
			try {
				// Expects a JSON object whose success field is the text true, compared without
				// regard to case.
				String result = WrapperInterFace.login(WelcomeActivity.this,
						account, password);
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					System.out.println("***login status="
							+ jsonObject.getString("success"));
					if ("true".equalsIgnoreCase(jsonObject.getString("success"))) {
						isLoginSuccess = true;
					} else {
						isLoginSuccess = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoginSuccess = false;
			}

			// User info is fetched only once the login has succeeded; an empty response or any
			// exception turns the outcome into failure.
			if (isLoginSuccess) {
				try {
					String result = WrapperInterFace.getUserInfo(
							WelcomeActivity.this, null);
					if (result != null && !"".equals(result)) {
						JSONObject jsonObject = new JSONObject(result);
						// Copies each field of the result object into the application-wide user
						// bean, whose id TopicManagerActivity later reads; a missing key makes
						// getString throw and marks the login as failed.
						JSONObject infoJsonObject = (JSONObject) jsonObject
								.get("result");

						IBoolooApplication.mUserBean.setFace(infoJsonObject
								.getString("face"));
						IBoolooApplication.mUserBean.setName(infoJsonObject
								.getString("name"));
						IBoolooApplication.mUserBean
								.setTimelineSenderCount(infoJsonObject
										.getString("timeline_sender_count"));
						IBoolooApplication.mUserBean.setId(infoJsonObject
								.getString("id"));
						IBoolooApplication.mUserBean
								.setChannelCount(infoJsonObject
										.getString("channel_count"));
						IBoolooApplication.mUserBean
								.setFollowCount(infoJsonObject
										.getString("follower_count"));
						IBoolooApplication.mUserBean.setTags(infoJsonObject
								.getString("tags"));
						IBoolooApplication.mUserBean
								.setUserFollowerCount(infoJsonObject
										.getString("user_follower_count"));
						IBoolooApplication.mUserBean
								.setUserFollowingCount(infoJsonObject
										.getString("user_following_count"));
						IBoolooApplication.mUserBean.setIntro(infoJsonObject
								.getString("intro"));
						IBoolooApplication.mUserBean.setEmail(infoJsonObject
								.getString("email"));

						// Queues the avatar download on the shared executor without waiting for
						// it; the URL and the local name are both built from the face value plus a
						// .S suffix.
						IBoolooApplication.mExecutorServiceDownload
								.execute(new DownloadThread(
										WelcomeActivity.this,
										DownloadThread.HEAD_URL
												+ IBoolooApplication.mUserBean.getFace() + ".S",
										IBoolooApplication.mUserBean.getFace() + ".S"));
					} else {
						isLoginSuccess = false;
					}
				} catch (Exception e) {
					isLoginSuccess = false;
				}
			}

			// LOGIN_END is handled before the dismiss message, because both go to the same handler
			// in the order sent.
			myHandler.sendEmptyMessage(LOGIN_END);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Bound to the main thread's looper when the activity is constructed, so navigation and
	 * dialogs run on the UI thread.
	 */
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

					mProgressDialog = new ProgressDialog(WelcomeActivity.this);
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
			case LOGIN_END:
				try {
					if (isLoginSuccess) {
						// isFirstUse still holds the value read in onCreate, so writing 1 below
						// only affects later launches: the first successful login opens
						// UseTeacherActivity, and later ones open MainTabActivity.
						if (isFirstUse == 1) {
							Intent intent = new Intent();
							intent.setClass(WelcomeActivity.this,
									MainTabActivity.class);
							startActivity(intent);
						} else {
							preferencesSettings.setPreferenceValue(SharedPreferencesSettings.PREFERENCE_KEY_IS_FIRST_USE, 1);
							Intent intent = new Intent();
							intent.setClass(WelcomeActivity.this,
									UseTeacherActivity.class);
							startActivity(intent);
						}
						finish();
					} else {
						// Any failure, whether from the login response, the user-info fetch or a
						// thrown exception, returns the user to the login screen.
						Utils.showTost(WelcomeActivity.this, "登录失败，请重试!");
						Intent intent = new Intent();
						intent.setClass(WelcomeActivity.this,
								LoginActivity.class);
						startActivity(intent);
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
}
