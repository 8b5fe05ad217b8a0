/*
 * Shows a pull-to-refresh feed of hot posts for one chosen type, with a row of type buttons that
 * lives in the parent activity's layout. On create, a worker thread loads the type list, takes the
 * first type's id and fetches that type's first page; the handler then builds one button per type
 * into the parent's bar and installs a fresh list adapter. Pulling down reloads from offset 0 and
 * merges new posts at the top, while pulling up asks for the next page at an offset equal to the
 * current list size and appends unseen posts. Each worker parses JSON into a copy of mListDailys,
 * passes that copy to Utils.showList with the adapter, and posts message codes to myHandler so
 * view work runs on the main thread. Tapping a type clears the list, switches typeId, re-enables
 * both pull directions and refetches; tapping a row opens DailyViewActivity with that post's id.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.DailyBean;
import com.android.dream.ibooloo.model.DailyHotTypeBean;
import com.android.dream.ibooloo.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DairywallHotActivity extends RootActivity implements
		OnClickListener, OnItemClickListener {

	/**
	 * Message codes handled by myHandler; worker threads send them instead of touching views
	 * themselves.
	 */
	private static final int REFRESH_VIEW = 1;

	/**
	 * When handled, the dialog's text is taken from msg.obj, which must be a String.
	 */
	private static final int SHOW_PROGRESS_DIALOG = 2;

	private static final int DISMISS_PROGRESS_DIALOG = 3;

	/**
	 * Builds the type bar from mListDailyHotType and then replaces the list adapter.
	 */
	private static final int REFRESH_GALLERY_VIEW = 4;

	/**
	 * Sent after a pull-down reload; notifies the adapter and ends the refresh animation.
	 */
	private static final int NOTIFY_LISTVIEW_CHANGE = 5;

	private static final int LISTVIEW_SCROLL_TO_FIRST = 6;

	private PullToRefreshListView mListViewDiary;

	private Gallery mGalleryHotType;

	/**
	 * Found through getParent(), so it belongs to the hosting activity's layout;
	 * REFRESH_GALLERY_VIEW adds one child per type, in the same order as mListDailyHotType.
	 */
	private LinearLayout mLinearLayoutHotType;

	private MyAdapter adapter;

	private ProgressDialog mProgressDialog;
	private int offset = 0;
	/**
	 * Page size sent with every fetch, and also the last-page test: if 30 are asked for and 12
	 * come back, pull-up is switched off.
	 */
	private int limit = 30;

	public static List<String> mListPages = new ArrayList<String>();

	/**
	 * Backing list of MyAdapter. Workers never add to it directly; they fill a copy and hand it to
	 * Utils.showList.
	 */
	private List<DailyBean> mListDailys = new ArrayList<DailyBean>();

	/**
	 * Filled by GetDailyHotTypeThread; index i matches child i of the type bar.
	 */
	private List<DailyHotTypeBean> mListDailyHotType = new ArrayList<DailyHotTypeBean>();

	/**
	 * Index of the button highlighted when the bar is built. It stays 0, which matches typeId
	 * being taken from element 0 of the type list.
	 */
	private int currentChooseType = 0;
	/**
	 * Type sent with every fetch. It holds "0" until the type list loads and changes when a
	 * different type button is tapped.
	 */
	private String typeId = "0";
	private boolean isFirstStart = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_wall_hot_activity);
		initViews();
		if (adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}

		// A placeholder row is added and the list invalidated before the first real load.
		mListDailys.add(new DailyBean());
		adapter.notifyDataSetInvalidated();

		// onCreate runs on the main thread, so this Runnable runs at once. The placeholder is
		// cleared and the refresh indicator shows while the first load runs.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mListViewDiary.setRefreshing();
				mListDailys.clear();
				adapter.notifyDataSetChanged();
			}
		});

		// Loads the types first, because the first page must be requested with a real typeId.
		new GetDailyHotTypeThread().start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFirstStart) {
			isFirstStart = false;
		}

		// The parent's bar wrapper is made visible on every resume, not only the first one.
		getParent().findViewById(R.id.linearlayout_hot_type_wrapper)
				.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		mListViewDiary
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down reloads from offset 0 and merges new posts at the top.
						new GetUserDiaryRefreshThread().start();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up requests the page that starts after the posts already listed.
						new GetUserDiaryThread().start();
					}
				});

		mLinearLayoutHotType = (LinearLayout) getParent().findViewById(
				R.id.linearlayout_hot_type);
	}

	@Override
	public void onClick(View v) {
		// Only the view with id textview_back reacts; it closes this activity.
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * List adapter over mListDailys. Each row shows one post and, for a repost, the reposted post
	 * in a nested box.
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mListDailys == null ? 0 : mListDailys.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the DailyBean; callers index mListDailys directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Null observers are skipped because the platform's Observable.unregisterObserver
			// throws IllegalArgumentException on null.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View mView = convertView;
			HolderView mHolderView;

			// A row view is inflated only when none is recycled. The holder and every findViewById
			// lookup are still redone on each call.
			if (mView == null) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = mInflater.inflate(R.layout.list_item_diary, null);
			}

			mHolderView = new HolderView();
			mHolderView.mImageViewFace = (SmartImageView) mView
					.findViewById(R.id.imageview_item_face);
			mHolderView.mTextViewNameAndTopic = (TextView) mView
					.findViewById(R.id.textview_item_name_and_topic);
			mHolderView.mTextViewContent = (TextView) mView
					.findViewById(R.id.textview_item_diary_content);
			mHolderView.mTextViewTime = (TextView) mView
					.findViewById(R.id.textview_item_diary_time);
			mHolderView.mTextViewFavorite = (TextView) mView
					.findViewById(R.id.textview_item_favortite);
			mHolderView.mTextViewRetweet = (TextView) mView
					.findViewById(R.id.textview_item_retweet);
			mHolderView.mTextViewComment = (TextView) mView
					.findViewById(R.id.textview_item_comment);
			mHolderView.mImageViewFavorite = (ImageView) mView
					.findViewById(R.id.imageview_item_favorite);
			mHolderView.mImageViewRetweet = (ImageView) mView
					.findViewById(R.id.imageview_item_retweet);
			mHolderView.mImageViewComment = (ImageView) mView
					.findViewById(R.id.imageview_item_comment);
			mHolderView.mImageViewPicture = (SmartImageView) mView
					.findViewById(R.id.imageview_item_picture);

			mHolderView.mLinearLayoutDailyParent = (LinearLayout) mView
					.findViewById(R.id.linearlayout_daily_parent);
			mHolderView.mTextViewNameAndTopicParent = (TextView) mView
					.findViewById(R.id.textview_item_name_and_topic_parent);
			mHolderView.mTextViewContentParent = (TextView) mView
					.findViewById(R.id.textview_item_diary_content_parent);
			mHolderView.mTextViewTimeParent = (TextView) mView
					.findViewById(R.id.textview_item_diary_time_parent);
			mHolderView.mTextViewCommentParent = (TextView) mView
					.findViewById(R.id.textview_item_comment_parent);
			mHolderView.mTextViewRetweetParent = (TextView) mView
					.findViewById(R.id.textview_item_retweet_parent);
			mHolderView.mImageViewPictureParent = (SmartImageView) mView
					.findViewById(R.id.imageview_item_picture_parent);

			DailyBean mDailyBean;
			try {
				mHolderView.mTextViewNameAndTopic
						.getPaint()
						.setFakeBoldText(true);
				mHolderView.mTextViewNameAndTopicParent.getPaint()
						.setFakeBoldText(true);

				mDailyBean = mListDailys.get(position);
				// Header text takes the form "name | channel:", for example "amy | sport:".
				mHolderView.mTextViewNameAndTopic.setText(mDailyBean
						.getUserName()
						+ " | "
						+ mDailyBean.getChannelName()
						+ ":");
				mHolderView.mTextViewTime.setText(mDailyBean.getMsgAt());
				mHolderView.mTextViewFavorite.setText(mDailyBean.getClike());
				mHolderView.mTextViewRetweet.setText(mDailyBean.getCretweet());
				mHolderView.mTextViewComment.setText(mDailyBean.getCremark());
				mHolderView.mImageViewPicture.setVisibility(View.GONE);

				String mStringContent = mDailyBean.getContent();
				// A picture is assumed when the content has an img tag in either case and a src
				// attribute starting with http.
				if ((mStringContent.contains("<img") || mStringContent
						.contains("<IMG"))
						&& mStringContent.contains("src=\"http://")) {
					mHolderView.mImageViewPicture.setVisibility(View.VISIBLE);
					String picUrl = mStringContent.substring(mStringContent.indexOf("src=\"")+5);
					picUrl=picUrl.substring(0, picUrl.indexOf("\""));
					String fileName=picUrl.substring(picUrl.lastIndexOf("/")+1);
					System.out.println("***pic url ="+picUrl+", file name="+fileName);
					Utils.load_thumb(mHolderView.mImageViewPicture, picUrl);
				} else {
					mHolderView.mImageViewPicture.setVisibility(View.GONE);
				}
				// Content passes through Utils.removePictures, then Html.fromHtml, then
				// Utils.removeUnderlines, in that order.
				mHolderView.mTextViewContent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(mDailyBean.getContent()))));

				// A blank body hides only the text view; a detected picture stays visible.
				if ("".equalsIgnoreCase(mDailyBean.getContent().trim())) {
					mHolderView.mTextViewContent.setVisibility(View.GONE);
				} else {
					mHolderView.mTextViewContent.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// If any main field fails, the row is returned as filled so far, and the repost
				// and avatar steps below are skipped.
				return mView;
			}

			try {
				// For a repost, the nested box shows the original post, and the outer like and
				// retweet counts and icons are hidden. The comment count stays visible.
				if (mDailyBean.getParentDailyBean() != null) {
					mHolderView.mLinearLayoutDailyParent
							.setVisibility(View.VISIBLE);
					mHolderView.mTextViewFavorite.setVisibility(View.GONE);
					mHolderView.mTextViewRetweet.setVisibility(View.GONE);
					mHolderView.mImageViewFavorite.setVisibility(View.GONE);
					mHolderView.mImageViewRetweet.setVisibility(View.GONE);

					DailyBean mDailyBeanParent = mDailyBean
							.getParentDailyBean();
					mHolderView.mTextViewNameAndTopicParent
							.setText(mDailyBeanParent.getUserName() + " | "
									+ mDailyBeanParent.getChannelName() + ":");
					mHolderView.mTextViewContentParent.setText(Html
							.fromHtml(mDailyBeanParent.getContent()));
					mHolderView.mTextViewTimeParent.setText(mDailyBeanParent
							.getMsgAt());
					mHolderView.mTextViewRetweetParent
							.setText(mDailyBeanParent.getCretweet());
					mHolderView.mTextViewCommentParent
							.setText(mDailyBeanParent.getCremark());

					String mStringContent=mDailyBeanParent.getContent();
					if (mStringContent.contains("<img src=\"")
							&& mStringContent.contains("\" /></a></div>")) {
						mHolderView.mImageViewPictureParent
								.setVisibility(View.VISIBLE);
						String picUrl = mStringContent.substring(mStringContent.indexOf("<img src=\"")+10,mStringContent.indexOf("\" /></a></div>"));
						String fileName=picUrl.substring(picUrl.lastIndexOf("/")+1);
						System.out.println("***pic url ="+picUrl+", file name="+fileName);
						Utils.load_thumb(mHolderView.mImageViewPictureParent, picUrl);
					} else {
						mHolderView.mImageViewPictureParent
								.setVisibility(View.GONE);
					}
					// The cleaned text replaces the plain Html text set above.
					mHolderView.mTextViewContentParent.setText(Utils.removeUnderlines(Html
							.fromHtml(Utils.removePictures(mDailyBeanParent
									.getContent()))));
				} else {
					// A recycled view may still carry repost layout, so every view hidden in the
					// repost branch is shown again here.
					mHolderView.mLinearLayoutDailyParent.setVisibility(View.GONE);
					mHolderView.mTextViewFavorite.setVisibility(View.VISIBLE);
					mHolderView.mTextViewRetweet.setVisibility(View.VISIBLE);
					mHolderView.mImageViewFavorite.setVisibility(View.VISIBLE);
					mHolderView.mImageViewRetweet.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// The avatar loads in its own try, so a failure here leaves the rest of the row
				// intact.
				Utils.load_face(
						mHolderView.mImageViewFace,
						mDailyBean.getUserFace());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mView;
		}
	}

	/**
	 * Adapter with one text row per type name in mListDailyHotType.
	 */
	private class MyAdapterHotType extends BaseAdapter {

		@Override
		public int getCount() {
			return mListDailyHotType == null ? 0 : mListDailyHotType.size();
		}

		@Override
		public Object getItem(int position) {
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
			View mView = convertView;
			HolderViewType mHolderViewType;

			if (mView == null) {
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = mInflater.inflate(
						R.layout.list_item_dailywall_hot_type, null);
			}

			mHolderViewType = new HolderViewType();
			mHolderViewType.mTextViewType = (TextView) mView
					.findViewById(R.id.textview_item_dairywall_type);

			try {
				DailyHotTypeBean mDailyHotTypeBean = mListDailyHotType
						.get(position);
				System.out.println("****hot type="
						+ mDailyHotTypeBean.getName());
				mHolderViewType.mTextViewType.setText(mDailyHotTypeBean
						.getName());

			} catch (Exception e) {
				e.printStackTrace();
			}
			return mView;
		}
	}

	/**
	 * Holds the row's child views for a single getView call; it is never attached to the row view.
	 */
	private class HolderView {
		private SmartImageView mImageViewFace, mImageViewPicture;
		private SmartImageView mImageViewPictureParent;
		private TextView mTextViewNameAndTopic, mTextViewContent,
				mTextViewTime, mTextViewFavorite, mTextViewComment,
				mTextViewRetweet;
		private TextView mTextViewNameAndTopicParent,
				mTextViewContentParent, mTextViewTimeParent,
				mTextViewCommentParent, mTextViewRetweetParent;
		private LinearLayout mLinearLayoutDailyParent;
		private ImageView mImageViewFavorite, mImageViewComment,
				mImageViewRetweet;
	}

	private class HolderViewType {
		private TextView mTextViewType;
	}

	/**
	 * Requests up to limit posts of typeId, starting at offset list.size(). It appends to list
	 * each post whose id is not already there and posts onRefreshComplete to the UI thread. JSON
	 * errors propagate to the caller.
	 */
	private void getUserDaily(List<DailyBean> list) throws Exception {
		String mStringGetUserDaily = WrapperInterFace.getHotMessageByType(this, this.typeId,list.size()+"",limit+"");
		if (mStringGetUserDaily == null || "".equals(mStringGetUserDaily)) {
			return;
		}
		JSONObject mJSONObject = new JSONObject(mStringGetUserDaily);
		// The response must look like {"result":{"tweets":[...]}}; any other shape throws here.
		JSONObject mJSONObjectData = (JSONObject) mJSONObject.get("result");

		JSONArray mJSONArrayTweets = (JSONArray) mJSONObjectData.get("tweets");
		JSONObject mJSONObjectTweet = null;

		for (int i = 0; i < mJSONArrayTweets.length(); i++) {
			mJSONObjectTweet = (JSONObject) mJSONArrayTweets.get(i);
			// append only tweets that are not listed yet
			int j;
			// Scans from the end of the list. j ends at -1 only when no id matched, ignoring case.
			for (j = list.size()-1; j >= 0; j--) {
				if (list.get(j).getId()
						.equalsIgnoreCase(mJSONObjectTweet.getString("id"))) {
					break;
				}
			}
			if (j == -1) {
				DailyBean mDailyBean = new DailyBean();
				mDailyBean.setId(mJSONObjectTweet.getString("id"));
				mDailyBean.setDel(mJSONObjectTweet.getString("del"));
				mDailyBean.setLevel(mJSONObjectTweet.getString("level"));
				mDailyBean.setParentId(mJSONObjectTweet.getString("parent_id"));
				mDailyBean.setCremark(mJSONObjectTweet.getString("cremark"));
				mDailyBean.setCretweet(mJSONObjectTweet.getString("cretweet"));
				mDailyBean.setClike(mJSONObjectTweet.getString("clike"));
				mDailyBean.setReaderLikeStatus(mJSONObjectTweet
						.getString("reader_like_status"));
				mDailyBean.setMsgAt(mJSONObjectTweet.getString("msg_at"));
				mDailyBean.setContent(mJSONObjectTweet.getString("content"));
				mDailyBean.setUserId(mJSONObjectTweet.getString("user_id"));
				mDailyBean.setUserName(mJSONObjectTweet.getString("user_name"));
				mDailyBean.setUserFace(mJSONObjectTweet.getString("user_face"));
				mDailyBean.setChannelId(mJSONObjectTweet.getString("channel_id"));
				mDailyBean.setChannelName(mJSONObjectTweet.getString("channel_name"));
				// Parent parsing has its own try, so a bad parent object leaves the post without a
				// parent but still appends it.
				try{
					if(mJSONObjectTweet.has("parent")){
						DailyBean mDailyBeanParent=new DailyBean();
						JSONObject mJSONObject2 = (JSONObject) mJSONObjectTweet
								.get("parent");
						mDailyBeanParent.setId(mJSONObject2.getString("id"));
						mDailyBeanParent.setDel(mJSONObject2.getString("del"));
						mDailyBeanParent.setLevel(mJSONObject2.getString("level"));
						mDailyBeanParent.setParentId(mJSONObject2.getString("parent_id"));
						mDailyBeanParent.setCremark(mJSONObject2.getString("cremark"));
						mDailyBeanParent.setCretweet(mJSONObject2.getString("cretweet"));
						mDailyBeanParent.setClike(mJSONObject2.getString("clike"));
						mDailyBeanParent.setReaderLikeStatus(mJSONObject2
								.getString("reader_like_status"));
						mDailyBeanParent.setMsgAt(mJSONObject2
								.getString("msg_at"));
						mDailyBeanParent.setContent(mJSONObject2
								.getString("content"));
						mDailyBeanParent.setUserId(mJSONObject2
								.getString("user_id"));
						mDailyBeanParent.setUserName(mJSONObject2
								.getString("user_name"));
						mDailyBeanParent.setUserFace(mJSONObject2
								.getString("user_face"));
						mDailyBeanParent.setChannelId(mJSONObject2
								.getString("channel_id"));
						mDailyBeanParent.setChannelName(mJSONObject2
								.getString("channel_name"));
						mDailyBean.setParentDailyBean(mDailyBeanParent);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				list.add(mDailyBean);
			}
		}
		// Fewer posts than limit means no further page, so pull-up is switched off. For example,
		// 30 asked and 7 returned.
		if(mJSONArrayTweets.length()==0||mJSONArrayTweets.length()<limit){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
					mListViewDiary.setMode(Mode.PULL_FROM_START);
				}
			});
		}
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mListViewDiary.onRefreshComplete();
			}
		});
	}

	/**
	 * Pull-up worker: appends the next page to a copy and then notifies the list.
	 */
	private class GetUserDiaryThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try {
				getUserDaily(list);
			} catch (Exception e) {
				e.printStackTrace();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(DairywallHotActivity.this, "网络不给力哦!");
					}
				});
			}
			Utils.showList(DairywallHotActivity.this, mListDailys, list, adapter);
			// REFRESH_VIEW notifies the adapter and DISMISS_PROGRESS_DIALOG closes any open
			// dialog. Both run on the main thread after showList.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	/**
	 * Pull-down worker: fetches the first page and merges it into the top of a copy of the list.
	 */
	private class GetUserDiaryRefreshThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try {
				// Offset 0 always asks for the newest page.
				String mStringGetUserDaily = WrapperInterFace.getHotMessageByType(DairywallHotActivity.this, typeId,0+"",limit+"");
				if (mStringGetUserDaily != null && !"".equals(mStringGetUserDaily)) {
					JSONObject mJSONObject = new JSONObject(mStringGetUserDaily);
					JSONObject mJSONObjectData = (JSONObject) mJSONObject.get("result");

					JSONArray mJSONArrayTweets = (JSONArray) mJSONObjectData.get("tweets");
					JSONObject mJSONObjectTweet = null;

					int i;
					for (i = 0; i < mJSONArrayTweets.length(); i++) {
						mJSONObjectTweet = (JSONObject) mJSONArrayTweets.get(i);
						// insert new tweets at the top until one is already listed
						int j;
						// The search starts at i because indexes 0 to i-1 now hold posts inserted
						// during this pass. A match stops the loop, since older posts are already
						// listed from there on.
						for (j = i; j < list.size(); j++) {
							if (list.get(j).getId()
									.equalsIgnoreCase(mJSONObjectTweet.getString("id"))) {
								break;
							}
						}
						if (j == list.size()) {
							DailyBean mDailyBean = new DailyBean();
							mDailyBean.setId(mJSONObjectTweet.getString("id"));
							mDailyBean.setDel(mJSONObjectTweet.getString("del"));
							mDailyBean.setLevel(mJSONObjectTweet.getString("level"));
							mDailyBean.setParentId(mJSONObjectTweet.getString("parent_id"));
							mDailyBean.setCremark(mJSONObjectTweet.getString("cremark"));
							mDailyBean.setCretweet(mJSONObjectTweet.getString("cretweet"));
							mDailyBean.setClike(mJSONObjectTweet.getString("clike"));
							mDailyBean.setReaderLikeStatus(mJSONObjectTweet
									.getString("reader_like_status"));
							mDailyBean.setMsgAt(mJSONObjectTweet.getString("msg_at"));
							mDailyBean.setContent(mJSONObjectTweet.getString("content"));
							mDailyBean.setUserId(mJSONObjectTweet.getString("user_id"));
							mDailyBean.setUserName(mJSONObjectTweet.getString("user_name"));
							mDailyBean.setUserFace(mJSONObjectTweet.getString("user_face"));
							mDailyBean.setChannelId(mJSONObjectTweet.getString("channel_id"));
							mDailyBean.setChannelName(mJSONObjectTweet.getString("channel_name"));
							try{
								if(mJSONObjectTweet.has("parent")){
									DailyBean mDailyBeanParent=new DailyBean();
									JSONObject mJSONObject2 = (JSONObject) mJSONObjectTweet
											.get("parent");
									mDailyBeanParent.setId(mJSONObject2.getString("id"));
									mDailyBeanParent.setDel(mJSONObject2.getString("del"));
									mDailyBeanParent.setLevel(mJSONObject2.getString("level"));
									mDailyBeanParent.setParentId(mJSONObject2.getString("parent_id"));
									mDailyBeanParent.setCremark(mJSONObject2.getString("cremark"));
									mDailyBeanParent.setCretweet(mJSONObject2.getString("cretweet"));
									mDailyBeanParent.setClike(mJSONObject2.getString("clike"));
									mDailyBeanParent.setReaderLikeStatus(mJSONObject2
											.getString("reader_like_status"));
									mDailyBeanParent.setMsgAt(mJSONObject2
											.getString("msg_at"));
									mDailyBeanParent.setContent(mJSONObject2
											.getString("content"));
									mDailyBeanParent.setUserId(mJSONObject2
											.getString("user_id"));
									mDailyBeanParent.setUserName(mJSONObject2
											.getString("user_name"));
									mDailyBeanParent.setUserFace(mJSONObject2
											.getString("user_face"));
									mDailyBeanParent.setChannelId(mJSONObject2
											.getString("channel_id"));
									mDailyBeanParent.setChannelName(mJSONObject2
											.getString("channel_name"));
									mDailyBean.setParentDailyBean(mDailyBeanParent);
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
							list.add(i,mDailyBean);
						} else {
							break;
						}
					}
					// If every fetched post was new, the old posts after them are dropped, as in a
					// full reload. Example: with 50 listed and 30 fetched with no known id, the 30
					// go to 0..29 and the old 50 are removed. If post 3 matched, only three go on
					// top and the rest stay.
					if(i==mJSONArrayTweets.length()&&i!=0){
						list.subList(i, list.size()).clear();
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(DairywallHotActivity.this, "网络不给力哦!");
					}
				});
			}
			Utils.showList(DairywallHotActivity.this, mListDailys, list, adapter);
			// Notifies the adapter and ends the refresh animation; the dialog is dismissed last.
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
			myHandler.sendEmptyMessage(LISTVIEW_SCROLL_TO_FIRST);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs there.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case NOTIFY_LISTVIEW_CHANGE:
				try {
					// The adapter is notified only when both it and the list exist;
					// onRefreshComplete is called either way, inside the try.
					if (adapter != null&&mListViewDiary!=null) {
						adapter.notifyDataSetChanged();
					} 
					mListViewDiary.onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REFRESH_VIEW:
				try {
					// The adapter is created and attached if missing; otherwise it is only
					// notified of the changed data.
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
			case REFRESH_GALLERY_VIEW:
				try {
					// One button view is inflated per type and appended to the parent's bar.
					// position is captured per button for its click listener.
					for (int i = 0; i < mListDailyHotType.size(); i++) {
						final int position=i;
						View mView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dailywall_hot_type, null);
							final TextView mTextViewType = (TextView) mView.findViewById(R.id.textview_item_dairywall_type);
							mTextViewType.setText(mListDailyHotType.get(i).getName());
							mTextViewType.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Tapping the type already shown does nothing.
									if(!typeId.equals(mListDailyHotType.get(position).getId())){
										// Every button in the bar is reset to the normal
										// background, then only the tapped one is highlighted.
										for(int i=0;i<mLinearLayoutHotType.getChildCount();i++){
											((TextView)mLinearLayoutHotType.getChildAt(i).findViewById(R.id.textview_item_dairywall_type)).setBackgroundResource(R.drawable.diarywall_cat_button);
										}
										mTextViewType.setBackgroundResource(R.drawable.diarywall_cat_button_hover);
										// The list is cleared before typeId changes, so the next
										// fetch starts from offset 0 for the new type.
										offset=0;
										mListDailys.clear();
										adapter.notifyDataSetChanged();
										typeId = mListDailyHotType.get(position).getId();
										// The new type may have more pages than the last one.
										mListViewDiary.setMode(Mode.BOTH);
										// This listener already runs on the main thread, so the
										// Runnable runs at once and shows the refresh indicator
										// before the worker starts.
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												mListViewDiary.setRefreshing();
											}
										});
										new GetUserDiaryThread().start();
									}
								}
							});
							// The type at index currentChooseType starts highlighted.
							if (currentChooseType == i) {
								mTextViewType.setBackgroundResource(R.drawable.diarywall_cat_button_hover);
							} else {
								mTextViewType.setBackgroundResource(R.drawable.diarywall_cat_button);
							}
						mLinearLayoutHotType.addView(mView);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				// The list adapter is replaced after the bar is built; the type thread sends no
				// REFRESH_VIEW.
				try {
						adapter = new MyAdapter();
						
						mListViewDiary.setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			// Any existing dialog is dismissed and dropped first. The new one is indeterminate,
			// cannot be cancelled and uses the parent activity as its context.
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}

					mProgressDialog = new ProgressDialog(
							DairywallHotActivity.this.getParent());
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
					// Dismisses only a dialog that is currently showing; with none, this is a
					// no-op.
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

	/**
	 * Sleeps two seconds off the main thread, then ends the refresh animation in onPostExecute,
	 * which runs on the main thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The first item comes in as position 1, so position-1 is its index in mListDailys. Any
		// lookup failure is caught and no screen opens.
		try {
			Intent intent = new Intent();
			intent.setClass(this, DailyViewActivity.class);
			intent.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID,
					mListDailys.get(position-1).getId());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Startup worker: loads the type list, then the first page of the first type, then asks the
	 * handler to build the bar.
	 */
	private class GetDailyHotTypeThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try {
				// The type list is cleared before fetching, so a failed fetch leaves it empty.
				mListDailyHotType.clear();
				String mStringHotTypes = WrapperInterFace
						.getHotType(DairywallHotActivity.this);
				if (mStringHotTypes != null
						&& !"".equals(mStringHotTypes)) {
					// The response must look like {"result":[{"id":..,"name":..},...]}.
					JSONObject mJSONObject = new JSONObject(mStringHotTypes);
					JSONArray mJSONArrayTypes = (JSONArray) mJSONObject
							.get("result");
					for (int i = 0; i < mJSONArrayTypes.length(); i++) {
						JSONObject mJSONObject2 = (JSONObject) mJSONArrayTypes
								.get(i);
						DailyHotTypeBean mDailyHotTypeBean = new DailyHotTypeBean();
						mDailyHotTypeBean.setId(mJSONObject2.getString("id"));
						mDailyHotTypeBean.setName(mJSONObject2.getString("name"));
						mListDailyHotType.add(mDailyHotTypeBean);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(DairywallHotActivity.this, "网络不给力哦!");
					}
				});
			}
			
			try {
				// With no types, get(0) throws and is caught. No posts are fetched and typeId
				// stays "0".
				typeId = mListDailyHotType.get(0).getId();
				getUserDaily(list);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.showList(DairywallHotActivity.this, mListDailys, list, adapter);
			// REFRESH_GALLERY_VIEW builds the bar and replaces the list adapter, so the list shows
			// what showList delivered.
			myHandler.sendEmptyMessage(REFRESH_GALLERY_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}

	}

}
