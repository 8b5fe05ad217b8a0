/*
 * Shows one topic's details fetched from the server and lets the user subscribe it into one of
 * their own topics or cancel that subscription. Worker threads call WrapperInterFace, parse the
 * JSON replies into topicInfoBean and mListTopics, then post message codes to myHandler, which
 * updates the views and the progress dialog on the UI thread. A fid of "0" means the topic is not
 * subscribed; otherwise chooseTopicPosition points at the user's topic whose id equals fid.
 * GetTopicInfoThread must have filled mListTopics before a subscribe or cancel runs, since both
 * index into that list.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.TopicBean;
import com.android.dream.ibooloo.model.TopicInfoBean;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.IDialogEvent;
import com.android.dream.ibooloo.view.TextViewAlertDialog;
import com.android.dream.ibooloo.view.WheelOptionMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 主题资料，可将主题订阅到自己的主题或取消订阅
public class TopicInformationOtherActivity extends RootActivity implements OnClickListener {

	// 返回
	private TextView mTextViewBack;
	// 主题名称
	private TextView mTextViewTopicName;
	// 此主题拥有0篇日志
	private TextView mTextViewTopicTotalDailys;
	// 订阅到
	private TextView mTextViewTopicSubscription;
	// 将此主题订阅到
	private LinearLayout mLinearLayoutTopicSubscription;
	
	// 被订阅数量
	private TextView mTextViewTopicBeSubscribed;
	// 被订阅数量
	private LinearLayout mLinearLayoutTopicBeSubscribed;
	
	// 已订阅
	private TextView mTextViewTopicHadSubscribed;
	// 已订阅主题数量
	private LinearLayout mLinearLayoutTopicHadSubscribed;
	
	// 标签
	private TextView mTextViewTopicTags;
	// 用户标签
	private LinearLayout mLinearLayoutTopicTags;

	// 进度对话框
	private ProgressDialog mProgressDialog;

	// 刷新view
	private static final int REFRESH_VIEW = 1;
	// 初始化进度对话框
	private static final int SHOW_PROGRESS_DIALOG = 2;
	// 关闭进度对话框
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	// 设置结果
	private static final int SET_RESULT = 4;
	// 显示主题选择对话框
	private static final int SHOW_TOPIC_CHOOSE_DIALOG = 5;

	// 此主题拥有timeline_mix_count篇日志
	private String topicTotalDailyFormat = "此主题拥有%1$s篇日记";
	
	/**
	 * Read from the "TOPICID" intent extra in onCreate; stays "" if the extras are missing,
	 * because the exception is caught there.
	 */
	private String topicId = "";
	/**
	 * Read only by the SET_RESULT case; the subscribe and cancel threads keep their own local flag
	 * of the same name.
	 */
	private boolean isSuccessful = false;
	
	/**
	 * Shared between worker threads and the handler; overwritten field by field from the server's
	 * "result" object, and its fid of "0" selects the not-subscribed label.
	 */
	private TopicInfoBean topicInfoBean = new TopicInfoBean();

	/**
	 * The user's own topics, kept index-aligned with mListTopicName because both are cleared and
	 * appended in the same loop.
	 */
	private List<TopicBean> mListTopics = new ArrayList<TopicBean>();
	
	/**
	 * Index into mListTopics, -1 until set by the fid match in GetTopicInfoThread or by the wheel
	 * picker's position.
	 */
	private int chooseTopicPosition = -1;
	
	private TextViewAlertDialog mTextViewAlertDialog;

	/**
	 * Names handed to the wheel picker; a picked position maps back to the same index in
	 * mListTopics.
	 */
	private List<String> mListTopicName = new ArrayList<String>();

	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs on the main
	 * looper and may touch views while worker threads only post codes.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// 关闭进度对话框
			case DISMISS_PROGRESS_DIALOG:
				// Guarded so a dismiss arriving with no dialog, or one already closed, does
				// nothing.
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case SHOW_TOPIC_CHOOSE_DIALOG:
				
				try {
					// Posted by GetTopicsThread after it refilled mListTopicName, so the wheel
					// shows the fresh names.
					showOptionPicker(TopicInformationOtherActivity.this,mListTopicName,mTextViewTopicSubscription,1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			
			case REFRESH_VIEW:

				// 刷新 其他显示页面
				try {

					mTextViewTopicName.setText(topicInfoBean.getName());
					
					// For timeline_mix_count "12" the format yields "此主题拥有12篇日记".
					mTextViewTopicTotalDailys.setText(String.format(topicTotalDailyFormat,topicInfoBean.getTimeLineMixCount()));
					
					mTextViewTopicBeSubscribed.setText(topicInfoBean.getFollowerCount());
					
					mTextViewTopicHadSubscribed.setText(topicInfoBean.getUserFollowingCount());
					
					mTextViewTopicTags.setText(topicInfoBean.getTags());
					
					// Not subscribed shows the prompt; otherwise the label names the topic at
					// chooseTopicPosition, so that index must be set before this refresh.
					if ("0".equalsIgnoreCase(topicInfoBean.getFid())) {// 没有订阅到主题
						mTextViewTopicSubscription.setText("将此主题订阅到");
					} else {
						mTextViewTopicSubscription.setText("取消订阅到:"+mListTopics.get(chooseTopicPosition).getName());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case SHOW_PROGRESS_DIALOG:

				try {

					// Any earlier dialog is closed and dropped so only the newest message is on
					// screen.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}

					mProgressDialog = new ProgressDialog(TopicInformationOtherActivity.this);
					mProgressDialog.setIndeterminate(true);
					// Not cancelable, so the dialog stays until a DISMISS_PROGRESS_DIALOG message
					// arrives.
					mProgressDialog.setCancelable(false);
					// Each worker thread passes its status text in msg.obj.
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
				
			case SET_RESULT:
				
				try {
					// Tests the field, not the worker threads' local flags.
					if(isSuccessful) {
						finish(); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.topic_information_other_activity);

		initViews();
		
		try {
			// getExtras() may return null; the catch then leaves topicId as "".
			topicId = getIntent().getExtras().getString("TOPICID");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 获取主题信息和当前用户的主题列表
		new GetTopicInfoThread().start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {

		// 返回
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		// 主题名称
		mTextViewTopicName = (TextView) findViewById(R.id.textview_topic_name);
		// 此主题拥有0篇日志
		mTextViewTopicTotalDailys = (TextView) findViewById(R.id.textview_topic_total_dailys);
		
		// 订阅到
		mTextViewTopicSubscription = (TextView) findViewById(R.id.textview_subscription);
		
		// 被订阅数量
		mTextViewTopicBeSubscribed = (TextView) findViewById(R.id.textview_topic_be_subscribed);
		
		// 已订阅
		mTextViewTopicHadSubscribed = (TextView) findViewById(R.id.textview_topic_had_subscribed);
		
		// 用户标签
		mTextViewTopicTags = (TextView) findViewById(R.id.textview_topic_tags);
		
		// 将此主题订阅到
		mLinearLayoutTopicSubscription = (LinearLayout) findViewById(R.id.linearlayout_subscription);
		
		// 被订阅数量
		mLinearLayoutTopicBeSubscribed = (LinearLayout) findViewById(R.id.linearlayout_topic_be_subscribed);
		
		// 已订阅主题数量
		mLinearLayoutTopicHadSubscribed = (LinearLayout) findViewById(R.id.linearlayout_topic_had_subscribed);
		
		// 主题标签
		mLinearLayoutTopicTags = (LinearLayout) findViewById(R.id.linearlayout_topic_tags);

		// Listeners are attached to five views, but onClick acts only on the back text and the
		// subscription row; the others fall to default.
		mTextViewBack.setOnClickListener(this);
		mLinearLayoutTopicSubscription.setOnClickListener(this);
		mLinearLayoutTopicBeSubscribed.setOnClickListener(this);
		mLinearLayoutTopicHadSubscribed.setOnClickListener(this);
		mLinearLayoutTopicTags.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		try {
			switch (v.getId()) {

			// 返回
			case R.id.textview_back:
				finish();
				break;

			// 订阅到，取消订阅
			case R.id.linearlayout_subscription:
				
				// Branches on the current subscription state held in topicInfoBean.
				if ("0".equalsIgnoreCase(topicInfoBean.getFid())) {// 没有订阅到主题
					// Reloads the user's topics, then the handler opens the picker.
					new GetTopicsThread().start();
				} else {
					// Asks for confirmation first; only the dialog's confirm callback starts the
					// cancel thread.
					mTextViewAlertDialog = new TextViewAlertDialog(TopicInformationOtherActivity.this, "提示", "是否确定取消订阅该主题", dialogEventCancelSubscription);
					mTextViewAlertDialog.show();
				}

				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Confirm starts the cancel request; the cancel callback does nothing.
	 */
	private IDialogEvent dialogEventCancelSubscription = new IDialogEvent() {

		@Override
		public void doEvent(String[] strings) {
			new CancelSubscriptionTopicThread().start();
		}

		@Override
		public void doCancelEvent() {
			
		}
	};

	// 弹出主题选择框，确定后订阅到所选主题
	public void showOptionPicker(Activity context, List<String> selected, View v, int type) {

		// Popup spans the full width and is 260 tall; WheelOptionMain receives it together with
		// the inflated wheel layout.
		PopupWindow dialog = new PopupWindow(context.findViewById(R.id.textview_subscription), LayoutParams.MATCH_PARENT, 260);

		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wheel_option_layout, null);

		final WheelOptionMain main = new WheelOptionMain(dialog, view);

		// Fills the wheel with the given names and anchors it at v.
		main.showOptionPicker(context, v, selected);

		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);

		btn_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The wheel position indexes mListTopics in the same order as the names it was
					// given.
					String choose = main.getChosenOption();
					
					chooseTopicPosition = main.getChoosePosition();
					
					System.out.println("***daily name="+choose+",position="+chooseTopicPosition);
					
					// 订阅到主题
					new SubscriptionTopicThread().start();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The popup closes whether or not starting the thread threw.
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


	// 获取主题信息
	private class GetTopicInfoThread extends Thread {

		@Override
		public void run() {
			super.run();

			// Queued before the network call so the dialog appears while the thread blocks on the
			// request.
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题内容获取中...";
			myHandler.sendMessage(msg);

			try {
				// Runs on this worker thread; topic info is fetched before the topic list so fid
				// is known when the list is scanned.
				String result = WrapperInterFace.getTopicInfo(TopicInformationOtherActivity.this,topicId);

				// An empty reply leaves topicInfoBean unchanged.
				if (result == null || "".equals(result)) {
				} else {
					
					JSONObject infoJsonObject = new JSONObject(result);
					// getString throws on a missing key; the catch then skips the remaining
					// setters and shows the network toast.
					infoJsonObject = (JSONObject) infoJsonObject.get("result");
					
					topicInfoBean.setLevel(infoJsonObject.getString("level"));
					topicInfoBean.setTimeLineMixCount(infoJsonObject.getString("timeline_mix_count"));
					topicInfoBean.setFollowerCount(infoJsonObject.getString("follower_count"));
					topicInfoBean.setUserFollowingCount(infoJsonObject.getString("user_following_count"));
					topicInfoBean.setTags(infoJsonObject.getString("tags"));
					topicInfoBean.setName(infoJsonObject.getString("name"));
					topicInfoBean.setFid(infoJsonObject.getString("fid"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				// Toasts must be shown from the UI thread, so the call is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(TopicInformationOtherActivity.this, "网络不给力哦!");
					}
				});
			}


			try {

				// The user id comes from the application-wide user bean.
				String result = WrapperInterFace.getTopics(TopicInformationOtherActivity.this,IBoolooApplication.mUserBean.getId());

				if (result == null || "".equals(result)) {

				} else {

					JSONObject topicsJsonObject = new JSONObject(result);

					JSONArray jsonArray = (JSONArray) topicsJsonObject.get("result");

					// Both lists are cleared together so their indexes stay aligned after the
					// refill.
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
						
						// Example: fid "7" and the third topic's id "7" set chooseTopicPosition to
						// 2.
						if (!"0".equalsIgnoreCase(topicInfoBean.getFid())) {// 已订阅到了主题，设置选中项
							if(topicBean.getId().equalsIgnoreCase(topicInfoBean.getFid())) {
								chooseTopicPosition = i;
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Refresh is posted before dismiss, and the handler processes them in that order.
			myHandler.sendEmptyMessage(REFRESH_VIEW);

			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	// 获取主题列表 
	private class GetTopicsThread extends Thread {

		@Override
		public void run() {
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题获取中...";
			myHandler.sendMessage(msg);

			try {

				String result = WrapperInterFace.getTopics(TopicInformationOtherActivity.this,IBoolooApplication.mUserBean.getId());

				if (result == null || "".equals(result)) {

				} else {

					JSONObject topicsJsonObject = new JSONObject(result);

					JSONArray jsonArray = (JSONArray) topicsJsonObject.get("result");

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
			
			// The picker is requested even if the fetch failed, showing whatever names the list
			// holds.
			myHandler.sendEmptyMessage(SHOW_TOPIC_CHOOSE_DIALOG);

			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	// 订阅到主题
	private class SubscriptionTopicThread extends Thread {

		@Override
		public void run() {
			
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "订阅主题中...";
			myHandler.sendMessage(msg);

			// Local flag; only this thread's branches below read it.
			boolean isSuccessful = false;

			try {

				// The subscription target is the user's topic picked in the wheel.
				String result = WrapperInterFace.subscriptionTopic(TopicInformationOtherActivity.this,topicId,mListTopics.get(chooseTopicPosition).getId());

				if (result == null || "".equals(result)) {

				} else {
					JSONObject jsonObject = new JSONObject(result);
					String flag = jsonObject.getString("result");
					// The server reports success as the string "true" under "result", compared
					// ignoring case.
					if ("true".equalsIgnoreCase(flag)) {
						isSuccessful = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utils.showTost(TopicInformationOtherActivity.this, "订阅主题成功");
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Prepares a Looper for this worker thread; each thread is new, so prepare runs once
			// per thread.
			Looper.prepare();
			// 重新获取主题信息
			if (isSuccessful) {
				
				if (isSuccessful) {

					try {
						// Refetches so fid and the counts reflect the new subscription, letting
						// REFRESH_VIEW show the cancel label with the picked name.
						String result = WrapperInterFace.getTopicInfo(TopicInformationOtherActivity.this, topicId);

						if (result == null || "".equals(result)) {
						} else {

							JSONObject infoJsonObject = new JSONObject(result);
							infoJsonObject = (JSONObject) infoJsonObject.get("result");

							topicInfoBean.setLevel(infoJsonObject.getString("level"));
							topicInfoBean.setTimeLineMixCount(infoJsonObject.getString("timeline_mix_count"));
							topicInfoBean.setFollowerCount(infoJsonObject.getString("follower_count"));
							topicInfoBean.setUserFollowingCount(infoJsonObject.getString("user_following_count"));
							topicInfoBean.setTags(infoJsonObject.getString("tags"));
							topicInfoBean.setName(infoJsonObject.getString("name"));
							topicInfoBean.setFid(infoJsonObject.getString("fid"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					myHandler.sendEmptyMessage(REFRESH_VIEW);

				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utils.showTost(TopicInformationOtherActivity.this, "订阅主题失败");
						}
					});
				}
				
			} else {
				// Shown for an empty reply, a reply other than "true", or an exception.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(TopicInformationOtherActivity.this, "订阅主题失败");
					}
				});
			}
			// Posted on every path so the progress dialog always closes.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	// 取消订阅到主题
	private class CancelSubscriptionTopicThread extends Thread {

		@Override
		public void run() {
			
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "取消订阅中...";
			myHandler.sendMessage(msg);

			boolean isSuccessful = false;

			try {

				// Uses chooseTopicPosition as set by the fid match in GetTopicInfoThread or by the
				// last picker choice.
				String result = WrapperInterFace.cancelSubscriptionTopic(TopicInformationOtherActivity.this,topicId,mListTopics.get(chooseTopicPosition).getId());

				if (result == null || "".equals(result)) {

				} else {
					JSONObject jsonObject = new JSONObject(result);
					String flag = jsonObject.getString("result");
					if ("true".equalsIgnoreCase(flag)) {
						isSuccessful = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Same per-thread Looper preparation as in the subscribe thread.
			Looper.prepare();
			// 重新获取主题信息
			if (isSuccessful) {

				try {
					// Refetches so a fid of "0" switches the label back to the subscribe prompt.
					String result = WrapperInterFace.getTopicInfo(TopicInformationOtherActivity.this, topicId);

					if (result == null || "".equals(result)) {
					} else {

						JSONObject infoJsonObject = new JSONObject(result);
						infoJsonObject = (JSONObject) infoJsonObject.get("result");

						topicInfoBean.setLevel(infoJsonObject.getString("level"));
						topicInfoBean.setTimeLineMixCount(infoJsonObject.getString("timeline_mix_count"));
						topicInfoBean.setFollowerCount(infoJsonObject.getString("follower_count"));
						topicInfoBean.setUserFollowingCount(infoJsonObject.getString("user_following_count"));
						topicInfoBean.setTags(infoJsonObject.getString("tags"));
						topicInfoBean.setName(infoJsonObject.getString("name"));
						topicInfoBean.setFid(infoJsonObject.getString("fid"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The success toast is posted after the refetch, before the refresh message.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(TopicInformationOtherActivity.this, "取消订阅主题成功");
					}
				});

				myHandler.sendEmptyMessage(REFRESH_VIEW);
				
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(TopicInformationOtherActivity.this, "取消订阅主题失败");
					}
				});
			}
			// Closes the progress dialog on both the success and failure paths.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
}
