/*
 * Shows one private-message conversation between the signed-in user and one other user, with paged
 * loading, sending, deleting and emoticon entry. Background threads call WrapperInterFace, parse
 * the JSON reply into PrivateMessageBean objects, merge them by id into a copy of mListMessages,
 * sort by the "at" string and hand the copy to Utils.showList with the adapter. UI work from those
 * threads goes through myHandler by message code, or through runOnUiThread. Shared state across
 * threads is mListMessages, page, isSuccessful and choosePrivateMessageId. Pull-down reloads page
 * 0 and pull-up loads the next page.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.PrivateMessageBean;
import com.android.dream.ibooloo.model.PrivateMessageLastBean;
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

/**
 * The activity itself handles clicks from the header, the input bar and the row popup in onClick,
 * and row taps in onItemClick.
 */
public class PrivateMessageDetailActivity extends RootActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Message codes for myHandler; REFRESH_TOPIC_LISTVIEW has a case that does nothing.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int REFRESH_TOPIC_LISTVIEW = 4;
	private static final int NOTIFY_LISTVIEW_CHANGE = 5;
	private static final int SHOW_RESULT = 6;

	// views
	private TextView mTextViewBack;
	private TextView mTextViewOtherName;
	private EditText mEditTextPostMessage;
	private TextView mTextViewPostFace;
	private TextView mTextViewSendPrivateMessage;
	private PullToRefreshListView mListViewDiary;

	private TextView mTextViewDialogDelete;
	private TextView mTextViewDialogToHome;
	private TextView mTextViewDialogCancel;

	// private variables
	public static String INTENT_KEY_MESSAGE = "com.android.dream.ibooloo.message";
	private MyAdapter adapter;
	/**
	 * Next page number for the pull-up loader. It goes up by one after each parsed reply, and the
	 * pull-down loader resets it to 1 when page 0 held only new letters.
	 */
	private int page = 0;
	private InputMethodManager inputMethodManager;
	/**
	 * Summary of the conversation taken from the intent extra; if reading it fails, an empty bean
	 * is used instead.
	 */
	private PrivateMessageLastBean privateMessageLastBean;

	/**
	 * Id of the message whose row was tapped last; onItemClick writes it and the popup's delete
	 * button reads it.
	 */
	private String choosePrivateMessageId = "";

	private PopupWindow mPopupWindowDialog;

	/**
	 * Outcome of the last send, written by SendPrivateMessageThread and read by the SHOW_RESULT
	 * case; DeletePrivateMessageThread uses its own local of the same name.
	 */
	private boolean isSuccessful = false;
	/**
	 * The conversation partner, sent as the user id in every load and send request; it stays empty
	 * if the intent extra could not be read.
	 */
	private String otherUserId = "";

	private ProgressDialog mProgressDialog;
	/**
	 * Rows shown by MyAdapter; each worker copies it at the start of its run.
	 */
	private List<PrivateMessageBean> mListMessages = new ArrayList<PrivateMessageBean>();
	private int currentTotalItems = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_message_detail_activity);
		try {
			privateMessageLastBean = (PrivateMessageLastBean) getIntent()
					.getSerializableExtra(INTENT_KEY_MESSAGE);
			// Whichever id in the bean is not the current user's is the partner; for example, if
			// the current id equals getOtherId() (ignoring case), getUserId() is used instead.
			otherUserId = IBoolooApplication.mUserBean.getId()
					.equalsIgnoreCase(privateMessageLastBean.getOtherId()) ? privateMessageLastBean
					.getUserId() : privateMessageLastBean.getOtherId();
		} catch (Exception e) {
			// A missing extra fails here, so otherUserId keeps its empty value and later reads of
			// the bean still have an object to call.
			e.printStackTrace();
			privateMessageLastBean = new PrivateMessageLastBean();
		}
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();

		if (adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}

		new Thread(new Runnable() {
			public void run() {
				mListMessages.add(new PrivateMessageBean());
				adapter.notifyDataSetChanged();
			}

		}).run();

		// onCreate runs on the UI thread, so runOnUiThread runs this at once: it shows the
		// refreshing indicator and starts from an empty list.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mListViewDiary.setRefreshing();
				mListMessages.clear();
				adapter.notifyDataSetChanged();
			}
		});

		// First load, using page 0.
		new GetPrivateMessageDetailThread().start();
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewOtherName = (TextView) findViewById(R.id.textview_other_name);
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		// Pull-down merges the newest page into the front of the list, and pull-up appends the
		// page numbered by page.
		mListViewDiary
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetPrivateMessageDetailRefreshThread().start();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetPrivateMessageDetailThread().start();
					}
				});
		mTextViewBack.setOnClickListener(this);
		mTextViewOtherName.setOnClickListener(this);
		mEditTextPostMessage = (EditText) findViewById(R.id.edittext_private_message);
		mTextViewPostFace = (TextView) findViewById(R.id.textview_post_face);
		mTextViewSendPrivateMessage = (TextView) findViewById(R.id.textview_send_private_message);

		mTextViewBack.setOnClickListener(this);
		mTextViewPostFace.setOnClickListener(this);
		mTextViewSendPrivateMessage.setOnClickListener(this);

		// The row popup is inflated once here and reused for every row tap.
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View mView = mLayoutInflater.inflate(
				R.layout.private_message_detail_choose_dialog, null);
		mTextViewDialogDelete = (TextView) mView
				.findViewById(R.id.textview_dialog_delete);
		mTextViewDialogToHome = (TextView) mView
				.findViewById(R.id.textview_dialog_home);
		mTextViewDialogCancel = (TextView) mView
				.findViewById(R.id.textview_dialog_cancel);
		mPopupWindowDialog = new PopupWindow(mView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		// PopupWindow needs a background drawable for outside touches to dismiss it.
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowDialog.setOutsideTouchable(true);

		mTextViewDialogDelete.setOnClickListener(this);
		mTextViewDialogToHome.setOnClickListener(this);
		mTextViewDialogCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the emoticon and profile cases use this intent.
		Intent mIntent = new Intent();
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		case R.id.textview_dialog_delete:
			// The popup closes right away and does not wait for the delete result, which arrives
			// through myHandler.
			new DeletePrivateMessageThread(choosePrivateMessageId).start();
			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}
			break;
		case R.id.textview_dialog_cancel:
			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}
			break;
		case R.id.textview_send_private_message:
			String message = mEditTextPostMessage.getText().toString().trim();
			// Text that is empty after trimming is refused with a toast; the send thread then
			// reads the field again without trimming it.
			if (message == null || "".equals(message)) {
				Utils.showTost(this, "请输入回复的内容!");
				return;
			}
			new SendPrivateMessageThread().start();
			break;
		case R.id.textview_post_face:
			mIntent.setClass(this, EmoticonActivity.class);
			// The chosen emoticon comes back in onActivityResult under EMOTICON_REQUEST_CODE.
			startActivityForResult(mIntent, EmoticonActivity.EMOTICON_REQUEST_CODE);
			break;
		case R.id.textview_other_name:
			try {
				mIntent.setClass(PrivateMessageDetailActivity.this,
						PersonMainActivity.class);
				// Opens the profile for the bean's other id; any failure is only logged.
				mIntent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID,
						privateMessageLastBean.getOtherId());
				startActivity(mIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.textview_dialog_home:
			mIntent.setClass(PrivateMessageDetailActivity.this,
					PersonMainActivity.class);
			mIntent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID,
					privateMessageLastBean.getOtherId());
			startActivity(mIntent);
			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			if (mPopupWindowDialog != null) {
				mPopupWindowDialog.showAtLocation(
						(View) findViewById(R.id.listview_my_diary), Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL, 0, 0);
				// Row 0 of the pull-to-refresh list is its header, so list positions are one ahead
				// of indexes in mListMessages.
				choosePrivateMessageId = mListMessages.get(position - 1).getId();
				// The home option is hidden when the tapped message was sent by the current user,
				// and shown for the partner's messages.
				if (IBoolooApplication.mUserBean.getId().equalsIgnoreCase(
						mListMessages.get(position - 1).getActiveId())) {
					mTextViewDialogToHome.setVisibility(View.GONE);
				} else {
					mTextViewDialogToHome.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count follows mListMessages directly, so the list must be changed on the UI
			// thread before notifyDataSetChanged.
			return mListMessages == null ? 0 : mListMessages.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns the position itself, not the bean; rows read mListMessages directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			if (convertView == null) {
				LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				view = mLayoutInflater.inflate(
						R.layout.list_item_private_message_detail, null);
			} else {
				view = convertView;
			}
			// A new holder is filled on every call, so each view lookup runs again even for
			// recycled rows.
			HolderView holderView = new HolderView();
			holderView.mImageViewFaceLeft = (SmartImageView) view
					.findViewById(R.id.imageview_item_face_left);
			holderView.mImageViewFaceRight = (SmartImageView) view
					.findViewById(R.id.imageview_item_face_right);
			holderView.mTextViewContent = (TextView) view
					.findViewById(R.id.textview_item_message_content);
			holderView.mTextViewTime = (TextView) view
					.findViewById(R.id.textview_item_message_time);
			holderView.mLinearLayoutContent = (LinearLayout) view
					.findViewById(R.id.linearlayout_item_message_content);
			try {
				PrivateMessageBean privateMessageBean = mListMessages
						.get(position);
				holderView.mTextViewContent.setText(privateMessageBean
						.getContent());
				holderView.mTextViewTime.setText(privateMessageBean.getAt());
				// Messages sent by the current user get the right-hand face and bubble; all others
				// get the left-hand ones.
				if (IBoolooApplication.mUserBean.getId().equalsIgnoreCase(
						privateMessageBean.getActiveId())) { // current user
					holderView.mImageViewFaceLeft.setVisibility(View.GONE);
					holderView.mImageViewFaceRight.setVisibility(View.VISIBLE);
					holderView.mLinearLayoutContent
							.setBackgroundResource(R.drawable.wishper_bg_right);
					Utils.load_face(holderView.mImageViewFaceRight,
							privateMessageBean.getActiveFace());
				} else { // other user
					holderView.mImageViewFaceLeft.setVisibility(View.VISIBLE);
					holderView.mImageViewFaceRight.setVisibility(View.GONE);
					holderView.mLinearLayoutContent
							.setBackgroundResource(R.drawable.wishper_bg_left);
					Utils.load_face(holderView.mImageViewFaceLeft,
							privateMessageBean.getActiveFace());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

	}

	private class HolderView {
		private SmartImageView mImageViewFaceLeft;
		private TextView mTextViewContent;
		private TextView mTextViewTime;
		private LinearLayout mLinearLayoutContent;
		private SmartImageView mImageViewFaceRight;
	}

	private class GetPrivateMessageDetailThread extends Thread {

		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<PrivateMessageBean> list = new ArrayList<PrivateMessageBean>(mListMessages);
			try {
				if (privateMessageLastBean == null) {
					System.out.println("*****private message last bean is null");
				}
				System.out.println("***other id=" + otherUserId);
				// The page number is sent as a decimal string, for example "2".
				String result = WrapperInterFace.getPrivateMessageDetail(
						PrivateMessageDetailActivity.this, otherUserId, page
								+ "");
				if (result == null || "".equals(result)) {
				} else {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonObjectTweets = (JSONArray) ((JSONObject) jsonObject
							.get("result")).get("letters");
					for (int i = 0; i < jsonObjectTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets
								.get(i);
						// Scans the copy from its end for the same id, so j reaches -1 only when
						// the letter is new. For example, with ids [a, b], letter b stops at j=1
						// and is skipped, while letter c ends at -1 and is appended.
						int j = list.size() - 1;
						while (j >= 0) {
							if (list
									.get(j)
									.getId()
									.equalsIgnoreCase(
											jsonObjectTweet.getString("id"))) {
								break;
							}
							j--;
						}
						if (j == -1) {
							PrivateMessageBean privateMessageBean = new PrivateMessageBean();
							privateMessageBean.setActiveId(jsonObjectTweet
									.getString("active_id"));
							// Two HTML entities in the content are turned back into a slash and an
							// apostrophe.
							privateMessageBean.setContent(jsonObjectTweet
									.getString("content").replaceAll("&#x2F;",
											"/").replaceAll("&#x27;", "'"));
							privateMessageBean.setActiveFace(jsonObjectTweet
									.getString("active_face"));
							privateMessageBean.setActiveName(jsonObjectTweet
									.getString("active_name"));
							privateMessageBean.setPassiveId(jsonObjectTweet
									.getString("passive_id"));
							privateMessageBean.setAt(jsonObjectTweet
									.getString("at"));
							privateMessageBean.setPassiveName(jsonObjectTweet
									.getString("passive_name"));
							privateMessageBean.setId(jsonObjectTweet
									.getString("id"));
							list.add(privateMessageBean);
						}
					}
					// The page advances after any parsed reply, even one whose letters were all
					// already listed.
					page++;
					// An empty page ends pull-up loading: the mode switches to pull-from-start, so
					// only pull-down refresh stays active.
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
				// Sorting compares the "at" strings, so the order is their character order. It
				// also runs when the reply was empty, and it is skipped if parsing threw.
				Collections.sort(list, new CompareMessageByTime());
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(PrivateMessageDetailActivity.this,
								"网络不给力哦!");
					}
				});
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});
			// After a parse failure the copy still holds the old rows plus any letters appended
			// before the failure.
			Utils.showList(PrivateMessageDetailActivity.this, mListMessages, list, adapter);
			// REFRESH_VIEW also sets the partner's name in the header.
			myHandler.sendEmptyMessage(REFRESH_VIEW);

			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}

	}

	private class GetPrivateMessageDetailRefreshThread extends Thread {

		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<PrivateMessageBean> list = new ArrayList<PrivateMessageBean>(mListMessages);
			try {
				if (privateMessageLastBean == null) {
					System.out.println("*****private message last bean is null");
				}
				System.out.println("***other id=" + otherUserId);
				String result = WrapperInterFace.getPrivateMessageDetail(
						PrivateMessageDetailActivity.this, otherUserId, "0");
				if (result == null || "".equals(result)) {
				} else {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonObjectTweets = (JSONArray) ((JSONObject) jsonObject
							.get("result")).get("letters");
					int i = 0;
					for (; i < jsonObjectTweets.length(); i++) {
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets
								.get(i);
						// Letters placed at indexes below i in this run are new ones, so the
						// search for a match starts at i.
						int j = i;
						while (j < list.size()) {
							if (list
									.get(j)
									.getId()
									.equalsIgnoreCase(
											jsonObjectTweet.getString("id"))) {
								break;
							}
							j++;
						}
						// Trace: list [x, y] and page 0 [n, x]. n is not found, so it is inserted
						// at 0, giving [n, x, y]; then x is found at index 1 and the loop stops
						// with i=1.
						if (j == list.size()) {
							PrivateMessageBean privateMessageBean = new PrivateMessageBean();
							privateMessageBean.setActiveId(jsonObjectTweet
									.getString("active_id"));
							privateMessageBean.setContent(jsonObjectTweet
									.getString("content").replaceAll("&#x2F;",
											"/").replaceAll("&#x27;", "'"));
							privateMessageBean.setActiveFace(jsonObjectTweet
									.getString("active_face"));
							privateMessageBean.setActiveName(jsonObjectTweet
									.getString("active_name"));
							privateMessageBean.setPassiveId(jsonObjectTweet
									.getString("passive_id"));
							privateMessageBean.setAt(jsonObjectTweet
									.getString("at"));
							privateMessageBean.setPassiveName(jsonObjectTweet
									.getString("passive_name"));
							privateMessageBean.setId(jsonObjectTweet
									.getString("id"));
							list.add(i, privateMessageBean);
							continue;
						}
						// The first letter already in the list stops the merge; the rest of the
						// page is not examined.
						break;
					}
					// This runs only when every letter of page 0 was new, so nothing already shown
					// was reached. The list is then cut back to those letters and paging restarts
					// at 1.
					if (i == jsonObjectTweets.length() && i != 0) {
						// Example: list [x, y] and page 0 [n, m] give [n, m, x, y] with i=2, which
						// is cut back to [n, m].
						list.subList(i, list.size()).clear();
						page = 1;
					}
				}
				Collections.sort(list, new CompareMessageByTime());
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(PrivateMessageDetailActivity.this,
								"网络不给力哦!");
					}
				});
			}
			Utils.showList(PrivateMessageDetailActivity.this, mListMessages, list, adapter);
			// NOTIFY_LISTVIEW_CHANGE also ends the pull-to-refresh indicator.
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}

	}

	private class GetDataTask extends
			AsyncTask<Void, Void, String[]> {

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
			mListViewDiary.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	private class DeletePrivateMessageThread extends Thread {
		private String messageId;

		private DeletePrivateMessageThread(String id) {
			this.messageId = id;
		}

		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<PrivateMessageBean> list = new ArrayList<PrivateMessageBean>(mListMessages);
			Message mMessage = new Message();
			mMessage.what = SHOW_PROGRESS_DIALOG;
			// SHOW_PROGRESS_DIALOG uses msg.obj as the dialog text.
			mMessage.obj = "删除系统通知中...";
			myHandler.sendMessage(mMessage);
			boolean isSuccessful = false;
			try {
				String result = WrapperInterFace.deletePrivateMessage(
						PrivateMessageDetailActivity.this, messageId);
				if (result == null || "".equals(result)) {

				} else {
					JSONObject jsonObject = new JSONObject(result);
					String flag = jsonObject.getString("result");
					// A result of "1", "0" or "true" (any case) counts as a successful delete.
					if ("1".equals(flag) || "0".equals(flag)
							|| "true".equalsIgnoreCase(flag)) {
						isSuccessful = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(PrivateMessageDetailActivity.this,
								"网络不给力哦!");
					}
				});
			}
			if (isSuccessful) {
				try {
					// Only the first row with the deleted id is removed from the copy.
					for (int i = 0; i < list.size(); i++) {
						PrivateMessageBean mPrivateMessageBean = list
								.get(i);
						if (messageId.equalsIgnoreCase(mPrivateMessageBean
								.getId())) {
							list.remove(i);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A failed delete leaves the shown list untouched and only closes the dialog.
			if (isSuccessful) {
				Utils.showList(PrivateMessageDetailActivity.this, mListMessages, list, adapter);
				myHandler.sendEmptyMessage(REFRESH_VIEW);
			}
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Casts both sides to PrivateMessageBean. A null "at" throws inside the sort, which lands in
	 * the loader's catch and shows the network toast.
	 */
	private class CompareMessageByTime implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			PrivateMessageBean leftMessageBean = (PrivateMessageBean) lhs;
			PrivateMessageBean rightMessageBean = (PrivateMessageBean) rhs;
			return leftMessageBean.getAt().compareTo(
					rightMessageBean.getAt());
		}

	}

	private class SendPrivateMessageThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message messageObj = new Message();
			messageObj.what = SHOW_PROGRESS_DIALOG;
			messageObj.obj = "发送悄悄话中...";
			myHandler.sendMessage(messageObj);
			// The field is reset before the request, so SHOW_RESULT reports only this send.
			isSuccessful = false;
			try {
				JSONObject jsonObjectPost = new JSONObject();
				// The content is read from the input field on this worker thread and sent
				// untrimmed.
				jsonObjectPost.put("content", mEditTextPostMessage.getText()
						.toString());
				String result = WrapperInterFace.sendPrivateMessage(
						PrivateMessageDetailActivity.this, otherUserId,
						jsonObjectPost);
				if (result == null || "".equals(result)) {
				} else {
					JSONObject jsonObject = new JSONObject(result);
					String flag = jsonObject.getString("result");
					// Only a result of "true" (any case) counts as sent.
					if ("true".equalsIgnoreCase(flag)) {
						isSuccessful = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both messages go to the same handler and run in order, so the result toast comes
			// before the dialog closes.
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Created during construction on the UI thread, so each case runs there; workers send their
	 * codes here for view work.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					mTextViewOtherName.setText(privateMessageLastBean
							.getOtherName());
					if (adapter == null) {
						adapter = new MyAdapter();
						mListViewDiary.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					mListViewDiary.post(new Runnable() {

						@Override
						public void run() {
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Any open dialog is closed and dropped first, so at most one progress dialog is held;
			// the new one cannot be cancelled by the user.
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(
							PrivateMessageDetailActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String) (msg.obj));
					mProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				try {
					// Safe to receive when no dialog was shown, as after a page load.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REFRESH_TOPIC_LISTVIEW:
				break;
			case NOTIFY_LISTVIEW_CHANGE:
				try {
					if (adapter != null) {
						if (mListViewDiary != null) {
							adapter.notifyDataSetChanged();
						}
					}
					mListViewDiary.onRefreshComplete();
					System.out.println("***adapter count=" + adapter.getCount());
					mListViewDiary.post(new Runnable() {

						@Override
						public void run() {
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_RESULT:
				try {
					if (isSuccessful) {
						Utils.showTost(PrivateMessageDetailActivity.this,
								"发送成功");
						mEditTextPostMessage.setText("");
						inputMethodManager.hideSoftInputFromWindow(
								mEditTextPostMessage.getWindowToken(), 0);
						// After a successful send, page 0 is reloaded so that the sent message
						// merges into the list.
						new GetPrivateMessageDetailRefreshThread().start();
						mListViewDiary.gobottom();
					} else {
						Utils.showTost(PrivateMessageDetailActivity.this,
								"发送失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignored unless the result is RESULT_OK.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case EmoticonActivity.EMOTICON_REQUEST_CODE:
				try {
					String string = data.getStringExtra(EmoticonActivity.EMOTICON_KEY);
					int selectionStart = mEditTextPostMessage
							.getSelectionStart();
					Editable editable = mEditTextPostMessage.getEditableText();
					// The emoticon is inserted at the cursor only when the cursor is inside the
					// text. A cursor at the end or none at all (-1) appends instead.
					if (selectionStart >= 0 && selectionStart < editable.length()) {
						editable.insert(selectionStart, string);
					} else {
						mEditTextPostMessage.append(string);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
}
