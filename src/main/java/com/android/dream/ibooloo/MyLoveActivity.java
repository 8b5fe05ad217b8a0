/*
 * Shows the user's liked diary entries in a pull-to-refresh list, loading them page by page from
 * WrapperInterFace.getFavoriteDaily. Two worker threads fetch and parse the JSON response into
 * DailyBean objects, with an optional nested parent bean for reposts. GetUserDiaryThread appends
 * the next page, and GetUserDiaryRefreshThread reloads the first page and merges new entries at
 * the top. Each worker builds a copy of mListDailys, sorts it by index and passes both lists to
 * Utils.showList. It then posts messages to myHandler, which updates the adapter, ends the refresh
 * animation and toggles the empty-state view on the main thread. MyAdapter binds each bean into a
 * row, and tapping a row opens DailyViewActivity with that entry's id.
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
import com.android.dream.ibooloo.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLoveActivity extends RootActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private TextView mTextViewBack;
	private ImageView mImageViewRefresh;
	private ProgressDialog mProgressDialog;
	private PullToRefreshListView mListViewDiary;
	/**
	 * Created in onCreate before any data arrives; the REFRESH_VIEW handler also creates and
	 * attaches one if it is still null.
	 */
	private MyAdapter adapter;
	/**
	 * Raw response text from the most recent request, written by whichever worker ran last and
	 * read by myHandler to decide on the empty view; null or "" means no response body was
	 * received.
	 */
	private String result;

	private int offset = 0;
	/**
	 * Page size, sent to the server as the string "20" by both workers.
	 */
	private int limit = 20;
	private String timeLine = "mix";

	/**
	 * Message codes for myHandler; workers post them so that dialog, adapter and empty-view
	 * changes happen on the main thread.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int NOTIFY_LISTVIEW_CHANGE = 4;

	/**
	 * Besides the list's own empty-view handling, myHandler forces this GONE unless a response
	 * containing "tweets" came back with zero items, so a failed request does not show the
	 * empty-state text.
	 */
	private View mEmptview;

	/**
	 * Backing data for MyAdapter; workers read it only to make their working copy and hand the
	 * finished copy to Utils.showList together with this list.
	 */
	private List<DailyBean> mListDailys = new ArrayList<DailyBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_love_activity);
		initViews();

		// The adapter is attached before any data is added, so the list exists and can be notified
		// straight away.
		if (adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}

		// onCreate runs on the UI thread, where runOnUiThread runs its Runnable at once. The
		// placeholder bean is therefore cleared again before the worker below copies the list, and
		// the first request asks for offset "0".
		mListDailys.add(new DailyBean());
		adapter.notifyDataSetInvalidated();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mListViewDiary.setRefreshing();
				mListDailys.clear();
				adapter.notifyDataSetChanged();
			}
		});

		// First page load; this worker ends the refresh animation itself and then posts
		// REFRESH_VIEW.
		new GetUserDiaryThread().start();
	}

	private void initViews() {
		
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mImageViewRefresh = (ImageView) findViewById(R.id.imageview_reload);

		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		// Pulling down re-fetches the first page and merges newer entries at the top; pulling up
		// fetches the page that follows the items already held.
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

		mTextViewBack.setOnClickListener(this);
		mImageViewRefresh.setOnClickListener(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// The inflated empty view has no parent, so it is attached to the list's parent at full
		// size before setEmptyView; it starts GONE so it does not flash before any response
		// arrives.
		mEmptview = inflater.inflate(R.layout.listview_emptview_textview, null);
		TextView mTextViewEmpty = (TextView) mEmptview.findViewById(R.id.textivew_listview_emptview);
		mTextViewEmpty.setText("您还没有喜欢的日记");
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

		// The reload button shows the refresh header and then follows the same path as a
		// pull-down.
		case R.id.imageview_reload:

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mListViewDiary.setRefreshing();
				}
			});
			new GetUserDiaryRefreshThread().start();
			break;

		default:
			break;
		}
	}

	/**
	 * Reads rows straight from mListDailys; there is no separate copy of the data inside the
	 * adapter.
	 */
	private class MyAdapter extends BaseAdapter {

		public MyAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return mListDailys == null ? 0 : mListDailys.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position rather than the bean; onItemClick reads mListDailys
			// itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A null observer is skipped, because the base observable rejects null with an exception.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view;

			// Recycled rows are reused, but every child view is looked up again on each call, so
			// HolderView only groups the lookups for this one call.
			if (convertView == null) {

				view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list_item_diary, null);
			} else {

				view = convertView;
			}

			HolderView holderView = new HolderView();
			holderView.mImageViewFace = (SmartImageView) view
					.findViewById(R.id.imageview_item_face);
			holderView.mTextViewNameAndTopic = (TextView) view
					.findViewById(R.id.textview_item_name_and_topic);
			holderView.mTextViewContent = (TextView) view
					.findViewById(R.id.textview_item_diary_content);
			holderView.mTextViewTime = (TextView) view
					.findViewById(R.id.textview_item_diary_time);
			holderView.mTextViewFavorite = (TextView) view
					.findViewById(R.id.textview_item_favortite);

			holderView.mTextViewRetweet = (TextView) view
					.findViewById(R.id.textview_item_retweet);
			holderView.mTextViewComment = (TextView) view
					.findViewById(R.id.textview_item_comment);
			holderView.mImageViewFavorite = (ImageView) view
					.findViewById(R.id.imageview_item_favorite);
			holderView.mImageViewRetweet = (ImageView) view
					.findViewById(R.id.imageview_item_retweet);
			holderView.mImageViewComment = (ImageView) view
					.findViewById(R.id.imageview_item_comment);
			holderView.mImageViewPicture = (SmartImageView) view
					.findViewById(R.id.imageview_item_picture);

			holderView.mLinearLayoutDailyParent = (LinearLayout) view
					.findViewById(R.id.linearlayout_daily_parent);
			holderView.mTextViewNameAndTopicParent = (TextView) view
					.findViewById(R.id.textview_item_name_and_topic_parent);
			holderView.mTextViewContentParent = (TextView) view
					.findViewById(R.id.textview_item_diary_content_parent);
			holderView.mTextViewTimeParent = (TextView) view
					.findViewById(R.id.textview_item_diary_time_parent);
			holderView.mTextViewCommentParent = (TextView) view
					.findViewById(R.id.textview_item_comment_parent);
			holderView.mTextViewRetweetParent = (TextView) view
					.findViewById(R.id.textview_item_retweet_parent);
			holderView.mImageViewPictureParent = (SmartImageView) view
					.findViewById(R.id.imageview_item_picture_parent);

			DailyBean dailyBean;

			// Binds the entry's own fields. If anything throws here, for example content being
			// null when contains is called, the row is returned with only the values set so far,
			// and the parent block and avatar are skipped.
			try {

				holderView.mTextViewNameAndTopic.getPaint().setFakeBoldText(
						true);
				holderView.mTextViewNameAndTopicParent.getPaint()
						.setFakeBoldText(true);
				dailyBean = mListDailys.get(position);
				holderView.mTextViewNameAndTopic.setText(dailyBean
						.getUserName()
						+ " | "
						+ dailyBean.getChannelName() + ":");
				holderView.mTextViewTime.setText(dailyBean.getMsgAt());

				holderView.mTextViewFavorite.setText(dailyBean.getClike());
				holderView.mTextViewRetweet.setText(dailyBean.getCretweet());
				holderView.mTextViewComment.setText(dailyBean.getCremark());

				String content = dailyBean.getContent();

				// The inline picture is taken from the first <img src=" marker to the first
				// closing marker; the +10 skips the 10 characters of <img src=". For example,
				// ...<img src="x/y/a.jpg" /></a></div> gives url x/y/a.jpg and file_name a.jpg,
				// and file_name is only printed.
				if (content.contains("<img src=\"")
						&& content.contains("\" /></a></div>")) {

					holderView.mImageViewPicture.setVisibility(View.VISIBLE);

					String url = content.substring(
							content.indexOf("<img src=\"") + 10,
							content.indexOf("\" /></a></div>"));
					String file_name = url.substring(url.lastIndexOf("/") + 1);

					System.out.println("***pic url =" + url + ", file name="
							+ file_name);

					Utils.load_thumb(holderView.mImageViewPicture, url);

				} else {

					holderView.mImageViewPicture.setVisibility(View.GONE);

				}

				// The text shown is the content with pictures removed, rendered from HTML and with
				// underlines stripped. Its visibility is decided on the raw content, so content
				// made only of whitespace hides the text view.
				holderView.mTextViewContent.setText(Utils
						.removeUnderlines(Html.fromHtml(Utils.removePictures(dailyBean
								.getContent()))));

				if ("".equalsIgnoreCase(dailyBean.getContent().trim())) {

					holderView.mTextViewContent.setVisibility(View.GONE);

				} else {

					holderView.mTextViewContent.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return view;
			}

			// A parent bean marks a repost. The nested block then shows the parent's name, time,
			// retweet and comment counts, picture and text, and hides this entry's favorite and
			// retweet counts and icons while keeping its comment count. The else branch restores
			// them, because recycled rows may still carry the hidden state.
			try {

				if (dailyBean.getParentDailyBean() != null) {

					holderView.mLinearLayoutDailyParent
							.setVisibility(View.VISIBLE);
					holderView.mTextViewFavorite.setVisibility(View.GONE);
					holderView.mTextViewRetweet.setVisibility(View.GONE);

					holderView.mImageViewFavorite.setVisibility(View.GONE);
					holderView.mImageViewRetweet.setVisibility(View.GONE);

					DailyBean parentDailyBean = dailyBean.getParentDailyBean();
					holderView.mTextViewNameAndTopicParent
							.setText(parentDailyBean.getUserName()
									+ " | "
									+ parentDailyBean.getChannelName() + ":");
					holderView.mTextViewTimeParent.setText(parentDailyBean
							.getMsgAt());
					holderView.mTextViewRetweetParent.setText(parentDailyBean
							.getCretweet());
					holderView.mTextViewCommentParent.setText(parentDailyBean
							.getCremark());

					String parentContent = parentDailyBean.getContent();

					if (parentContent.contains("<img src=\"")
							&& parentContent.contains("\" /></a></div>")) {

						holderView.mImageViewPictureParent
								.setVisibility(View.VISIBLE);

						String url = parentContent.substring(
								parentContent.indexOf("<img src=\"") + 10,
								parentContent.indexOf("\" /></a></div>"));
						String file_name = url.substring(url.lastIndexOf("/") + 1);

						System.out.println("***pic url =" + url
								+ ", file name=" + file_name);

						Utils.load_thumb(holderView.mImageViewPictureParent,
								url);

					} else {

						holderView.mImageViewPictureParent
								.setVisibility(View.GONE);

					}
					holderView.mTextViewContentParent.setText(Utils
							.removeUnderlines(Html.fromHtml(Utils
									.removePictures(parentDailyBean.getContent()))));

				} else {

					holderView.mLinearLayoutDailyParent.setVisibility(View.GONE);
					holderView.mTextViewFavorite.setVisibility(View.VISIBLE);
					holderView.mTextViewRetweet.setVisibility(View.VISIBLE);

					holderView.mImageViewFavorite.setVisibility(View.VISIBLE);
					holderView.mImageViewRetweet.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The avatar is loaded in its own try, so a failure here leaves the text already
			// bound.
			try {

				Utils.load_face(holderView.mImageViewFace,
						dailyBean.getUserFace());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * every case runs on the main thread and may touch views.
	 */
	private final Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Any existing dialog is dismissed and dropped first, so at most one is showing.
			// msg.obj must be a String message, and the new dialog cannot be cancelled by the
			// user.
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {

							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(MyLoveActivity.this);

					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					String message = (String) msg.obj;
					mProgressDialog.setMessage(message);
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

			// Posted after a page load, whose worker has already ended the refresh animation; this
			// case only updates the adapter and the empty view.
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

					// The empty view appears only when a response arrived that mentions "tweets"
					// and the list is still empty. For example, a network failure leaves result
					// null, so the view stays GONE even with zero rows.
					if (result != null && !"".equals(result)
							&& result.contains("tweets")
							&& mListDailys.size() == 0) {

						mEmptview.setVisibility(View.VISIBLE);
					} else {

						mEmptview.setVisibility(View.GONE);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
				break;

			// Posted after a first-page refresh; unlike REFRESH_VIEW, it also ends the
			// pull-to-refresh animation, which that worker does not do itself.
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
					if (result != null && !"".equals(result)
							&& result.contains("tweets") && mListDailys.size()==0) {

						mEmptview.setVisibility(View.VISIBLE);
					} else {

						mEmptview.setVisibility(View.GONE);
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
	 * Groups the row's views: the first group shows the entry itself, and the ones ending in
	 * Parent make up the nested block for a reposted entry.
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
		private TextView mTextViewCommentParent;
		private TextView mTextViewRetweetParent;
		private SmartImageView mImageViewPictureParent;

	}

	/**
	 * Loads the page after the items already held and appends it, ending with REFRESH_VIEW.
	 */
	private class GetUserDiaryThread extends Thread {

		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);

			try {
				// The offset is the number of items already held: with 20 entries shown, the
				// request asks for offset "20" and limit "20".
				result = WrapperInterFace.getFavoriteDaily(MyLoveActivity.this,
						"" + list.size(), limit + "");

				if (result != null && !"".equals(result)) {

					// Expects {"result":{"tweets":[...]}}. A missing key or a wrong type throws,
					// which jumps to the catch and shows the network toast.
					JSONObject jsonObjectResult = new JSONObject(result);
					JSONObject jsonObject2 = (JSONObject) jsonObjectResult
							.get("result");
					JSONArray jsonObjectTweets = (JSONArray) jsonObject2
							.get("tweets");

					for (int i = 0; i < jsonObjectTweets.length(); i++) {

						DailyBean dailyBean = new DailyBean();
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets
								.get(i);
						// Each getString needs its key. A missing key ends the whole loop through
						// the outer catch, so beans parsed before it stay in the list and the sort
						// is skipped.
						dailyBean.setId(jsonObjectTweet.getString("id"));
						dailyBean.setDel(jsonObjectTweet.getString("del"));
						dailyBean.setLevel(jsonObjectTweet.getString("level"));
						dailyBean.setParentId(jsonObjectTweet
								.getString("parent_id"));
						dailyBean
								.setCremark(jsonObjectTweet.getString("cremark"));
						dailyBean
								.setCretweet(jsonObjectTweet.getString("cretweet"));
						dailyBean.setClike(jsonObjectTweet.getString("clike"));
						dailyBean.setReaderLikeStatus(jsonObjectTweet
								.getString("reader_like_status"));
						dailyBean.setMsgAt(jsonObjectTweet.getString("msg_at"));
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
						// "index" is optional; without it the bean keeps DailyBean's default
						// index, which the sort below then uses.
						if (jsonObjectTweet.has("index")) {

							dailyBean.setIndex(jsonObjectTweet.getInt("index"));
						}
						// A parent that fails to parse is only printed; the bean is still added,
						// without a parent.
						try {
							if (jsonObjectTweet.has("parent")) {

								DailyBean parentDailyBean = new DailyBean();
								JSONObject jsonObject = (JSONObject) jsonObjectTweet
										.get("parent");
								parentDailyBean.setId(jsonObject.getString("id"));
								parentDailyBean.setDel(jsonObject
										.getString("del"));
								parentDailyBean.setLevel(jsonObject
										.getString("level"));
								parentDailyBean.setParentId(jsonObject
										.getString("parent_id"));
								parentDailyBean.setCremark(jsonObject
										.getString("cremark"));
								parentDailyBean.setCretweet(jsonObject
										.getString("cretweet"));
								parentDailyBean.setClike(jsonObject
										.getString("clike"));
								parentDailyBean.setReaderLikeStatus(jsonObject
										.getString("reader_like_status"));
								parentDailyBean.setMsgAt(jsonObject
										.getString("msg_at"));
								parentDailyBean.setContent(jsonObject
										.getString("content"));
								parentDailyBean.setUserId(jsonObject
										.getString("user_id"));
								parentDailyBean.setUserName(jsonObject
										.getString("user_name"));
								parentDailyBean.setUserFace(jsonObject
										.getString("user_face"));
								parentDailyBean.setChannelId(jsonObject
										.getString("channel_id"));
								parentDailyBean.setChannelName(jsonObject
										.getString("channel_name"));
								dailyBean.setParentDailyBean(parentDailyBean);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						list.add(dailyBean);
					}

					// No more items: stop offering pull-up loading
					if (jsonObjectTweets.length() == 0) {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mListViewDiary.onRefreshComplete();
								mListViewDiary
										.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}
						});
					}
				}
				// Collections.sort is stable, so entries with equal index keep the order in which
				// the server returned them.
				Collections.sort(list, new CompareDailyByIndex());
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(MyLoveActivity.this, "网络不给力哦!");
					}
				});
			}
			// Reached on success and on failure alike, so the refresh animation always ends and
			// the list is always published; the two messages are posted after Utils.showList
			// returns.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mListViewDiary.onRefreshComplete();
				}
			});
			Utils.showList(MyLoveActivity.this, mListDailys, list, adapter);
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Re-fetches the first page and merges it into the held list, ending with
	 * NOTIFY_LISTVIEW_CHANGE.
	 */
	private class GetUserDiaryRefreshThread extends Thread {

		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);

			try {

				// Always asks for the first page, offset "0", whatever is already held.
				result = WrapperInterFace.getFavoriteDaily(MyLoveActivity.this,
						"0", limit + "");

				if (result != null && !"".equals(result)) {

					JSONObject jsonObjectResult = new JSONObject(result);
					JSONObject jsonObject2 = (JSONObject) jsonObjectResult
							.get("result");
					JSONArray jsonObjectTweets = (JSONArray) jsonObject2
							.get("tweets");

					// Insert new tweets at the top until one already in the list is reached
					int i = 0;
					// Example: the list holds [A,B,C,D] and the server returns [X,Y,A,B]. X is not
					// found and is inserted at 0, so i=1; Y is not found from position 1 onward
					// and is inserted at 1, so i=2. A is found at position 2, so the loop stops
					// with [X,Y,A,B,C,D].
					while (i < jsonObjectTweets.length()) {

						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets
								.get(i);
						int j = i;
						// The search starts at j=i, which skips the entries just inserted at
						// positions 0 to i-1.
						while (j < list.size()) {

							if (list.get(j).getId()
									.equalsIgnoreCase(jsonObjectTweet.getString("id"))) {

								break;
							} else {
								j++;
							}
						}
						if (j == list.size()) {

							DailyBean dailyBean = new DailyBean();
							dailyBean.setId(jsonObjectTweet.getString("id"));
							dailyBean.setDel(jsonObjectTweet.getString("del"));
							dailyBean
									.setLevel(jsonObjectTweet.getString("level"));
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

							if (jsonObjectTweet.has("index")) {

								dailyBean.setIndex(jsonObjectTweet
										.getInt("index"));
							}
							try {
								if (jsonObjectTweet.has("parent")) {

									DailyBean parentDailyBean = new DailyBean();
									JSONObject jsonObject = (JSONObject) jsonObjectTweet
											.get("parent");
									parentDailyBean.setId(jsonObject
											.getString("id"));
									parentDailyBean.setDel(jsonObject
											.getString("del"));
									parentDailyBean.setLevel(jsonObject
											.getString("level"));
									parentDailyBean.setParentId(jsonObject
											.getString("parent_id"));
									parentDailyBean.setCremark(jsonObject
											.getString("cremark"));
									parentDailyBean.setCretweet(jsonObject
											.getString("cretweet"));
									parentDailyBean.setClike(jsonObject
											.getString("clike"));
									parentDailyBean
											.setReaderLikeStatus(jsonObject
													.getString("reader_like_status"));
									parentDailyBean.setMsgAt(jsonObject
											.getString("msg_at"));
									parentDailyBean.setContent(jsonObject
											.getString("content"));
									parentDailyBean.setUserId(jsonObject
											.getString("user_id"));
									parentDailyBean.setUserName(jsonObject
											.getString("user_name"));
									parentDailyBean.setUserFace(jsonObject
											.getString("user_face"));
									parentDailyBean.setChannelId(jsonObject
											.getString("channel_id"));
									parentDailyBean.setChannelName(jsonObject
											.getString("channel_name"));
									dailyBean
											.setParentDailyBean(parentDailyBean);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							list.add(i, dailyBean);
							i++;
						} else {

							break;
						}
					}
					// If every returned entry was new, the fresh page may not reach the older
					// entries, so everything after it is dropped: [A,B] with server [X,Y] becomes
					// [X,Y,A,B] and then [X,Y]. When i is 0 the server returned nothing and the
					// list is left as it was.
					if (i == jsonObjectTweets.length()) {
						if (i != 0) {

							list.subList(i, list.size()).clear();
						}
					}
				}
				// Sorted by index after the merge, so the final order follows index rather than
				// the order of insertion.
				Collections.sort(list, new CompareDailyByIndex());

			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(MyLoveActivity.this, "网络不给力哦!");
					}
				});
			}
			// Published whether or not the request succeeded; NOTIFY_LISTVIEW_CHANGE then ends the
			// refresh animation on the main thread.
			Utils.showList(MyLoveActivity.this, mListDailys, list, adapter);
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Waits two seconds off the main thread, returns an empty array and then ends the refresh
	 * animation in onPostExecute on the main thread; the returned array is not read.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Simulates a background job.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return new String[0];
		}

		@Override
		protected void onPostExecute(String[] result) {

			// Call onRefreshComplete when the list has been refreshed.
			mListViewDiary.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	/**
	 * The click position is shifted by one: position 1 opens mListDailys index 0. Position 0, or
	 * any position past the data, throws in get and is only printed, so nothing opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			Intent intent = new Intent();
			intent.setClass(MyLoveActivity.this, DailyViewActivity.class);
			intent.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID, mListDailys
					.get(position - 1).getId());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts in ascending index: indexes 3 and 7 give -4, so the entry with 3 comes first.
	 */
	private class CompareDailyByIndex implements Comparator<Object> {

		public int compare(Object lhs, Object rhs) {
			DailyBean member1 = (DailyBean) lhs;
			DailyBean member2 = (DailyBean) rhs;
			return (member1.getIndex() - member2.getIndex());
		}
	}

}
