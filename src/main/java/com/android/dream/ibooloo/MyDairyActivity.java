/*
 * Loads, merges and renders the signed-in user's diary entries, and opens one entry when its row
 * is tapped. onCreate wires the views and starts the first page load. Pulls start
 * GetUserDiaryThread or GetUserDiaryRefreshThread, which call WrapperInterFace.getUserDiaryList
 * and parse result.tweets into DailyBean objects, with an optional parent entry. Each thread
 * passes its list to Utils.showList, then posts codes to myHandler so the adapter is told on the
 * main thread. MyAdapter reads mListDailys only on the UI thread and renders each bean, with a
 * nested block when the entry reposts a parent.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.android.dream.ibooloo.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the signed-in user's diary entries in a pull-to-refresh list. Pulling down merges the
 * newest page in at the top, and pulling up appends the next page. Background threads fill a
 * copy of mListDailys for the UI thread to take, and view updates go through myHandler or
 * runOnUiThread.
 */
public class MyDairyActivity extends RootActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private TextView mTextViewBack;
	private PullToRefreshListView mListViewDiary;
	private MyAdapter adapter;
	private ProgressDialog mProgressDialog;
	private int offset = 0;
	/**
	 * Page size sent with every request, both when appending and when fetching the newest page.
	 */
	private int limit = 20;
	/**
	 * Passed unchanged as the timeline argument of every list request.
	 */
	private String timeLine = "sender";
	/**
	 * Read by MyAdapter and onItemClick on the UI thread; the workers never change it directly,
	 * only copy it.
	 */
	private List<DailyBean> mListDailys = new ArrayList<DailyBean>();
	/**
	 * Message codes for myHandler; the workers send them after Utils.showList, and the queue
	 * handles them in the order sent.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int NOTIFY_LISTVIEW_CHANGE_DAILY = 5;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so handleMessage may touch views.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Sent after a pull-down merge; it also ends the refresh indicator, which the refresh
			// thread does not end itself.
			case NOTIFY_LISTVIEW_CHANGE_DAILY:
				try {
					if (adapter != null && mListViewDiary != null) {
						adapter.notifyDataSetChanged();
					}
					mListViewDiary.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Sent after an append; it creates the adapter only if none exists yet, otherwise it
			// just reports the changed data.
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
			// msg.obj must be a String, or the cast throws and the catch below swallows it. Any
			// earlier dialog is dismissed first, so at most one is on screen.
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}

					mProgressDialog = new ProgressDialog(MyDairyActivity.this);
					mProgressDialog.setIndeterminate(true);
					// The dialog cannot be dismissed with the back key; it stays until a
					// DISMISS_PROGRESS_DIALOG message arrives.
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Does nothing when no dialog is showing, so both workers can send it after every
			// load.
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
		setContentView(R.layout.my_diary_activity);
		// Must follow setContentView, because it looks up the views, and must come before
		// setAdapter, because it assigns mListViewDiary.
		initViews();
		if (adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}
		// A blank placeholder bean is added and the list invalidated; the Runnable below clears it
		// again.
		mListDailys.add(new DailyBean());
		adapter.notifyDataSetInvalidated();
		// onCreate runs on the main thread, so runOnUiThread runs this Runnable at once, before
		// the worker starts. The placeholder is therefore gone, and the first load copies an empty
		// list and requests offset 0.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mListViewDiary.setRefreshing();
				mListDailys.clear();
				adapter.notifyDataSetChanged();

			}
		});
		// The first page is fetched with the append thread, which starts from list.size(), here 0.
		new GetUserDiaryThread().start();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		// OnRefreshListener2 tells the two pull directions apart: pulling down fetches the newest
		// page, and pulling up fetches the page after the loaded entries.
		mListViewDiary.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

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
		mTextViewBack.setOnClickListener(this);
		mListViewDiary.setOnItemClickListener(this);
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

	/**
	 * Row adapter over mListDailys; it must only be asked for rows on the UI thread, since the
	 * workers replace the list through Utils.showList.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListDailys == null ? 0 : mListDailys.size();
		}

		/**
		 * Returns the boxed position, not the bean; onItemClick reads mListDailys itself.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * A recycled view is inflated only when none is passed in, but every child view is looked
		 * up again on each call.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater mLayoutInflater = (LayoutInflater) MyDairyActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mLayoutInflater.inflate(R.layout.list_item_diary, null);
			}

			// A fresh holder is built for each call and never attached to the view, so it lives
			// only for this method.
			HolderView mHolderView = new HolderView();
			mHolderView.mImageViewFace = (SmartImageView) view
					.findViewById(R.id.imageview_item_face);
			mHolderView.mTextViewNameAndTopic = (TextView) view
					.findViewById(R.id.textview_item_name_and_topic);
			mHolderView.mTextViewContent = (TextView) view
					.findViewById(R.id.textview_item_diary_content);
			mHolderView.mTextViewTime = (TextView) view
					.findViewById(R.id.textview_item_diary_time);
			mHolderView.mTextViewFavorite = (TextView) view
					.findViewById(R.id.textview_item_favortite);
			mHolderView.mTextViewRetweet = (TextView) view
					.findViewById(R.id.textview_item_retweet);
			mHolderView.mTextViewComment = (TextView) view
					.findViewById(R.id.textview_item_comment);
			mHolderView.mImageViewFavorite = (ImageView) view
					.findViewById(R.id.imageview_item_favorite);
			mHolderView.mImageViewRetweet = (ImageView) view
					.findViewById(R.id.imageview_item_retweet);
			mHolderView.mImageViewComment = (ImageView) view
					.findViewById(R.id.imageview_item_comment);
			mHolderView.mImageViewPicture = (SmartImageView) view
					.findViewById(R.id.imageview_item_picture);

			mHolderView.mLinearLayoutDailyParent = (LinearLayout) view
					.findViewById(R.id.linearlayout_daily_parent);
			mHolderView.mTextViewNameAndTopicParent = (TextView) view
					.findViewById(R.id.textview_item_name_and_topic_parent);
			mHolderView.mTextViewContentParent = (TextView) view
					.findViewById(R.id.textview_item_diary_content_parent);
			mHolderView.mTextViewTimeParent = (TextView) view
					.findViewById(R.id.textview_item_diary_time_parent);
			mHolderView.mTextViewCommentParent = (TextView) view
					.findViewById(R.id.textview_item_comment_parent);
			mHolderView.mTextViewRetweetParent = (TextView) view
					.findViewById(R.id.textview_item_retweet_parent);
			mHolderView.mImageViewPictureParent = (SmartImageView) view
					.findViewById(R.id.imageview_item_picture_parent);

			DailyBean mDailyBean;
			try {
				mDailyBean = mListDailys.get(position);

				mHolderView.mTextViewNameAndTopic.setText(mDailyBean.getUserName() + " | " + mDailyBean.getChannelName() + ":");
				mHolderView.mTextViewTime.setText(mDailyBean.getMsgAt());
				mHolderView.mTextViewFavorite.setText(mDailyBean.getClike());
				mHolderView.mTextViewRetweet.setText(mDailyBean.getCretweet());
				mHolderView.mTextViewComment.setText(mDailyBean.getCremark());
				String tem = mDailyBean.getContent();
				// The picture URL is the text between `<img src="` and `" /></a></div>`. Content
				// without that end marker shows no picture.
				if (tem.contains("<img src=\"") && tem.contains("\" /></a></div>")) {
					mHolderView.mImageViewPicture.setVisibility(View.VISIBLE);
					// Example: content ending in <img src="p/a.jpg" /></a></div> starts the cut 10
					// characters past the start marker and ends it at the end marker, giving
					// "p/a.jpg" and file_name "a.jpg". Both markers are taken at their first
					// occurrence; if the first end marker comes before the first start marker,
					// substring throws and the catch below returns the row half filled.
					tem = tem
							.substring(tem.indexOf("<img src=\"") + "<img src=\""
									.length(), tem.indexOf("\" /></a></div>"));
					// file_name only feeds the log line below; the thumbnail is loaded from the
					// full extracted string.
					String file_name = tem.substring(tem.lastIndexOf("/") + 1);
					System.out.println("***pic url =" + tem + ", file name="
							+ file_name);
					Utils.load_thumb(mHolderView.mImageViewPicture, tem);
				} else {
					mHolderView.mImageViewPicture.setVisibility(View.GONE);
				}
				// The text goes through Utils.removePictures, then Html.fromHtml, then
				// Utils.removeUnderlines, in that order.
				mHolderView.mTextViewContent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(mDailyBean.getContent()))));

				// The test is on the raw content, so content holding only picture markup keeps the
				// text view visible even if its rendered text is empty.
				if ("".equalsIgnoreCase(mDailyBean.getContent().trim())) {
					mHolderView.mTextViewContent.setVisibility(View.GONE);
				} else {
					mHolderView.mTextViewContent.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The return is needed because mDailyBean is only definitely assigned once the try
				// finishes; it also skips the parent block and the face load for this row.
				return view;
			}

			try {
				// A non-null parent marks a repost: the parent block is shown, and this entry's
				// favorite and retweet counts and icons are hidden, while its comment count stays.
				if (mDailyBean.getParentDailyBean() != null) {
					mHolderView.mLinearLayoutDailyParent
							.setVisibility(View.VISIBLE);
					mHolderView.mTextViewFavorite.setVisibility(View.GONE);
					mHolderView.mTextViewRetweet.setVisibility(View.GONE);
					mHolderView.mImageViewFavorite.setVisibility(View.GONE);
					mHolderView.mImageViewRetweet.setVisibility(View.GONE);

					DailyBean mDailyBeanParent = mDailyBean
							.getParentDailyBean();

					mHolderView.mTextViewNameAndTopicParent.setText(mDailyBeanParent.getUserName() + " | " + mDailyBeanParent.getChannelName() + ":");
					mHolderView.mTextViewTimeParent.setText(mDailyBeanParent
							.getMsgAt());
					mHolderView.mTextViewRetweetParent
							.setText(mDailyBeanParent.getCretweet());
					mHolderView.mTextViewCommentParent
							.setText(mDailyBeanParent.getCremark());
					// The parent's picture URL is cut out with the same two markers as above, with
					// the same first-occurrence rule.
					String temParent = mDailyBeanParent.getContent();
					if (temParent.contains("<img src=\"")
							&& temParent.contains("\" /></a></div>")) {
						mHolderView.mImageViewPictureParent
								.setVisibility(View.VISIBLE);
						temParent = temParent.substring(temParent
								.indexOf("<img src=\"")
								+ "<img src=\"".length(), temParent
								.indexOf("\" /></a></div>"));
						String file_name = temParent.substring(temParent
								.lastIndexOf("/") + 1);
						System.out.println("***pic url =" + temParent
								+ ", file name=" + file_name);

						Utils.load_thumb(mHolderView.mImageViewPictureParent,
								temParent);

					} else {
						mHolderView.mImageViewPictureParent
								.setVisibility(View.GONE);
					}
					mHolderView.mTextViewContentParent
							.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(mDailyBeanParent.getContent()))));
				} else {
					// Recycled views may come from a reposted row, so this branch must restore
					// everything the other branch hid.
					mHolderView.mLinearLayoutDailyParent.setVisibility(View.GONE);

					mHolderView.mTextViewFavorite.setVisibility(View.VISIBLE);
					mHolderView.mTextViewRetweet.setVisibility(View.VISIBLE);
					mHolderView.mImageViewFavorite.setVisibility(View.VISIBLE);
					mHolderView.mImageViewRetweet.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Kept in its own try so a failing face load cannot undo the text already set.
			try {
				Utils.load_face(mHolderView.mImageViewFace,
						mDailyBean.getUserFace());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Plain bag of the row's child views, filled field by field in getView.
	 */
	private class HolderView {
		private SmartImageView mImageViewFace;
		private TextView mTextViewNameAndTopic;
		private TextView mTextViewContent;
		private TextView mTextViewTime;
		private TextView mTextViewFavorite;
		private TextView mTextViewRetweet;
		private TextView mTextViewComment;
		private ImageView mImageViewFavorite;
		private ImageView mImageViewRetweet;
		private ImageView mImageViewComment;
		private SmartImageView mImageViewPicture;

		private LinearLayout mLinearLayoutDailyParent;
		private TextView mTextViewNameAndTopicParent;
		private TextView mTextViewContentParent;
		private TextView mTextViewTimeParent;
		private TextView mTextViewRetweetParent;
		private TextView mTextViewCommentParent;
		private SmartImageView mImageViewPictureParent;

		public HolderView() {
		}
	}

	/**
	 * Appends the next page after the entries already loaded. On every outcome it ends the
	 * refresh, hands its list to Utils.showList and posts REFRESH_VIEW and then
	 * DISMISS_PROGRESS_DIALOG.
	 */
	private class GetUserDiaryThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);

			try {
				// The offset is the size of the copy: with 40 entries loaded, it asks for entries
				// 40 to 59 (limit 20).
				String json = WrapperInterFace.getUserDiaryList(
						MyDairyActivity.this, IBoolooApplication.mUserBean
								.getId(), list.size(), limit, timeLine,
						true);
				// A null or empty reply adds nothing and shows no toast; the unchanged copy is
				// still handed back below.
				if (json != null && !"".equals(json)) {
					JSONObject jsonObjectMain = new JSONObject(json);
					JSONObject jsonObjectResult = (JSONObject) jsonObjectMain
							.get("result");
					JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult
							.get("tweets");

					for (int i = 0; i < jsonObjectTweets.length(); i++) {
						DailyBean mDailyBean = new DailyBean();
						JSONObject jsonObject = (JSONObject) jsonObjectTweets
								.get(i);
						// getString throws on a missing key; the outer catch then stops the loop,
						// but beans already added to list are kept and handed back.
						mDailyBean.setId(jsonObject.getString("id"));
						mDailyBean.setDel(jsonObject.getString("del"));
						mDailyBean.setLevel(jsonObject.getString("level"));
						mDailyBean.setParentId(jsonObject
								.getString("parent_id"));
						mDailyBean.setCremark(jsonObject.getString("cremark"));
						mDailyBean
								.setCretweet(jsonObject.getString("cretweet"));
						mDailyBean.setClike(jsonObject.getString("clike"));
						mDailyBean.setReaderLikeStatus(jsonObject
								.getString("reader_like_status"));
						mDailyBean.setMsgAt(jsonObject.getString("msg_at"));
						mDailyBean.setContent(jsonObject.getString("content"));
						mDailyBean.setUserId(jsonObject.getString("user_id"));
						mDailyBean.setUserName(jsonObject
								.getString("user_name"));
						mDailyBean
								.setUserFace(jsonObject.getString("user_face"));
						mDailyBean.setChannelId(jsonObject
								.getString("channel_id"));
						mDailyBean.setChannelName(jsonObject
								.getString("channel_name"));

						// The parent is attached only after all its fields are read, so a parent
						// with a missing key is dropped while its child is still added.
						try {
							if (jsonObject.has("parent")) {
								DailyBean mParentDailyBean = new DailyBean();
								JSONObject jsonObjectParent = (JSONObject) jsonObject
										.get("parent");
								mParentDailyBean.setId(jsonObjectParent
										.getString("id"));
								mParentDailyBean.setDel(jsonObjectParent
										.getString("del"));
								mParentDailyBean.setLevel(jsonObjectParent
										.getString("level"));
								mParentDailyBean.setParentId(jsonObjectParent
										.getString("parent_id"));
								mParentDailyBean.setCremark(jsonObjectParent
										.getString("cremark"));
								mParentDailyBean.setCretweet(jsonObjectParent
										.getString("cretweet"));
								mParentDailyBean.setClike(jsonObjectParent
										.getString("clike"));
								mParentDailyBean
										.setReaderLikeStatus(jsonObjectParent
												.getString("reader_like_status"));
								mParentDailyBean.setMsgAt(jsonObjectParent
										.getString("msg_at"));
								mParentDailyBean.setContent(jsonObjectParent
										.getString("content"));
								mParentDailyBean.setUserId(jsonObjectParent
										.getString("user_id"));
								mParentDailyBean.setUserName(jsonObjectParent
										.getString("user_name"));
								mParentDailyBean.setUserFace(jsonObjectParent
										.getString("user_face"));
								mParentDailyBean.setChannelId(jsonObjectParent
										.getString("channel_id"));
								mParentDailyBean.setChannelName(jsonObjectParent
										.getString("channel_name"));
								mDailyBean.setParentDailyBean(mParentDailyBean);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						list.add(mDailyBean);
					}

					// An empty page means nothing more is left to append, so pulling up is
					// switched off and only pulling down remains.
					if (jsonObjectTweets.length() == 0) {
						MyDairyActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mListViewDiary.onRefreshComplete();
								mListViewDiary
										.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

							}
						});
					}
				}
			} catch (Exception e) {
				// Any failure in the request or in parsing shows the toast below; the code after
				// the catch still runs.
				e.printStackTrace();
				MyDairyActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(MyDairyActivity.this,
								"网络不给力哦!");

					}
				});
			}

			// Runs even after a failure, so the pull-up indicator never stays spinning.
			MyDairyActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});
			// The list must be handed over before REFRESH_VIEW is posted, so the adapter is told
			// about the new contents.
			Utils.showList(MyDairyActivity.this, mListDailys, list, adapter);
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Fetches the newest page and merges it in front of the entries already loaded, stopping at
	 * the first id already present. It hands its list to Utils.showList and posts
	 * NOTIFY_LISTVIEW_CHANGE_DAILY, which also ends the pull-down indicator.
	 */
	private class GetUserDiaryRefreshThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);

			try {
				// Always offset 0: the newest page, whatever is already loaded.
				String json = WrapperInterFace.getUserDiaryList(
						MyDairyActivity.this, IBoolooApplication.mUserBean
								.getId(), 0, limit, timeLine, true);
				if (json != null && !"".equals(json)) {
					JSONObject jsonObjectMain = new JSONObject(json);
					JSONObject jsonObjectResult = (JSONObject) jsonObjectMain
							.get("result");
					JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult
							.get("tweets");

					// i is declared outside the loop so that afterwards it holds how many new
					// entries were inserted before a known one was met.
					int i = 0;
					// Example: loaded ids [c,d,e], page [a,b,c]: a is inserted at 0, b at 1, then
					// c is found at index 2 and the loop stops, giving [a,b,c,d,e].
					for (i = 0; i < jsonObjectTweets.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonObjectTweets
								.get(i);

						// The search starts at i because slots 0 to i-1 hold this pass's inserts,
						// and the old entries begin at i. Ids are compared ignoring case.
						int j = i;
						while (j < list.size()) {
							if (list.get(j).getId()
									.equalsIgnoreCase(jsonObject
											.getString("id"))) {
								break;
							}
							j++;
						}
						System.out.println("***mlistdaily size="
								+ list.size() + ",j=" + j);

						// j reached the end, so the id is new and goes in at position i, keeping
						// the page order. A match ends the merge, because everything after it is
						// already in the list.
						if (j == list.size()) {
							DailyBean mDailyBean = new DailyBean();

							mDailyBean.setId(jsonObject.getString("id"));
							mDailyBean.setDel(jsonObject.getString("del"));
							mDailyBean.setLevel(jsonObject.getString("level"));
							mDailyBean.setParentId(jsonObject
									.getString("parent_id"));
							mDailyBean
									.setCremark(jsonObject.getString("cremark"));
							mDailyBean.setCretweet(jsonObject
									.getString("cretweet"));
							mDailyBean.setClike(jsonObject.getString("clike"));
							mDailyBean.setReaderLikeStatus(jsonObject
									.getString("reader_like_status"));
							mDailyBean.setMsgAt(jsonObject.getString("msg_at"));
							mDailyBean.setContent(jsonObject
									.getString("content"));
							mDailyBean.setUserId(jsonObject
									.getString("user_id"));
							mDailyBean.setUserName(jsonObject
									.getString("user_name"));
							mDailyBean.setUserFace(jsonObject
									.getString("user_face"));
							mDailyBean.setChannelId(jsonObject
									.getString("channel_id"));
							mDailyBean.setChannelName(jsonObject
									.getString("channel_name"));

							try {
								if (jsonObject.has("parent")) {
									DailyBean mParentDailyBean = new DailyBean();
									JSONObject jsonObjectParent = (JSONObject) jsonObject
											.get("parent");
									mParentDailyBean.setId(jsonObjectParent
											.getString("id"));
									mParentDailyBean.setDel(jsonObjectParent
											.getString("del"));
									mParentDailyBean.setLevel(jsonObjectParent
											.getString("level"));
									mParentDailyBean
											.setParentId(jsonObjectParent
													.getString("parent_id"));
									mParentDailyBean
											.setCremark(jsonObjectParent
													.getString("cremark"));
									mParentDailyBean
											.setCretweet(jsonObjectParent
													.getString("cretweet"));
									mParentDailyBean.setClike(jsonObjectParent
											.getString("clike"));
									mParentDailyBean
											.setReaderLikeStatus(jsonObjectParent
													.getString("reader_like_status"));
									mParentDailyBean.setMsgAt(jsonObjectParent
											.getString("msg_at"));
									mParentDailyBean
											.setContent(jsonObjectParent
													.getString("content"));
									mParentDailyBean
											.setUserId(jsonObjectParent
													.getString("user_id"));
									mParentDailyBean
											.setUserName(jsonObjectParent
													.getString("user_name"));
									mParentDailyBean
											.setUserFace(jsonObjectParent
													.getString("user_face"));
									mParentDailyBean
											.setChannelId(jsonObjectParent
													.getString("channel_id"));
									mParentDailyBean
											.setChannelName(jsonObjectParent
													.getString("channel_name"));
									mDailyBean
											.setParentDailyBean(mParentDailyBean);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							list.add(i, mDailyBean);
						} else {
							break;
						}

					}
					// When every fetched entry was new, nothing joins the page to the old entries,
					// so the old ones are cut off. Example: 20 new ids over 35 old leave only the
					// 20, and the next append asks from offset 20. An empty page gives i == 0 and
					// keeps the list.
					if (i == jsonObjectTweets.length() && i != 0) {
						list.subList(i, list.size()).clear();
					}

				}
			} catch (Exception e) {
				// After a failure part-way, the inserts made so far are kept, and the cut above
				// was never reached.
				e.printStackTrace();
				MyDairyActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(MyDairyActivity.this,
								"网络不给力哦!");

					}
				});
			}

			// Handed over before the notify message is posted, so that message reports the merged
			// list.
			Utils.showList(MyDairyActivity.this, mListDailys, list, adapter);
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE_DAILY);

			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Waits two seconds off the main thread and returns an empty array; only its completion, which
	 * ends the refresh indicator, has any effect.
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

			// onPostExecute runs on the main thread, so it may end the indicator directly.
			mListViewDiary.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The code treats list position 0 as a row in front of the first diary entry, so the bean
		// is at position - 1; a tap reporting position 0 would ask for index -1 and throw.
		String dailiId = mListDailys.get(position - 1).getId();

		Intent mIntent = new Intent();
		// Only the entry id is passed; DailyViewActivity gets it under its INTENT_KEY_DAILY_ID
		// key.
		mIntent.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID, dailiId);
		mIntent.setClass(this, DailyViewActivity.class);
		startActivity(mIntent);
	}
}
