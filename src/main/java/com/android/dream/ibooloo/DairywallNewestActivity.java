/*
 * Shows the newest diary posts in a pull-to-refresh list hosted inside a parent activity, and
 * opens DailyViewActivity for a tapped post. Pulling up starts a loader that asks the server for
 * posts starting at the last held post's time and appends unseen ones. Pulling down starts a
 * loader that asks from TimeDateHelper.getDateStyle2() and inserts new posts at the head. Both
 * loaders run on plain threads, parse "result.tweets" into DailyBean objects (with an optional
 * "parent"), and pass a modified copy of mListDailys to Utils.showList. They then post message
 * codes to myHandler on the main thread, which refreshes MyAdapter and ends the refresh state.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.DailyBean;
import com.android.dream.ibooloo.utils.TimeDateHelper;
import com.android.dream.ibooloo.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DairywallNewestActivity extends RootActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Message codes understood by myHandler; LISTVIEW_SCROLL_TO_FIRST falls to its default branch.
	 */
	private static final int REFRESH_VIEW = 0x01;
	private static final int SHOW_PROGRESS_DIALOG = 0x02;
	private static final int DISMISS_PROGRESS_DIALOG = 0x03;
	private static final int NOTIFY_LISTVIEW_CHANGE = 0x04;
	private static final int LISTVIEW_SCROLL_TO_FIRST = 0x06;

	private PullToRefreshListView mListViewDiary;

	private int offset = 0;
	private int limit = 20;
	private String timeLine = "mix";
	/**
	 * Backing list for MyAdapter and for item clicks. The loader threads only read it, building
	 * their changes in a copy that goes to Utils.showList.
	 */
	private List<DailyBean> mListDailys = new ArrayList<DailyBean>();
	private boolean isFirstStart = true;
	private ProgressDialog mProgressDialog;
	private MyAdapter adapter;
	public static List<String> mListPages = new ArrayList<String>();

	/**
	 * Written by each run of GetUserDiaryThread with the time value sent to the server.
	 */
	private String startTime;

	/**
	 * Builds the list and adapter, then starts the first load. The loader must start after the
	 * clear below so that it copies an empty list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_wall_newest_activity);
		initViews();
		if (adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}
		// A blank placeholder row is added and the adapter invalidated. Within this same call, the
		// Runnable below removes it again.
		mListDailys.add(new DailyBean());
		adapter.notifyDataSetInvalidated();
		
		// onCreate runs on the main thread, so runOnUiThread executes this Runnable at once. The
		// list is therefore empty and in the refreshing state before GetUserDiaryThread copies it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListViewDiary.setRefreshing();
				mListDailys.clear();
			}
		});
		
		new GetUserDiaryThread().start();
	}

	/**
	 * getParent() must return the hosting activity here, or the call throws. The host's hot-type
	 * wrapper is hidden whenever this page comes to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isFirstStart = false;
		getParent().findViewById(R.id.linearlayout_hot_type_wrapper)
				.setVisibility(View.GONE);
	}

	private void initViews() {
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		// Pull down fetches the newest posts into the head of the list; pull up fetches older
		// posts onto its tail. Each pull starts a new thread, so two pulls can run at once.
		mListViewDiary
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetUserDiaryRefreshThread().start();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetUserDiaryThread().start();
					}
				});
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages run on that
	 * thread and may touch views. The loader threads only ever send codes to it.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Any dialog still tracked is dismissed and dropped first, so only one is ever held.
			// The dialog uses the hosting parent activity as its context and shows msg.obj as its
			// text.
			case SHOW_PROGRESS_DIALOG: {
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(getParent());
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			case DISMISS_PROGRESS_DIALOG: {
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// Creates and attaches the adapter if none exists yet; otherwise tells the list that
			// mListDailys changed.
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
				break;
			// Sent by the pull-down loader: redraws rows from mListDailys, then clears the list's
			// refreshing state.
			case NOTIFY_LISTVIEW_CHANGE:
				// only for RefreshThread
				try {
					if (adapter != null && mListViewDiary != null) {
						adapter.notifyDataSetChanged();
					}
					mListViewDiary.onRefreshComplete();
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
	 * Loads older posts and appends them, sending the tail post's time as the starting point. It
	 * also runs once from onCreate with an empty list.
	 */
	private class GetUserDiaryThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try {
				// With nothing held, the request time comes from TimeDateHelper.getDateStyle2().
				// Otherwise it is the msgAt of the last (oldest) held post, so each pull pages
				// further back.
				if (list.size() < 1) {
					startTime = TimeDateHelper.getDateStyle2();
				} else {
					// former dates;
					startTime = list.get(list.size() - 1)
							.getMsgAt();
				}

				String strData = WrapperInterFace.getNewestDaily(
						DairywallNewestActivity.this, startTime);
				// A null or empty response skips parsing; the refresh still ends and the unchanged
				// copy is still handed on below.
				if (strData != null && !"".equals(strData)) {
					JSONObject jsonObjectTweetData = new JSONObject(strData);
					JSONObject jsonObjectResult = (JSONObject) jsonObjectTweetData
							.get("result");
					JSONArray jsonArrayTweets = (JSONArray) jsonObjectResult
							.get("tweets");
					for (int i = 0; i < jsonArrayTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonArrayTweets
								.get(i);
						// Searches the copy from its end for the same id, ignoring case; j ends at
						// -1 only when the id is absent. Example: holding ids [a,b,c] with
						// response [c,d], c matches at j=2 and is skipped, and d is appended to
						// give [a,b,c,d]. Because the copy grows as beans are added, a repeated id
						// within one response is also skipped.
						int j = list.size() - 1;
						for (; j >= 0; j--) {
							if (list
									.get(j)
									.getId()
									.equalsIgnoreCase(
											jsonObjectTweet.getString("id"))) {
								break;
							}
						}

						if (j == -1) {
							DailyBean dailyBean = new DailyBean();
							dailyBean.setId(jsonObjectTweet.getString("id"));
							dailyBean.setDel(jsonObjectTweet.getString("del"));
							dailyBean.setLevel(jsonObjectTweet
									.getString("level"));
							dailyBean.setParentId(jsonObjectTweet
									.getString("parent_id"));
							dailyBean.setCremark(jsonObjectTweet
									.getString("cremark"));
							dailyBean.setCretweet(jsonObjectTweet
									.getString("cretweet"));
							dailyBean.setClike(jsonObjectTweet
									.getString("clike"));
							dailyBean.setReaderLikeStatus(jsonObjectTweet
									.getString("reader_like_status"));
							dailyBean.setMsgAt(jsonObjectTweet
									.getString("msg_at"));
							dailyBean.setContent(jsonObjectTweet
									.getString("content"));
							dailyBean.setUserId(jsonObjectTweet
									.getString("user_id"));
							dailyBean.setUserName(jsonObjectTweet
									.getString("user_name"));
							dailyBean.setUserFace(jsonObjectTweet
									.getString("user_face"));
							dailyBean.setChannelId(jsonObjectTweet
									.getString("channel_id"));
							dailyBean.setChannelName(jsonObjectTweet
									.getString("channel_name"));

							// adjust whether exits parent data.
							try {
								// The parent is parsed in its own try, so a malformed "parent"
								// leaves the child without a parent bean, but the child is still
								// appended.
								if (jsonObjectTweet.has("parent")) {
									DailyBean parentDailyBean = new DailyBean();

									JSONObject jsonObjectParent = (JSONObject) jsonObjectTweet
											.get("parent");
									parentDailyBean.setId(jsonObjectParent
											.getString("id"));
									parentDailyBean.setDel(jsonObjectParent
											.getString("del"));
									parentDailyBean.setLevel(jsonObjectParent
											.getString("level"));
									parentDailyBean
											.setParentId(jsonObjectParent
													.getString("parent_id"));
									parentDailyBean.setCremark(jsonObjectParent
											.getString("cremark"));
									parentDailyBean
											.setCretweet(jsonObjectParent
													.getString("cretweet"));
									parentDailyBean.setClike(jsonObjectParent
											.getString("clike"));
									parentDailyBean
											.setReaderLikeStatus(jsonObjectParent
													.getString("reader_like_status"));
									parentDailyBean.setMsgAt(jsonObjectParent
											.getString("msg_at"));
									parentDailyBean.setContent(jsonObjectParent
											.getString("content"));
									parentDailyBean.setUserId(jsonObjectParent
											.getString("user_id"));
									parentDailyBean.setUserName(jsonObjectParent
											.getString("user_name"));
									parentDailyBean.setUserFace(jsonObjectParent
											.getString("user_face"));
									parentDailyBean
											.setChannelId(jsonObjectParent
													.getString("channel_id"));
									parentDailyBean
											.setChannelName(jsonObjectParent
													.getString("channel_name"));

									dailyBean
											.setParentDailyBean(parentDailyBean);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							list.add(dailyBean);
						}
					}
					// An empty page ends the refresh and switches the list to pull-from-start
					// only, so pull-up stops asking for older posts.
					if (jsonArrayTweets.length() == 0) {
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
						Utils.showTost(DairywallNewestActivity.this, "网络不给力哦!");
					}
				});
			}
			// Runs after both the success and the failure paths, so the list never stays in the
			// refreshing state after a load.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});
			Utils.showList(DairywallNewestActivity.this, mListDailys, list, adapter);
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Fetches the newest posts and merges them into the head of the list. It stops at the first
	 * post already held.
	 */
	private class GetUserDiaryRefreshThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try {
				String strData = WrapperInterFace.getNewestDaily(
						DairywallNewestActivity.this,
						TimeDateHelper.getDateStyle2());
				if (strData != null && !"".equals(strData)) {
					JSONObject jsonObjectTweetData = new JSONObject(strData);
					JSONObject jsonObjectResult = (JSONObject) jsonObjectTweetData
							.get("result");
					JSONArray jsonArrayTweets = (JSONArray) jsonObjectResult
							.get("tweets");
					// i counts the leading new posts inserted so far. Example: holding [x,y,z]
					// with response [p,q,x] gives [p,q,x,y,z], breaking at x when i=2. A response
					// of [p,q] gives i=2, equal to the response length, so the copy is cut to
					// [p,q].
					int i = 0;
					for (; i < jsonArrayTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonArrayTweets
								.get(i);
						// The search starts at i because slots 0..i-1 now hold posts inserted from
						// this same response.
						int j = i;
						for (; j < list.size(); j++) {
							if (list
									.get(j)
									.getId()
									.equalsIgnoreCase(
											jsonObjectTweet.getString("id"))) {
								break;
							}
						}

						if (j == list.size()) {
							DailyBean dailyBean = new DailyBean();
							dailyBean.setId(jsonObjectTweet.getString("id"));
							dailyBean.setDel(jsonObjectTweet.getString("del"));
							dailyBean.setLevel(jsonObjectTweet
									.getString("level"));
							dailyBean.setParentId(jsonObjectTweet
									.getString("parent_id"));
							dailyBean.setCremark(jsonObjectTweet
									.getString("cremark"));
							dailyBean.setCretweet(jsonObjectTweet
									.getString("cretweet"));
							dailyBean.setClike(jsonObjectTweet
									.getString("clike"));
							dailyBean.setReaderLikeStatus(jsonObjectTweet
									.getString("reader_like_status"));
							dailyBean.setMsgAt(jsonObjectTweet
									.getString("msg_at"));
							dailyBean.setContent(jsonObjectTweet
									.getString("content"));
							dailyBean.setUserId(jsonObjectTweet
									.getString("user_id"));
							dailyBean.setUserName(jsonObjectTweet
									.getString("user_name"));
							dailyBean.setUserFace(jsonObjectTweet
									.getString("user_face"));
							dailyBean.setChannelId(jsonObjectTweet
									.getString("channel_id"));
							dailyBean.setChannelName(jsonObjectTweet
									.getString("channel_name"));

							// adjust whether exits parent data.
							try {
								if (jsonObjectTweet.has("parent")) {
									DailyBean parentDailyBean = new DailyBean();

									JSONObject jsonObjectParent = (JSONObject) jsonObjectTweet
											.get("parent");
									parentDailyBean.setId(jsonObjectParent
											.getString("id"));
									parentDailyBean.setDel(jsonObjectParent
											.getString("del"));
									parentDailyBean.setLevel(jsonObjectParent
											.getString("level"));
									parentDailyBean
											.setParentId(jsonObjectParent
													.getString("parent_id"));
									parentDailyBean.setCremark(jsonObjectParent
											.getString("cremark"));
									parentDailyBean
											.setCretweet(jsonObjectParent
													.getString("cretweet"));
									parentDailyBean.setClike(jsonObjectParent
											.getString("clike"));
									parentDailyBean
											.setReaderLikeStatus(jsonObjectParent
													.getString("reader_like_status"));
									parentDailyBean.setMsgAt(jsonObjectParent
											.getString("msg_at"));
									parentDailyBean.setContent(jsonObjectParent
											.getString("content"));
									parentDailyBean.setUserId(jsonObjectParent
											.getString("user_id"));
									parentDailyBean.setUserName(jsonObjectParent
											.getString("user_name"));
									parentDailyBean.setUserFace(jsonObjectParent
											.getString("user_face"));
									parentDailyBean
											.setChannelId(jsonObjectParent
													.getString("channel_id"));
									parentDailyBean
											.setChannelName(jsonObjectParent
													.getString("channel_name"));

									dailyBean
											.setParentDailyBean(parentDailyBean);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Inserting at i keeps the server's order for the new posts, ahead of
							// everything already held.
							list.add(i, dailyBean);
						} else {
							// The first post already held stops the merge, leaving i below the
							// response length so no truncation happens below.
							break;
						}
					}
					// Only when every returned tweet was new (no overlap with the held list) is
					// the list cut to those i entries, dropping the older ones. An empty response
					// (i == 0) leaves the list as it was.
					if (i == jsonArrayTweets.length()) {
						if (i != 0) {
							list.subList(i, list.size()).clear();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(DairywallNewestActivity.this, "网络不给力哦!");
					}
				});
			}
			// These calls run after both the success and the failure paths. NOTIFY_LISTVIEW_CHANGE
			// is what ends the pull-down refresh state.
			Utils.showList(DairywallNewestActivity.this, mListDailys, list, adapter);
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
			myHandler.sendEmptyMessage(LISTVIEW_SCROLL_TO_FIRST);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count follows mListDailys directly, so it must only change on the main thread
			// before the adapter is notified.
			return mListDailys == null ? 0 : mListDailys.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the bean; rows read beans from mListDailys
			// by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled row views are reused, but a new HolderView is filled by findViewById on
			// every call. Every visibility is therefore set explicitly below, both on and off.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_item_diary, null);

			}
			final HolderView mHolderView = new HolderView();

			mHolderView.mImageViewFace = (SmartImageView) v
					.findViewById(R.id.imageview_item_face);
			mHolderView.mTextViewNameAndTopic = (TextView) v
					.findViewById(R.id.textview_item_name_and_topic);
			mHolderView.mTextViewContent = (TextView) v
					.findViewById(R.id.textview_item_diary_content);
			mHolderView.mTextViewTime = (TextView) v
					.findViewById(R.id.textview_item_diary_time);
			mHolderView.mTextViewFavorite = (TextView) v
					.findViewById(R.id.textview_item_favortite);
			mHolderView.mTextViewRetweet = (TextView) v
					.findViewById(R.id.textview_item_retweet);
			mHolderView.mTextViewComment = (TextView) v
					.findViewById(R.id.textview_item_comment);

			mHolderView.mImageViewFavorite = (ImageView) v
					.findViewById(R.id.imageview_item_favorite);
			mHolderView.mImageViewRetweet = (ImageView) v
					.findViewById(R.id.imageview_item_retweet);
			mHolderView.mImageViewComment = (ImageView) v
					.findViewById(R.id.imageview_item_comment);

			mHolderView.mImageViewPicture = (SmartImageView) v
					.findViewById(R.id.imageview_item_picture);

			// daily parent.
			mHolderView.mLinearLayoutDailyParent = (LinearLayout) v
					.findViewById(R.id.linearlayout_daily_parent);
			mHolderView.mTextViewNameAndTopicParent = (TextView) v
					.findViewById(R.id.textview_item_name_and_topic_parent);
			mHolderView.mTextViewContentParent = (TextView) v
					.findViewById(R.id.textview_item_diary_content_parent);
			mHolderView.mTextViewTimeParent = (TextView) v
					.findViewById(R.id.textview_item_diary_time_parent);
			mHolderView.mTextViewCommentParent = (TextView) v
					.findViewById(R.id.textview_item_comment_parent);
			mHolderView.mTextViewRetweetParent = (TextView) v
					.findViewById(R.id.textview_item_retweet_parent);
			mHolderView.mImageViewPictureParent = (SmartImageView) v
					.findViewById(R.id.imageview_item_picture_parent);

			DailyBean dailyBean;
			String content;
			String picUrl;
			String picName;
			try {

				// The name and topic lines of both the post and its parent are drawn in fake bold.
				mHolderView.mTextViewNameAndTopic.getPaint()
						.setFakeBoldText(true);
				mHolderView.mTextViewNameAndTopicParent.getPaint()
						.setFakeBoldText(true);

				dailyBean = mListDailys.get(position);
				mHolderView.mTextViewNameAndTopic.setText(dailyBean
						.getUserName()
						+ " | "
						+ dailyBean.getChannelName()
						+ ":");
				mHolderView.mTextViewTime.setText(dailyBean.getMsgAt());
				mHolderView.mTextViewFavorite.setText(dailyBean.getClike());
				mHolderView.mTextViewRetweet.setText(dailyBean.getCretweet());
				mHolderView.mTextViewComment.setText(dailyBean.getCremark());

				// for pic
				content = dailyBean.getContent();
				// The picture URL is the text between the end of the first <img src=" and the
				// first " /></a></div>. Example: content ...<img src="pics/a.jpg" /></a></div>
				// gives picUrl "pics/a.jpg" and picName "a.jpg". picName is only printed.
				if (content.contains("<img src=\"")
						&& content.contains("\" /></a></div>")) {
					mHolderView.mImageViewPicture.setVisibility(View.VISIBLE);

					picUrl = content.substring(
							content.indexOf("<img src=\"")
									+ "<img src=\"".length(),
							content.indexOf("\" /></a></div>"));
					picName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
					System.out.println("***pic url =" + picUrl + ", file name="
							+ picName);

					Utils.load_thumb(mHolderView.mImageViewPicture, picUrl);
				} else {
					mHolderView.mImageViewPicture.setVisibility(View.GONE);
				}

				// Pictures are stripped from the HTML before it is rendered, and link underlines
				// are removed. The text view is hidden when the raw content is blank after
				// trimming.
				mHolderView.mTextViewContent.setText(Utils.removeUnderlines(Html
						.fromHtml(Utils.removePictures(dailyBean.getContent()))));
				if ("".equalsIgnoreCase(dailyBean.getContent().trim())) {
					mHolderView.mTextViewContent.setVisibility(View.GONE);
				} else {
					mHolderView.mTextViewContent.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// Any failure here, such as markers in reverse order making substring throw,
				// returns the row early. That skips the parent section and face loading for this
				// row.
				e.printStackTrace();
				return v;
			}

			// daily parent content.
			try {
				// A post with a parent shows the parent section and hides its own favorite and
				// retweet counts and icons; the comment count stays visible. The else branch
				// restores them for recycled rows.
				if (dailyBean.getParentDailyBean() != null) {

					// hide daily access buttons layout.
					mHolderView.mLinearLayoutDailyParent
							.setVisibility(View.VISIBLE);
					mHolderView.mTextViewFavorite.setVisibility(View.GONE);
					mHolderView.mTextViewRetweet.setVisibility(View.GONE);
					mHolderView.mImageViewFavorite.setVisibility(View.GONE);
					mHolderView.mImageViewRetweet.setVisibility(View.GONE);

					DailyBean parentDailyBean = dailyBean
							.getParentDailyBean();

					mHolderView.mTextViewNameAndTopicParent
							.setText(parentDailyBean.getUserName() + " | "
									+ parentDailyBean.getChannelName() + ":");
					mHolderView.mTextViewTimeParent.setText(parentDailyBean
							.getMsgAt());
					mHolderView.mTextViewRetweetParent
							.setText(parentDailyBean.getCretweet());
					mHolderView.mTextViewCommentParent
							.setText(parentDailyBean.getCremark());

					// for pic
					content = parentDailyBean.getContent();
					if (content.contains("<img src=\"")
							&& content.contains("\" /></a></div>")) {
						mHolderView.mImageViewPictureParent
								.setVisibility(View.VISIBLE);

						picUrl = content.substring(
								content.indexOf("<img src=\"")
										+ "<img src=\"".length(),
								content.indexOf("\" /></a></div>"));
						picName = picUrl
								.substring(picUrl.lastIndexOf("/") + 1);
						System.out.println("***pic url =" + picUrl
								+ ", file name=" + picName);

						Utils.load_thumb(mHolderView.mImageViewPictureParent,
								picUrl);
					} else {
						mHolderView.mImageViewPictureParent
								.setVisibility(View.GONE);
					}

					mHolderView.mTextViewContentParent.setText(Utils
							.removeUnderlines(Html.fromHtml(Utils
									.removePictures(parentDailyBean.getContent()))));
				} else {
					// show daily access buttons.
					mHolderView.mLinearLayoutDailyParent
							.setVisibility(View.GONE);
					mHolderView.mTextViewFavorite.setVisibility(View.VISIBLE);
					mHolderView.mTextViewRetweet.setVisibility(View.VISIBLE);
					mHolderView.mImageViewFavorite.setVisibility(View.VISIBLE);
					mHolderView.mImageViewRetweet.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Loaded in its own try, so a face image failure leaves the rest of the row as bound.
			try {
				Utils.load_face(mHolderView.mImageViewFace, dailyBean
						.getUserFace());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}
	}

	/**
	 * Plain bag of one row's child views, rebuilt for each getView call and not stored on the
	 * view.
	 */
	private class HolderView {
		private SmartImageView mImageViewFace;
		private SmartImageView mImageViewPicture;

		private SmartImageView mImageViewPictureParent;

		private LinearLayout mLinearLayoutDailyParent;

		private TextView mTextViewNameAndTopic;
		private TextView mTextViewTime;
		private TextView mTextViewContent;

		private TextView mTextViewNameAndTopicParent;
		private TextView mTextViewContentParent;
		private TextView mTextViewTimeParent;
		private TextView mTextViewCommentParent;
		private TextView mTextViewRetweetParent;

		private ImageView mImageViewFavorite;
		private ImageView mImageViewComment;
		private ImageView mImageViewRetweet;

		private TextView mTextViewFavorite;
		private TextView mTextViewRetweet;
		private TextView mTextViewComment;
	}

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

	/**
	 * The click position counts one row before the first post, so position 1 maps to mListDailys
	 * index 0. A bad index such as -1 for position 0 throws, is caught, and nothing opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			Intent intent = new Intent();
			intent.setClass(DairywallNewestActivity.this,
					DailyViewActivity.class);
			intent.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID,
					mListDailys.get(position - 1).getId());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
