/*
 * Shows the replies to one message, whose id comes from the launching intent, in a pull-to-refresh
 * list, and lets the user reply to a reply's author or open that author's page. Loading runs on
 * plain threads: each copies mListReplies, calls WrapperInterFace.getDailyReplys, parses
 * result.remarks into ReplyListBean objects, hands the copy to Utils.showList, then posts codes to
 * myHandler so the adapter and dialogs update on the UI thread. Pulling up appends the next page.
 * Pulling down, or returning OK from the reply screen, merges newer replies in at the top. A row
 * tap records choosePosition, which the popup's buttons then read.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.ReplyListBean;
import com.android.dream.ibooloo.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyListActivity extends RootActivity implements
		TextView.OnClickListener, AdapterView.OnItemClickListener {

	private static final int REFRESH_VIEW = 1;
	/**
	 * A request code matched only in onActivityResult, so sharing the value 2 with the handler
	 * code SHOW_PROGRESS_DIALOG causes no clash.
	 */
	private static final int REQUEST_CODE_REPLY_DAILY = 2;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int NOTIFY_LISTVIEW_CHANGE = 4;

	public static String INTENT_KEY_MESSAGE_ID = "message_id";

	private TextView mTextViewBack;
	private PullToRefreshListView mListViewDiary;
	private MyAdapter adapter;
	private ProgressDialog mProgressDialog;

	/**
	 * Stays 0 in this class, so a pull-down refresh always asks for the newest limit replies.
	 */
	private int offset = 0;
	/**
	 * Page size sent with every request, as a string.
	 */
	private int limit = 20;

	private String messageId = "";

	/**
	 * Index into mListReplies of the last tapped row; stays -1 until onItemClick sets it, and
	 * onClick indexes the list with it.
	 */
	private int choosePosition = -1;

	private TextView mTextViewDialogReply;
	private TextView mTextViewDialogToHome;
	private TextView mTextViewDialogCancel;
	private PopupWindow mPopupWindowDialog;

	private int page = 0;

	private List<ReplyListBean> mListReplies = new ArrayList<ReplyListBean>();

	/**
	 * Created while the activity is constructed on the main thread, so every message below is
	 * handled on the UI thread; the worker threads reach views only through it or runOnUiThread.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					// Creates the adapter lazily on first use; afterwards only tells the existing
					// one to redraw.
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
			case SHOW_PROGRESS_DIALOG:
				try {
					// Any dialog already on screen is dismissed and replaced, so at most one is
					// shown; msg.obj must be the String to display.
					if (null != mProgressDialog) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(ReplyListActivity.this);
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
			// Besides redrawing, this ends the pull-to-refresh animation started by the gesture or
			// by setRefreshing.
			case NOTIFY_LISTVIEW_CHANGE:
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
		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_list_activity);

		try {
			Intent intent = getIntent();
			messageId = intent.getStringExtra(INTENT_KEY_MESSAGE_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initViews();

		if (adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}

		// The list briefly holds one empty bean; the runnable below clears it again before any
		// load starts.
		mListReplies.add(new ReplyListBean());
		adapter.notifyDataSetInvalidated();
		// Called from onCreate on the UI thread, so the runnable runs at once, before
		// GetReplyThread starts.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Show the refreshing indicator while the first page loads
				mListViewDiary.setRefreshing();
				mListReplies.clear();
				adapter.notifyDataSetChanged();
			}
		});

		// With the list now empty, this first load asks for offset 0.
		new GetReplyThread().start();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		mListViewDiary
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetReplyRefreshThread().start();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetReplyThread().start();
					}
				});
		mTextViewBack.setOnClickListener(this);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupWindowView = layoutInflater.inflate(
				R.layout.reply_list_choose_dialog, null);
		mTextViewDialogReply = (TextView) popupWindowView
				.findViewById(R.id.textview_dialog_reply);
		mTextViewDialogToHome = (TextView) popupWindowView
				.findViewById(R.id.textview_dialog_to_personal_main);
		mTextViewDialogCancel = (TextView) popupWindowView
				.findViewById(R.id.textview_dialog_cancel);
		// The popup is built once here and reused for every row tap; full width, height of its
		// content.
		mPopupWindowDialog = new PopupWindow(popupWindowView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key and touch input; together with the background and
		// setOutsideTouchable it closes when touched outside.
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable());// 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
		mPopupWindowDialog.setOutsideTouchable(true);

		mTextViewDialogReply.setOnClickListener(this);
		mTextViewDialogToHome.setOnClickListener(this);
		mTextViewDialogCancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// One Intent is made up front and filled only by the two popup cases that launch a screen.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		case R.id.textview_dialog_cancel:
			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}
			break;
		case R.id.textview_dialog_reply:
			intent.putExtra(ReplyDailyActivity.INTENT_KEY_MESSAGE_ID,
					messageId);
			// Prefills the reply text with a reply prefix and the chosen author's name, read
			// through choosePosition.
			intent.putExtra(ReplyDailyActivity.INTENT_KEY_REPLY_CONTENT,
					"回复 @" + mListReplies.get(choosePosition).getUserName() + " : ");
			intent.setClass(this, ReplyDailyActivity.class);
			// The result comes back to onActivityResult under this code.
			startActivityForResult(intent, REQUEST_CODE_REPLY_DAILY);

			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}

			break;
		case R.id.textview_dialog_to_personal_main:
			intent.setClass(this, PersonMainActivity.class);
			intent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID,
					mListReplies.get(choosePosition).getUserId());
			startActivity(intent);

			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The pull-to-refresh header occupies position 0
		int mPosition = position - 1;
		try {
			// onClick reads this index from mListReplies when the user picks an action in the
			// popup.
			choosePosition = mPosition;
			if (null != mPopupWindowDialog) {
				// The list view only supplies a window token; the popup is placed at the bottom
				// centre of the screen.
				mPopupWindowDialog.showAtLocation(
						(View) findViewById(R.id.listview_my_diary),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Row data comes straight from mListReplies, so the list must only change on the UI thread
	 * before a notify call.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListReplies == null ? 0 : mListReplies.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns the position, not the bean. Rows are read from mListReplies by index.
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
			View view = convertView;
			if (view == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.list_item_reply_list,
						null);
			}

			// The holder is rebuilt with findViewById on every call, recycled view or not, and is
			// not stored on the view.
			HolderView holderView = new HolderView();
			holderView.mImageViewFace = (SmartImageView) view
					.findViewById(R.id.imageview_item_face);
			holderView.mTextViewName = (TextView) view
					.findViewById(R.id.textview_item_name);
			holderView.mTextViewContent = (TextView) view
					.findViewById(R.id.textview_item_reply_content);
			holderView.mTextViewTime = (TextView) view
					.findViewById(R.id.textview_item_reply_time);

			try {
				ReplyListBean replyListBean = mListReplies.get(position);
				holderView.mTextViewName.setText(replyListBean.getUserName());
				// Content is rendered as HTML, so markup in a reply shows as formatting.
				holderView.mTextViewContent.setText(Html.fromHtml(replyListBean
						.getContent()));
				holderView.mTextViewTime.setText(replyListBean.getMsgAt());
				Utils.load_face(holderView.mImageViewFace, replyListBean.getUserFace());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	private class HolderView {
		private SmartImageView mImageViewFace;
		private TextView mTextViewName;
		private TextView mTextViewContent;
		private TextView mTextViewTime;
	}

	/**
	 * Fetches the newest page and merges it in front of the replies already loaded, keeping their
	 * order.
	 */
	private class GetReplyRefreshThread extends Thread {
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<ReplyListBean> list = new ArrayList<ReplyListBean>(mListReplies);
			String result = "";
			try {
				// Offset is always 0 here, so this is the first limit replies from the server.
				result = WrapperInterFace.getDailyReplys(
						ReplyListActivity.this, messageId, offset + "", limit
								+ "");
				if (null != result && !"".equals(result)) {
					JSONObject jsonObjectResponse = new JSONObject(result);
					JSONArray jsonArrayTweets;

					jsonArrayTweets = (JSONArray) ((JSONObject) jsonObjectResponse
							.get("result")).get("remarks");

					int i = 0;
					for (; i < jsonArrayTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonArrayTweets.get(i);
						// Look for this reply among the ones already loaded
						int j = i;
						while ((j < list.size())
								&& (!list.get(j).getId().equalsIgnoreCase(jsonObjectTweet.getString("id")))) {
							j++;
						}
						System.out.println("***mlistdaily size="+list.size()+",j="+j);
						// A match means this reply and every older one are already loaded, so
						// nothing further is checked.
						if (j != list.size()) {
							break;
						} else {
							ReplyListBean replyBean = new ReplyListBean();
							replyBean.setId(jsonObjectTweet.getString("id"));
							replyBean.setDel(jsonObjectTweet.getString("del"));
							replyBean.setMsgAt(jsonObjectTweet.getString("msg_at"));
							replyBean.setContent(jsonObjectTweet.getString("content"));
							replyBean.setUserId(jsonObjectTweet.getString("user_id"));
							replyBean.setUserName(jsonObjectTweet.getString("user_name"));
							replyBean.setUserFace(jsonObjectTweet.getString("user_face"));
							replyBean.setMsgId(jsonObjectTweet.getString("msg_id"));
							System.out.println("***add---->"+jsonObjectTweet.getString("content"));
							list.add(i, replyBean);
						}
					}
					// Runs only when all fetched replies were new. The list is then cut to just
					// those, dropping older loaded rows that may not follow them. With 20 new
					// replies the list keeps 20. An empty response leaves i at 0 and keeps
					// everything.
					if (i == jsonArrayTweets.length() && i != 0) {
						list.subList(i, list.size()).clear();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(ReplyListActivity.this, "网络不给力哦!");
					}
				});
			}
			// Runs after a failure too, passing the copy with any changes made before the error.
			Utils.showList(ReplyListActivity.this, mListReplies, list, adapter);
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the reply screen triggers a reload; cancelling leaves the list as
		// it is.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_REPLY_DAILY:
				try {
					// A refresh, not a page load, so the user's new reply is merged in at the top.
					new GetReplyRefreshThread().start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Loads the next page after the replies already shown and appends it.
	 */
	private class GetReplyThread extends Thread {
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<ReplyListBean> list = new ArrayList<ReplyListBean>(mListReplies);
			String result = "";
			try {
				// The offset is the number of replies loaded. Example: 20 loaded and limit 20
				// sends offset "20" and limit "20".
				result = WrapperInterFace.getDailyReplys(ReplyListActivity.this,
						messageId, list.size() + "", limit + "");
				if (null != result && !"".equals(result)) {
					JSONObject jsonObjectResponse = new JSONObject(result);
					JSONArray jsonArrayTweets = null;
					JSONObject jsonObjectTweet = null;

					jsonArrayTweets = (JSONArray) ((JSONObject) jsonObjectResponse
							.get("result")).get("remarks");

					for (int i = 0; i < jsonArrayTweets.length(); i++) {
						ReplyListBean replyBean = new ReplyListBean();
						jsonObjectTweet = (JSONObject) jsonArrayTweets.get(i);
						replyBean.setId(jsonObjectTweet.getString("id"));
						replyBean.setDel(jsonObjectTweet.getString("del"));
						replyBean.setMsgAt(jsonObjectTweet.getString("msg_at"));
						replyBean.setContent(jsonObjectTweet
								.getString("content"));
						replyBean.setUserId(jsonObjectTweet
								.getString("user_id"));
						replyBean.setUserName(jsonObjectTweet
								.getString("user_name"));
						replyBean.setUserFace(jsonObjectTweet
								.getString("user_face"));
						replyBean.setMsgId(jsonObjectTweet.getString("msg_id"));
						list.add(replyBean);
					}

					// No more pages: only allow pulling down from now on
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
						Utils.showTost(ReplyListActivity.this, "网络不给力哦!");
					}
				});
			}

			// Ends the refresh animation whether the load worked, failed or returned nothing.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});

			Utils.showList(ReplyListActivity.this, mListReplies, list, adapter);
			// REFRESH_VIEW also creates the adapter if none exists yet.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}

	}

	/**
	 * Waits 2000 ms off the UI thread, then ends the pull-to-refresh state on the UI thread; the
	 * empty array it returns carries no data.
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
			// Call onRefreshComplete when the list has been refreshed.
			mListViewDiary.onRefreshComplete();

			super.onPostExecute(result);
		};
	}

}
