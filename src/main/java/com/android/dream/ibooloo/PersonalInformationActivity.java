/*
 * Shows a user's profile and refreshes the application-wide user bean from the network. onCreate
 * takes the bean from the intent, or the application's current user if there is none, then wires
 * the views and starts a GetUserInfoThread. That thread posts SHOW_PROGRESS_DIALOG, REFRESH_VIEW
 * and DISMISS_PROGRESS_DIALOG to myHandler, so all view changes run on the UI thread in that
 * order. A successful return from the edit screen starts the same fetch again.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.UserBean;
import com.android.dream.ibooloo.utils.Utils;
import com.loopj.android.image.SmartImageView;

import org.json.JSONObject;

/**
 * 他人个人资料界面</br></br> 此界面查看用户详细信息是模块功能重用界面
 * 
 * 
 */
public class PersonalInformationActivity extends RootActivity implements
		View.OnClickListener {

	/**
	 * Intent extra key under which callers pass a parcelable UserBean; without it the logged-in
	 * user's bean is shown.
	 */
	public static String INTENT_KEY_USER_BEAN = "user_bean";

	/**
	 * Message codes for myHandler; they are separate from REQUEST_CODE_EDIT, so sharing the value
	 * 1 with it does no harm.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;

	private static final int REQUEST_CODE_EDIT = 1;

	/**
	 * Bean whose fields REFRESH_VIEW renders and whose id drives the private-message and
	 * subscription screens.
	 */
	private UserBean userBean = null;

	/** 标题栏返回按钮 **/
	private TextView mTextViewBack = null;
	/** 标题栏编辑按钮 **/
	private TextView mTextViewEdit = null;

	private TextView mTextViewSendPrivateMessage = null;
	/** 标题栏标题 **/
	private TextView mTextViewUserName = null;
	/** 个人简介内容 **/
	private TextView mTextViewPersonalIntro = null;
	/** 标签内容 **/
	private TextView mTextViewTag = null;
	/** 订阅我的数量 **/
	private TextView mTextViewSubscriptionMe = null;
	/** 我订阅的数量 **/
	private TextView mTextViewMySubscrition = null;
	/** 专题总数 **/
	private TextView mTextViewTotalTopics = null;
	/** 日记总数 **/
	private TextView mTextViewTotalDiary = null;
	/** 话题订阅总数 **/
	private TextView mTextViewTopicSubscriptionTotal = null;

	/**
	 * The label views are only looked up to make their text bold.
	 */
	private TextView mTextViewPersonalIntroLabel = null;
	private TextView mTextViewTagLabel = null;
	private TextView mTextViewSubscriptionMeLabel = null;
	private TextView mTextViewMySubscritionLabel = null;

	/** 用户头像对象 **/
	private SmartImageView mImageViewFace = null;
	/** 我订阅总数 **/
	private LinearLayout mLinearLayoutMySubscription = null;
	/** 订阅我的总数 **/
	private LinearLayout mLinearLayoutSubscriptionMe = null;

	/** 等待进度条对象 **/
	private ProgressDialog mProgressDialog = null;

	/**
	 * Created during field initialization on the main thread, so it is bound to the main looper
	 * and lets the worker thread touch views through messages.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					// One try covers every setter, so an exception from any one leaves the views
					// after it unchanged.
					mTextViewUserName.setText(userBean.getName());
					mTextViewPersonalIntro.setText(userBean.getIntro());
					mTextViewTag.setText(userBean.getTags());
					mTextViewSubscriptionMe
							.setText(userBean.getUserFollowerCount());
					mTextViewMySubscrition.setText(userBean
							.getUserFollowingCount());
					mTextViewTotalTopics.setText(userBean.getChannelCount());
					mTextViewTotalDiary.setText(userBean
							.getTimelineSenderCount());
					mTextViewTopicSubscriptionTotal.setText(userBean
							.getFollowCount());
					Utils.load_face(mImageViewFace, userBean.getFace());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// Any earlier dialog is dismissed before a new one is built, so repeated fetches after
			// edits never stack dialogs; msg.obj must be a String or the cast throws.
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(
							PersonalInformationActivity.this);
					mProgressDialog.setIndeterminate(true);
					// Not cancelable, so the user waits until DISMISS_PROGRESS_DIALOG arrives.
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
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_information_activity);

		try {
			// A missing or unreadable extra leaves userBean null, which the next check handles.
			userBean = getIntent().getParcelableExtra(
					INTENT_KEY_USER_BEAN);
		} catch (Exception e) {
		}
		if (userBean == null) {
			userBean = IBoolooApplication.mUserBean;
		}

		try {
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each fetch runs off the UI thread because the network call in GetUserInfoThread would
		// otherwise block it.
		new GetUserInfoThread().start();

	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewEdit = (TextView) findViewById(R.id.textview_edit_personal_info);
		mTextViewUserName = (TextView) findViewById(R.id.textview_user_name);
		mTextViewPersonalIntro = (TextView) findViewById(R.id.textview_personal_introduction);
		mTextViewTag = (TextView) findViewById(R.id.textview_personal_label);
		mTextViewSubscriptionMe = (TextView) findViewById(R.id.textview_subscription_me_total);
		mTextViewMySubscrition = (TextView) findViewById(R.id.textview_my_subscription_total);
		mTextViewTotalTopics = (TextView) findViewById(R.id.textview_topic_total);
		mTextViewTotalDiary = (TextView) findViewById(R.id.textview_diary_total);
		mTextViewTopicSubscriptionTotal = (TextView) findViewById(R.id.textview_topic_subscription_total);

		mImageViewFace = (SmartImageView) findViewById(R.id.imageview_face);
		mLinearLayoutMySubscription = (LinearLayout) findViewById(R.id.linearlayout_my_subscription_total);
		mLinearLayoutSubscriptionMe = (LinearLayout) findViewById(R.id.linearlayout_subscription_me_total);
		mTextViewSendPrivateMessage = (TextView) findViewById(R.id.textview_send_private_message);

		mTextViewPersonalIntroLabel = (TextView) findViewById(R.id.textview_personal_introduction_label);
		mTextViewTagLabel = (TextView) findViewById(R.id.textview_personal_label_label);
		mTextViewSubscriptionMeLabel = (TextView) findViewById(R.id.textview_subscription_me_total_label);
		mTextViewMySubscritionLabel = (TextView) findViewById(R.id.textview_my_subscription_total_label);

		mTextViewBack.setOnClickListener(this);
		mTextViewEdit.setOnClickListener(this);
		mLinearLayoutMySubscription.setOnClickListener(this);
		mLinearLayoutSubscriptionMe.setOnClickListener(this);
		mTextViewSendPrivateMessage.setOnClickListener(this);

		// Viewing one's own profile shows Edit and hides Send Private Message; the reverse applies
		// to others. A null id on the application bean throws here, and onCreate's catch then
		// skips the bold styling below.
		if (IBoolooApplication.mUserBean.getId().equalsIgnoreCase(
				userBean.getId())) {
			mTextViewSendPrivateMessage.setVisibility(View.GONE);
			mTextViewEdit.setVisibility(View.VISIBLE);
		} else {
			mTextViewSendPrivateMessage.setVisibility(View.VISIBLE);
			mTextViewEdit.setVisibility(View.GONE);
		}

		TextPaint tp = mTextViewUserName.getPaint();
		tp.setFakeBoldText(true);
		mTextViewPersonalIntroLabel.getPaint().setFakeBoldText(true);
		mTextViewTagLabel.getPaint().setFakeBoldText(true);
		mTextViewSubscriptionMeLabel.getPaint().setFakeBoldText(true);
		mTextViewMySubscritionLabel.getPaint().setFakeBoldText(true);
	}

	@Override
	public void onClick(View v) {
		// One intent is shared by all branches; clicks on views not in the switch create it and do
		// nothing else.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		case R.id.textview_edit_personal_info:
			intent.setClass(this, EditPersonalInformationActivity.class);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
			break;
		case R.id.textview_send_private_message:
			intent.setClass(this, SendPrivateMessageActivity.class);
			intent.putExtra(SendPrivateMessageActivity.INTENT_KEY_USER_ID,
					userBean.getId());
			intent.putExtra(SendPrivateMessageActivity.INTENT_KEY_USER_NAME,
					userBean.getName());
			startActivity(intent);
			break;
		case R.id.textview_subscription_me_total:
		case R.id.linearlayout_subscription_me_total:
			intent.setClass(this, SubscriptionMePersonActivity.class);
			// false opens the subscribers list for this user; the my-subscription branch below
			// passes true for the same screen.
			intent.putExtra(SubscriptionMePersonActivity.FOLLOWINGS, false);
			intent.putExtra(SubscriptionMePersonActivity.USER_ID,
					userBean.getId());
			startActivity(intent);
			break;
		case R.id.textview_my_subscription_total:
		case R.id.linearlayout_my_subscription_total:
			intent.setClass(this, SubscriptionMePersonActivity.class);
			intent.putExtra(SubscriptionMePersonActivity.FOLLOWINGS, true);
			intent.putExtra(SubscriptionMePersonActivity.USER_ID,
					userBean.getId());
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed edits keep the current data and start no refetch.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_EDIT:
			try {
				new GetUserInfoThread().start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	private class GetUserInfoThread extends Thread {
		@Override
		public void run() {
			super.run();

			// Queued before the network call, so the dialog is already requested while the request
			// runs.
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "个人资料获取中...";
			myHandler.sendMessage(msg);

			try {
				// The null argument is passed through as is; a null or empty reply skips parsing
				// with no toast, yet the view is still refreshed and the dialog dismissed.
				String result = WrapperInterFace.getUserInfo(
						PersonalInformationActivity.this, null);
				if (result != null && !"".equals(result)) {
					JSONObject object = new JSONObject(result);
					// The cast throws ClassCastException if "result" is not a JSON object, which
					// lands in the catch below.
					JSONObject infoJsonObject = (JSONObject) object
							.get("result");

					// Parsed fields are written to the application-wide bean, which is the object
					// userBean refers to when the intent carried no bean. getString throws on a
					// missing key, so fields after it are left unchanged.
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
					// The "follower_count" key feeds setFollowCount, which REFRESH_VIEW shows in
					// the topic-subscription total.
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

				}
			} catch (Exception e) {
				e.printStackTrace();
				// The toast is posted to the UI thread because this code runs on the worker
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(PersonalInformationActivity.this, "网络不给力哦!");
					}
				});
			}

			// Sent after the parse whether it succeeded or not; the handler processes messages in
			// order, so views are filled before the dialog is dismissed.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

}
