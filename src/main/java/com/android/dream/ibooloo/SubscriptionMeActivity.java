/*
 * Lists the users who subscribed to the current user's diary topics in a pull-to-refresh list, and
 * opens a person's page when a row is tapped. Pull-up runs GetSubscriptionMeThread, which requests
 * the next page and appends beans whose ids are not yet listed; pull-down runs
 * GetSubscriptionMeRefreshThread, which requests page 0 and inserts new beans at the top. Both
 * workers build a copy of mListSubscriptions off the UI thread, hand it with the adapter to
 * Utils.showList, then post to myHandler, which updates the adapter, ends the refresh animation,
 * shows or hides the empty view and dismisses the progress dialog. The fields page and result
 * carry state from one fetch to the next and into the handler.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.SubscriptionMeBean;
import com.android.dream.ibooloo.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionMeActivity extends RootActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView mTextViewBack;
	private PullToRefreshListView mListViewDiary;

	private static final int REFRESH_VIEW = 0x01;
	private static final int SHOW_PROGRESS_DIALOG = 0x02;
	private static final int DISMISS_PROGRESS_DIALOG = 0x03;
	private static final int NOTIFY_LISTVIEW_CHANGE = 0x04;
	/**
	 * Raw text of the last response from either worker; the handler reads it to decide whether the
	 * empty view applies.
	 */
	private String result;
	private ProgressDialog mProgressDialog;
	private View mEmptview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_me_activity);
		initViews();
		if (adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}
		// Calling run() directly executes this body on the calling UI thread, so the blank bean is
		// added and the adapter notified before the next step.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mListSubscriptions.add(new SubscriptionMeBean());
				adapter.notifyDataSetChanged();
			}
		}).run();
		// Already on the UI thread, so this runs at once: it starts the refresh animation and
		// clears the list, undoing the blank bean added just above.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// listview调用刷新
				mListViewDiary.setRefreshing();
				mListSubscriptions.clear();
				adapter.notifyDataSetChanged();
			}
		});
		// is_clear true makes the first fetch start from an empty copy instead of whatever the
		// list holds.
		new GetSubscriptionMeThread(true).start();
	}

	private List<SubscriptionMeBean> mListSubscriptions = new ArrayList<SubscriptionMeBean>();
	private MyAdapter adapter;
	/**
	 * Next page number to request; starts at 0, is advanced after each parsed pull-up response and
	 * is set to 1 when a pull-down replaces the whole list.
	 */
	private int page = 0;

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		mListViewDiary.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetSubscriptionMeRefreshThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetSubscriptionMeThread().start();
			}
		});
		mTextViewBack.setOnClickListener(this);
		/**
		 * 以下是listview中empty的设置
		 */
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The empty view is added to the list's parent so it can fill the same area; it starts
		// hidden and the handler shows it only after a response.
		mEmptview = inflater.inflate(R.layout.listview_emptview_textview, null);
		((TextView) mEmptview.findViewById(R.id.textivew_listview_emptview)).setText("还没有人订阅您的日记主题");
		mEmptview.setVisibility(View.GONE);
		((ViewGroup) mListViewDiary.getParent()).addView(mEmptview, params);
		mListViewDiary.setEmptyView(mEmptview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		default:
			break;
		}
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Guards against a null list, though the field is initialised at declaration.
			return mListSubscriptions == null ? 0 : mListSubscriptions.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the bean. Callers read mListSubscriptions directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// A null observer is ignored instead of being passed to the base class.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_item_subscription_me, null);
			}
			// A new holder is filled on every call, so each bind looks the child views up again,
			// even for a recycled row.
			HolderView holderView = new HolderView();
			holderView.mImageViewFace = (SmartImageView) view.findViewById(R.id.imageview_item_face);
			holderView.mTextViewFensNameAndTopic = (TextView) view
					.findViewById(R.id.textview_item_subscription_fenshiname_and_fenshitopic);
			holderView.mTextViewMyTopic = (TextView) view.findViewById(R.id.textview_item_subscription_mytopic);
			holderView.mTextViewSubscriptionTime = (TextView) view.findViewById(R.id.textview_item_subscription_time);
			// Any failure while binding one row is printed and swallowed, leaving that row with
			// the text it already had, which for a recycled view is another bean's.
			try {
				holderView.mTextViewFensNameAndTopic.getPaint().setFakeBoldText(true);
				SubscriptionMeBean subscriptionMeBean = mListSubscriptions.get(position);
				holderView.mTextViewFensNameAndTopic
						.setText(subscriptionMeBean.getUserName() + " | " + subscriptionMeBean.getName());
				holderView.mTextViewMyTopic.setText(subscriptionMeBean.getFollowTargetName());
				holderView.mTextViewSubscriptionTime.setText(subscriptionMeBean.getFollowAt());
				Utils.load_face(holderView.mImageViewFace, subscriptionMeBean.getUserFace());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	private class HolderView {
		private SmartImageView mImageViewFace;
		private TextView mTextViewFensNameAndTopic;
		private TextView mTextViewMyTopic;
		private TextView mTextViewSubscriptionTime;
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Creates the adapter only if none exists; otherwise notifies it of the list change
			// made by Utils.showList.
			case REFRESH_VIEW:
				try {
					if (adapter == null) {
						adapter = new MyAdapter();
						mListViewDiary.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// The empty view shows only when a response with a channels key arrived and
					// the list is still empty, so a failed or blank fetch keeps it hidden.
					if (result != null && !"".equals(result) && result.contains("channels")
							&& mListSubscriptions.size() == 0) {
						mEmptview.setVisibility(View.VISIBLE);
					} else {
						mEmptview.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Handles the pull-down case: besides notifying the adapter it ends the refresh
			// animation, which the pull-down worker does not do itself.
			case NOTIFY_LISTVIEW_CHANGE:
				try {
					if (adapter != null && mListViewDiary != null) {
						adapter.notifyDataSetChanged();
					}
					mListViewDiary.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (result != null && !"".equals(result) && result.contains("channels")
							&& mListSubscriptions.size() == 0) {
						mEmptview.setVisibility(View.VISIBLE);
					} else {
						mEmptview.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(SubscriptionMeActivity.this);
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
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Intent intent = new Intent();
			intent.setClass(SubscriptionMeActivity.this, PersonMainActivity.class);
			// Subtracts one from the list view position to get the bean index, e.g. position 1
			// reads bean 0; a mismatch throws and is caught, so nothing opens.
			intent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID, mListSubscriptions.get(position - 1).getUserId());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下拉动画的线程，这里模拟网络请求
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return new String[0];
		}

		@Override
		protected void onPostExecute(String[] result) {
			mListViewDiary.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	private class GetSubscriptionMeThread extends Thread {

		/**
		 * When true, the worker drops the current items from its copy so the fetched page fully
		 * replaces the list.
		 */
		private boolean is_clear = false;

		public GetSubscriptionMeThread(boolean is_clear) {
			super();
			this.is_clear = is_clear;
		}

		public GetSubscriptionMeThread() {
			this(false);
		}

		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<SubscriptionMeBean> list = new ArrayList<SubscriptionMeBean>(mListSubscriptions);
			if (is_clear) {
				list.clear();
			}
			try {
				// The page is sent as its decimal string, e.g. page 2 becomes "2".
				result = WrapperInterFace.getSubscriptionMyList(SubscriptionMeActivity.this, page + "");
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject;
					jsonObject = new JSONObject(result);
					JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
					JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("channels");
					// Each fetched item is checked against the copy from its end backwards,
					// comparing ids without case; j reaches -1 only when no bean matches.
					for (int i = 0; i < jsonObjectTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
						int j = list.size() - 1;
						for (; j >= 0; j--) {
							if (list.get(j).getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
								break;
							}
						}
						// Only unseen ids are appended, so re-fetching an overlapping page adds no
						// duplicates; any missing key makes getString throw, which ends the loop
						// and shows the toast.
						if (j == -1) {
							SubscriptionMeBean bean = new SubscriptionMeBean();
							bean.setId(jsonObjectTweet.getString("id"));
							bean.setName(jsonObjectTweet.getString("name"));
							bean.setUserId(jsonObjectTweet.getString("user_id"));
							bean.setUserName(jsonObjectTweet.getString("user_name"));
							bean.setUserFace(jsonObjectTweet.getString("user_face"));
							bean.setFollowTargetId(jsonObjectTweet.getString("follow_target_id"));
							bean.setFollowTargetName(jsonObjectTweet.getString("follow_target_name"));
							bean.setFollowTargetUserId(jsonObjectTweet.getString("follow_target_user_id"));
							bean.setFollowAt(jsonObjectTweet.getString("followed_at"));
							list.add(bean);
						}
					}
					// The page advances after every parsed response, even one that added nothing
					// new.
					page++;

					// An empty channels array means no further pages, so pull-up is turned off by
					// limiting the list to pulling from the start.
					if (jsonObjectTweets.length() == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListViewDiary.onRefreshComplete();
								mListViewDiary.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}
						});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(SubscriptionMeActivity.this, "网络不给力哦!");
					}
				});
			}

			// The refresh animation is ended on both the success and failure paths.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});

			// The copy is passed even after a failure, when it still equals the old list, or is
			// empty if is_clear was set.
			Utils.showList(SubscriptionMeActivity.this, mListSubscriptions, list, adapter);
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	private class GetSubscriptionMeRefreshThread extends Thread {

		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<SubscriptionMeBean> list = new ArrayList<SubscriptionMeBean>(mListSubscriptions);
			try {
				// Always requests the first page to look for entries newer than the top of the
				// list.
				result = WrapperInterFace.getSubscriptionMyList(SubscriptionMeActivity.this, "0");
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject;
					jsonObject = new JSONObject(result);

					JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
					JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("channels");
					int i = 0;
					for (i = 0; i < jsonObjectTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
						// The search starts at j = i because positions before i now hold the beans
						// just inserted in this loop.
						int j = i;
						for (; j < list.size(); j++) {
							if (list.get(j).getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
								break;
							}
						}
						// A new bean is inserted at index i so the fetched order is kept at the
						// top. Example: list [A,B,C], fetched [X,Y,A]: X goes to 0, Y to 1, then A
						// is found at 2 and the loop stops with the list [X,Y,A,B,C].
						if (j == list.size()) {
							SubscriptionMeBean bean = new SubscriptionMeBean();
							bean.setId(jsonObjectTweet.getString("id"));
							bean.setName(jsonObjectTweet.getString("name"));
							bean.setUserId(jsonObjectTweet.getString("user_id"));
							bean.setUserName(jsonObjectTweet.getString("user_name"));
							bean.setUserFace(jsonObjectTweet.getString("user_face"));
							bean.setFollowTargetId(jsonObjectTweet.getString("follow_target_id"));
							bean.setFollowTargetName(jsonObjectTweet.getString("follow_target_name"));
							bean.setFollowTargetUserId(jsonObjectTweet.getString("follow_target_user_id"));
							bean.setFollowAt(jsonObjectTweet.getString("followed_at"));
							list.add(i, bean);
						} else {
							// The first already-known id ends the loop, since the items after it
							// are taken as already listed.
							break;
						}
					}
					// every fetched item was new: keep only the freshly fetched first page
					if (i == jsonObjectTweets.length() && i != 0) {
						// The i != 0 check keeps an empty response from emptying the list.
						list.subList(i, list.size()).clear();
						// Example: list [A,B,C], fetched [X,Y] both new: the list becomes
						// [X,Y,A,B,C], then the tail from index 2 is cleared to [X,Y], and the
						// next pull-up asks for page 1.
						page = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(SubscriptionMeActivity.this, "网络不给力哦!");
					}
				});
			}
			// On failure the copy is unchanged, so the list stays as it was while the handler
			// still ends the refresh animation.
			Utils.showList(SubscriptionMeActivity.this, mListSubscriptions, list, adapter);
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
}
