/*
 * Shows a pull-to-refresh list of diary entries fetched with WrapperInterFace.getDailyAtMe and
 * opens DailyViewActivity for a tapped row. Two worker threads do the fetching: pulling down
 * reloads from offset 0 and puts new entries at the head, while the initial load and pulling up
 * fetch the next page at an offset equal to the current entry count and append to the tail. Each
 * worker builds a copy of mListDailys, hands it to Utils.showList, then posts messages to
 * myHandler. The handler updates the adapter on the UI thread, ends the refresh indicator and
 * shows or hides the empty view. MyAdapter renders each DailyBean and, when the entry reposts
 * another, the parent entry inside it.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the diary entries that mention the user. Tapping a row opens the entry.
 */
@SuppressWarnings("deprecation")
public class MentionMeActivity extends RootActivity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Message codes for myHandler: REFRESH_VIEW follows a load-more, NOTIFY_LISTVIEW_CHANGE
	 * follows a pull-down and also ends the refresh indicator, and the two dialog codes close or
	 * rebuild the progress dialog.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int NOTIFY_LISTVIEW_CHANGE = 4;
	private int offset = 0;
	/**
	 * Page size, sent as a string on every request.
	 */
	private int limit = 20;
	private PullToRefreshListView mListViewDiary;
	private TextView mTextViewBack;
	private String timeLine = "mix";
	private View mEmptview;

	/**
	 * Entries shown by MyAdapter and read on the UI thread; the worker threads read it only to
	 * copy it, and pass their updated copy to Utils.showList.
	 */
	private List<DailyBean> mListDailys = new ArrayList<DailyBean>();

	private ProgressDialog mProgressDialog;
	/**
	 * Last raw response, written by whichever worker ran last and read by myHandler to choose
	 * whether the empty view is shown.
	 */
	private String result;
	private MyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mention_me_activity);
		initViews();
		if(adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}

		// Calling run() rather than start() executes this body right here on the UI thread before
		// the next statement.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mListDailys.add(new DailyBean());
				adapter.notifyDataSetChanged();
			}
		}).run();
		
		// onCreate already runs on the UI thread, so this block executes immediately: it starts
		// the refresh indicator and empties the list before the first page is requested.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListViewDiary.setRefreshing();
				mListDailys.clear();
				adapter.notifyDataSetChanged();
			}
		});
		// The list is empty at this point, so this first load asks for offset "0".
		new GetUserDiaryThread().start();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		// OnRefreshListener2 separates the two gestures: pull-down fetches the newest page,
		// pull-up fetches the next older page.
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

		// 设置空view
		LayoutInflater inflater = LayoutInflater.from(this);
		// The empty view is added to the list's parent so that it can fill the space, and it
		// starts as GONE until a response has been checked.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		mEmptview = inflater.inflate(R.layout.listview_emptview_textview, null);
		TextView tv = (TextView) mEmptview
				.findViewById(R.id.textivew_listview_emptview);
		tv.setText("还没有日记提到您");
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
	/**
	 * Built while the activity is being constructed on the UI thread, so every message from the
	 * worker threads is handled on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				// refresh view
				try {
					if(adapter == null) {
						adapter = new MyAdapter();
						mListViewDiary.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// The empty view appears only when a response arrived that contains "tweets"
					// and the list is still empty; a null or empty result, for example after a
					// network failure, keeps it hidden.
					if (result == null || "".equals(result) || !result.contains("tweets")
							|| mListDailys.size() != 0) {
						mEmptview.setVisibility(View.GONE);
					} else {
						mEmptview.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case NOTIFY_LISTVIEW_CHANGE:
				try {
					if (adapter != null && mListViewDiary != null) {
						adapter.notifyDataSetChanged();
					}
					// Ends the indicator started by a pull gesture or by setRefreshing in
					// onCreate.
					mListViewDiary.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (result == null || "".equals(result) || !result.contains("tweets")
							|| mListDailys.size() != 0) {
						mEmptview.setVisibility(View.GONE);
					} else {
						mEmptview.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				// dismiss the dialog
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					// A dialog that is already shown is dismissed and replaced, so only one stays
					// on screen; msg.obj must be a String because it becomes the dialog text.
					if (mProgressDialog != null) {

						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();

						mProgressDialog = null;
					}

					mProgressDialog = new ProgressDialog(MentionMeActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

		};
	};

	private class MyAdapter extends BaseAdapter {

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// The base observable throws on a null observer, so a null unregister is ignored.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public int getCount() {

			// Reads the live list on each call, so the count changes only when Utils.showList has
			// replaced its contents and the adapter has been notified.
			return mListDailys == null ? 0 : mListDailys.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the DailyBean; onItemClick reads mListDailys
			// directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Groups the row's views; the fields ending in Parent belong to the embedded block that
		 * shows a reposted parent entry.
		 */
		private class HolderView {
			private TextView mTextViewNameAndTopic;
			private TextView mTextViewContent;
			private TextView mTextViewTime;
			private TextView mTextViewFavorite;
			private TextView mTextViewRetweet;
			private TextView mTextViewComment;
			private ImageView mImageViewFavorite;
			private ImageView mImageViewRetweet;
			private ImageView mImageViewComment;
			private SmartImageView mImageViewFace;
			private SmartImageView mImageViewPicture;

			private LinearLayout mLinearLayoutDailyParent;
			private TextView mTextViewNameAndTopicParent;
			private TextView mTextViewContentParent;
			private TextView mTextViewTimeParent;
			private TextView mTextViewCommentParent;
			private TextView mTextViewRetweetParent;
			private SmartImageView mImageViewPictureParent;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new layout is inflated only when no recycled row is given, but every view is
			// looked up again on each call.
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.list_item_diary_face_big, null);
			}

			HolderView holderView = new HolderView();
			holderView.mImageViewFace = (SmartImageView) convertView
					.findViewById(R.id.imageview_item_face);

			holderView.mTextViewNameAndTopic = (TextView) convertView
					.findViewById(R.id.textview_item_name_and_topic);
			holderView.mTextViewContent = (TextView) convertView
					.findViewById(R.id.textview_item_diary_content);
			holderView.mTextViewTime = (TextView) convertView
					.findViewById(R.id.textview_item_diary_time);
			holderView.mTextViewFavorite = (TextView) convertView
					.findViewById(R.id.textview_item_favortite);
			holderView.mTextViewRetweet = (TextView) convertView
					.findViewById(R.id.textview_item_retweet);
			holderView.mTextViewComment = (TextView) convertView
					.findViewById(R.id.textview_item_comment);

			holderView.mImageViewFavorite = (ImageView) convertView
					.findViewById(R.id.imageview_item_favorite);
			holderView.mImageViewRetweet = (ImageView) convertView
					.findViewById(R.id.imageview_item_retweet);
			holderView.mImageViewComment = (ImageView) convertView
					.findViewById(R.id.imageview_item_comment);

			holderView.mImageViewPicture = (SmartImageView) convertView
					.findViewById(R.id.imageview_item_picture);

			holderView.mLinearLayoutDailyParent = (LinearLayout) convertView
					.findViewById(R.id.linearlayout_daily_parent);
			holderView.mTextViewNameAndTopicParent = (TextView) convertView
					.findViewById(R.id.textview_item_name_and_topic_parent);
			holderView.mTextViewContentParent = (TextView) convertView
					.findViewById(R.id.textview_item_diary_content_parent);
			holderView.mTextViewTimeParent = (TextView) convertView
					.findViewById(R.id.textview_item_diary_time_parent);
			holderView.mTextViewCommentParent = (TextView) convertView
					.findViewById(R.id.textview_item_comment_parent);
			holderView.mTextViewRetweetParent = (TextView) convertView
					.findViewById(R.id.textview_item_retweet_parent);
			holderView.mImageViewPictureParent = (SmartImageView) convertView
					.findViewById(R.id.imageview_item_picture_parent);

			String content = null;
			DailyBean dailyBean;
			
			try {
				 holderView.mTextViewNameAndTopic.getPaint().setFakeBoldText(true);
				 holderView.mTextViewNameAndTopicParent.getPaint().setFakeBoldText(true);
				 // An index that is out of range, or any failure up to the text binding, lands in
				 // the catch below.
				 dailyBean = mListDailys.get(position);
					holderView.mTextViewNameAndTopic.setText(dailyBean.getUserName() + " | "
							+ dailyBean.getChannelName() +":");
					holderView.mTextViewTime.setText(dailyBean.getMsgAt());
					holderView.mTextViewFavorite.setText(dailyBean.getClike());
					holderView.mTextViewRetweet.setText(dailyBean.getCretweet());
					holderView.mTextViewComment.setText(dailyBean.getCremark());
					content = dailyBean.getContent();
					// Example: content containing <img src="p/q.jpg" /></a></div> gives picUrl
					// "p/q.jpg" and fileName "q.jpg". If the closing marker lacks the quote and
					// space before "/>", indexOf returns -1, substring throws, and the catch
					// returns the row early.
					if (content.contains("<img src=\"")
							&& content.contains("/></a></div>")) {
						holderView.mImageViewPicture.setVisibility(View.VISIBLE);
						String picUrl = content.substring(
								content.indexOf("<img src=\"") + "<img src=\""
										.length(), content.indexOf("\" /></a></div>"));
						String fileName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
						System.out.println("***pic url =" + picUrl + ", file name=" + fileName);
						Utils.load_thumb(holderView.mImageViewPicture, picUrl);
					} else {
						holderView.mImageViewPicture.setVisibility(View.GONE);
					}
					// Picture markup is stripped first, then the HTML is parsed and link
					// underlines are removed, so the thumbnail is shown only through the image
					// view above.
					holderView.mTextViewContent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(dailyBean.getContent()))));

					// Content that is only whitespace hides the text view, leaving just the header
					// and any picture.
					if ("".equalsIgnoreCase(dailyBean.getContent().trim())) {
						holderView.mTextViewContent.setVisibility(View.GONE);
					} else {
						holderView.mTextViewContent.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Returning here skips the parent block and the face image, so those views
					// keep whatever the recycled row last showed.
					return convertView;
				}
			try {
				// Both branches set visibility explicitly because a recycled row may still carry
				// the other layout; a repost hides its own favorite and retweet counters and shows
				// the parent block instead.
				if (dailyBean.getParentDailyBean() != null) {
					holderView.mLinearLayoutDailyParent
							.setVisibility(View.VISIBLE);
					holderView.mTextViewFavorite.setVisibility(View.GONE);
					holderView.mTextViewRetweet.setVisibility(View.GONE);
					holderView.mImageViewFavorite.setVisibility(View.GONE);
					holderView.mImageViewRetweet.setVisibility(View.GONE);

					DailyBean parentDaily = dailyBean.getParentDailyBean();
					holderView.mTextViewNameAndTopicParent.setText(parentDaily
							.getUserName()
							+ " | "
							+ parentDaily.getChannelName() +":");
					holderView.mTextViewTimeParent.setText(parentDaily
							.getMsgAt());
					holderView.mTextViewRetweetParent.setText(parentDaily
							.getCretweet());
					holderView.mTextViewCommentParent.setText(parentDaily
							.getCremark());

					content = parentDaily.getContent();
					if (content.contains("<img src=\"")
							&& content.contains("/></a></div>")) {
						holderView.mImageViewPictureParent
								.setVisibility(View.VISIBLE);
						String picUrl = content.substring(
								content.indexOf("<img src=\"") + "<img src=\""
										.length(), content.indexOf("\" /></a></div>"));
						String fileName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
						System.out.println("***pic url =" + picUrl + ", file name=" + fileName);
						Utils.load_thumb(holderView.mImageViewPictureParent, picUrl);
					} else {
						holderView.mImageViewPictureParent.setVisibility(View.GONE);
					}

					holderView.mTextViewContentParent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(parentDaily.getContent()))));	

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
			try {
				// The face image loads in its own try, so a failure here leaves the text already
				// bound.
				Utils.load_face(holderView.mImageViewFace, dailyBean.getUserFace());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				Intent i = new Intent();
				i.setClass(MentionMeActivity.this, DailyViewActivity.class);
				// The position is shifted by one before indexing, so position 1 opens
				// mListDailys.get(0); position 0 gives index -1, and that exception is caught and
				// printed.
				i.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID, mListDailys.get(position-1).getId());
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	/**
	 * Waits two seconds in the background, then ends the refresh indicator on the UI thread; the
	 * empty array it returns is not read.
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
			return new String[] {};
		}

		@Override
		protected void onPostExecute(String[] result) {
			mListViewDiary.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
	/**
	 * Reloads the first page (offset 0) for pull-down. Tweet i is matched against list entries
	 * from index i onward. New ids are inserted at the head in page order, and the first id already
	 * present stops the whole loop.
	 */
	private class GetUserDiaryRefreshThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try {
				// Pull-down always requests offset "0", so it sees only the newest page of limit
				// entries.
				result = WrapperInterFace.getDailyAtMe(MentionMeActivity.this,"0", limit
						+ "");
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonObjectTweets = (JSONArray) ((JSONObject) jsonObject
							.get("result")).get("tweets");
					int i;
					// Example: list [A,B,C] and page [X,Y,A,...]. X is absent and goes to index 0,
					// Y is absent and goes to index 1, then A is found at index 2 and the loop
					// stops with [X,Y,A,B,C].
					for (i = 0; i < jsonObjectTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets
								.get(i);
						int j = i;
						// The search starts at i because positions 0..i-1 hold the tweets inserted
						// earlier in this pass.
						while (j < list.size()) {
							if (list.get(j).getId()
									.equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
								break;
							}
							j++;
						}
						// j reaching list.size() means the id is absent from index i onward.
						if (j == list.size()) {
							DailyBean dailyBean = new DailyBean();
							dailyBean.setId(jsonObjectTweet.getString("id"));
							dailyBean.setDel(jsonObjectTweet.getString("del"));
							dailyBean.setLevel(jsonObjectTweet.getString("level"));
							dailyBean.setParentId(jsonObjectTweet
									.getString("parent_id"));
							dailyBean.setCremark(jsonObjectTweet
									.getString("cremark"));
							dailyBean.setCretweet(jsonObjectTweet
									.getString("cretweet"));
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
							// The parent is parsed in its own try, so a malformed parent leaves
							// the entry without one but still inserts it.
							try {
								if (jsonObjectTweet.has("parent")) {
									DailyBean parentDailyBean = new DailyBean();
									JSONObject jsonParent = (JSONObject) jsonObjectTweet
											.get("parent");
									parentDailyBean.setId(jsonParent.getString("id"));
									parentDailyBean.setDel(jsonParent.getString("del"));
									parentDailyBean.setLevel(jsonParent.getString("level"));
									parentDailyBean.setParentId(jsonParent
											.getString("parent_id"));
									parentDailyBean.setCremark(jsonParent
											.getString("cremark"));
									parentDailyBean.setCretweet(jsonParent
											.getString("cretweet"));
									parentDailyBean.setClike(jsonParent.getString("clike"));
									parentDailyBean.setReaderLikeStatus(jsonParent
											.getString("reader_like_status"));
									parentDailyBean.setMsgAt(jsonParent.getString("msg_at"));
									parentDailyBean.setContent(jsonParent
											.getString("content"));
									parentDailyBean.setUserId(jsonParent
											.getString("user_id"));
									parentDailyBean.setUserName(jsonParent
											.getString("user_name"));
									parentDailyBean.setUserFace(jsonParent
											.getString("user_face"));
									parentDailyBean.setChannelId(jsonParent
											.getString("channel_id"));
									parentDailyBean.setChannelName(jsonParent
											.getString("channel_name"));
									dailyBean.setParentDailyBean(parentDailyBean);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							// Inserting at i keeps the new entries in page order at the head and
							// shifts the older entries down by one each time.
							list.add(i, dailyBean);
						} else
							break;
					}
					// Only when every tweet in the page was new is the tail from i onward dropped.
					// Example: 20 new tweets on a list of 35 leaves just those 20, which avoids a
					// gap between them and older entries. An empty page (i == 0) changes nothing.
					if(i == jsonObjectTweets.length() && i!= 0) {
						list.subList(i, list.size()).clear();
					}
				}
			} catch (Exception e) {
				// Any failure, including malformed JSON, shows the network toast. Entries inserted
				// before the failure stay in the copy and are still published below.
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(MentionMeActivity.this, "网络不给力哦!");
					}
				});
			}
			// The copy is published before the messages are posted, so the handler's notify and
			// empty-view check see the new contents.
			Utils.showList(MentionMeActivity.this, mListDailys, list, adapter);
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
private class GetUserDiaryThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try {
				// The offset is the number of entries already loaded.
				result = WrapperInterFace.getDailyAtMe(MentionMeActivity.this,list.size() + "", limit
						+ "");
				
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonObjectTweets = (JSONArray) ((JSONObject) jsonObject
							.get("result")).get("tweets");
					for (int i = 0; i < jsonObjectTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets
								.get(i);
						// The whole list is searched from the end backward, since the next page
						// overlaps most with the oldest entries already loaded.
						int j = list.size() - 1;
						while (j >= 0) {
							if (list.get(j).getId()
									.equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
								break;
							}
							j--;
						}
						
						// Only ids not found anywhere are appended; a duplicate is skipped and the
						// loop goes on with the rest of the page.
						if (j == -1) {
							DailyBean dailyBean = new DailyBean();
							dailyBean.setId(jsonObjectTweet.getString("id"));
							dailyBean.setDel(jsonObjectTweet.getString("del"));
							dailyBean.setLevel(jsonObjectTweet.getString("level"));
							dailyBean.setParentId(jsonObjectTweet
									.getString("parent_id"));
							dailyBean.setCremark(jsonObjectTweet
									.getString("cremark"));
							dailyBean.setCretweet(jsonObjectTweet
									.getString("cretweet"));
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
							try {
								if (jsonObjectTweet.has("parent")) {
									DailyBean parentDailyBean = new DailyBean();
									JSONObject jsonParent = (JSONObject) jsonObjectTweet
											.get("parent");
									parentDailyBean.setId(jsonParent.getString("id"));
									parentDailyBean.setDel(jsonParent.getString("del"));
									parentDailyBean.setLevel(jsonParent.getString("level"));
									parentDailyBean.setParentId(jsonParent
											.getString("parent_id"));
									parentDailyBean.setCremark(jsonParent
											.getString("cremark"));
									parentDailyBean.setCretweet(jsonParent
											.getString("cretweet"));
									parentDailyBean.setClike(jsonParent.getString("clike"));
									parentDailyBean.setReaderLikeStatus(jsonParent
											.getString("reader_like_status"));
									parentDailyBean.setMsgAt(jsonParent.getString("msg_at"));
									parentDailyBean.setContent(jsonParent
											.getString("content"));
									parentDailyBean.setUserId(jsonParent
											.getString("user_id"));
									parentDailyBean.setUserName(jsonParent
											.getString("user_name"));
									parentDailyBean.setUserFace(jsonParent
											.getString("user_face"));
									parentDailyBean.setChannelId(jsonParent
											.getString("channel_id"));
									parentDailyBean.setChannelName(jsonParent
											.getString("channel_name"));
									dailyBean.setParentDailyBean(parentDailyBean);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
							list.add(dailyBean);
						} 
					}
					
					// An empty page means no older entries remain, so the mode is limited to
					// pull-from-start, which disables further pull-up loading.
					if(jsonObjectTweets.length() == 0 ) {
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
						Utils.showTost(MentionMeActivity.this, "网络不给力哦!");
					}
				});
			}
			
			// REFRESH_VIEW does not end the refresh indicator, so this thread ends it itself, both
			// after a success and after a failure.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});
			Utils.showList(MentionMeActivity.this, mListDailys, list, adapter);
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
}
