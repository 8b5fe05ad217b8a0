/*
 * Shows the user's private-message conversations in a pull-to-refresh list, one row per
 * conversation with its latest message. Worker threads call WrapperInterFace.getPrivateMessage and
 * parse the JSON reply's result.letters array into PrivateMessageLastBean objects, working on a
 * copy of mListLastMessages. Each worker passes that copy to Utils.showList with the shared list
 * and adapter, then posts codes to myHandler, which notifies the adapter, sets the empty view and
 * shows or hides the progress dialog on the main thread. Pull-down merges the newest page at the
 * head, and pull-up appends the page held in page. In edit mode each row shows a delete icon;
 * confirming the dialog starts a thread that deletes that conversation and removes its row.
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.PrivateMessageLastBean;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.IDialogEvent;
import com.android.dream.ibooloo.view.TextViewAlertDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 私信
 * 
 */
public class PrivateMessageActivity extends RootActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener {
    private TextView mTextViewBack;
    private TextView mTextViewEditComplete;
    private PullToRefreshListView mListViewDiary;
    private View mEmptview;
    private ProgressDialog mProgressDialog;

    /**
     * Backing list that MyAdapter reads; the worker threads copy it before changing anything.
     */
    private List<PrivateMessageLastBean> mListLastMessages = new ArrayList<PrivateMessageLastBean>();
    /**
     * Raw reply from the latest getPrivateMessage call. The empty view is shown only when this is
     * non-empty, contains "letters" and no rows exist, so a failed or null reply keeps the empty
     * view hidden.
     */
    private String result;
    /**
     * Page number sent by pull-up loads. It starts at 0, rises by one after each parsed reply, and
     * is set to 1 by a pull-down whose whole reply was new.
     */
    private int page = 0;
    private boolean isEditMode = false;
    /**
     * Other-user id of the row whose delete icon was last tapped; the dialog callback reads it on
     * confirmation.
     */
    private String deleteUserId = "";
    private TextViewAlertDialog mTextViewAlertDialog;

    private MyAdapter adapter;

    private static final int REFRESH_VIEW = 1;
    private static final int SHOW_PROGRESS_DIALOG = 2;
    private static final int DISMISS_PROGRESS_DIALOG = 3;
    private static final int NOTIFY_LISTVIEW_CHANGE = 4;

    /**
     * The no-argument Handler binds to the looper of the thread that builds it, which is the main
     * thread for activity fields. Workers post codes here so that all view changes happen on that
     * thread.
     */
    private Handler myHandler = new Handler() {
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    // Creates the adapter on first use and only notifies it afterwards; the empty-view check
	    // below is repeated for NOTIFY_LISTVIEW_CHANGE.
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
		    if (result != null && !"".equals(result) && result.contains("letters")
			    && mListLastMessages.size() == 0) {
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
		    // Any earlier dialog is dismissed and dropped first, so at most one progress dialog is
		    // on screen; its text comes from msg.obj.
		    if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
			    mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		    }
		    mProgressDialog = new ProgressDialog(PrivateMessageActivity.this);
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
	    // Pull-down path: besides notifying, this also ends the pull-to-refresh spinner.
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
		    if (result != null && !"".equals(result) && result.contains("letters")
			    && mListLastMessages.size() == 0) {
			mEmptview.setVisibility(View.VISIBLE);
		    } else {
			mEmptview.setVisibility(View.GONE);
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
	setContentView(R.layout.private_message_activity);
	initViews();// 初始化控件

	if (adapter == null) {
	    adapter = new MyAdapter();
	    mListViewDiary.setAdapter(adapter);
	}

	// run() is called directly rather than start(), so this body runs at once on the main thread,
	// adding one blank bean and notifying the adapter.
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		mListLastMessages.add(new PrivateMessageLastBean());
		adapter.notifyDataSetChanged();
	    }
	}).run();
	// 进入界面刷新listview
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		// Called from the main thread, runOnUiThread runs this immediately: it shows the
		// refreshing spinner and clears the placeholder row before the first load thread starts.
		mListViewDiary.setRefreshing();
		mListLastMessages.clear();
		adapter.notifyDataSetChanged();
	    }
	});

	// The first load goes through the append path using page, which is still 0 here.
	new GetPrivateMessageLastThread().start();
    }

    // 初始化控件
    private void initViews() {
	mTextViewBack = (TextView) findViewById(R.id.textview_back);
	mTextViewEditComplete = (TextView) findViewById(R.id.textview_edit);
	mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
	mListViewDiary.setOnItemClickListener(this);

	// OnRefreshListener2 gives separate callbacks: pulling down re-fetches page "0" and merges it
	// at the head, and pulling up fetches the next page.
	mListViewDiary.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	    @Override
	    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new GetPrivateMessageLastRefreshThread().start();
	    }

	    @Override
	    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new GetPrivateMessageLastThread().start();
	    }
	});
	mTextViewBack.setOnClickListener(this);
	mTextViewEditComplete.setOnClickListener(this);
	mTextViewAlertDialog = new TextViewAlertDialog(this, "提示", "是否确认要删除该悄悄话?",
		dialogEventDeleteMessage);
	LayoutInflater inflater = LayoutInflater.from(this);
	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT);
	// The empty view is added to the list's parent and registered with setEmptyView; myHandler
	// also sets its visibility directly after each load.
	mEmptview = inflater.inflate(R.layout.listview_emptview_textview, null);
	TextView mTextView = ((TextView) mEmptview.findViewById(R.id.textivew_listview_emptview));
	mTextView.setText("还没有人发过悄悄话给您");
	mEmptview.setVisibility(View.GONE);
	((ViewGroup) mListViewDiary.getParent()).addView(mEmptview, params);
	mListViewDiary.setEmptyView(mEmptview);
    } 

    // 下拉刷新私信内容
    private class GetPrivateMessageLastRefreshThread extends Thread {
	@Override
	public void run() {
	    super.run();
	    // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
	    final List<PrivateMessageLastBean> list = new ArrayList<PrivateMessageLastBean>(mListLastMessages);
	    try {
		// Pull-down always requests "0", the newest page, whatever page holds.
		result = WrapperInterFace.getPrivateMessage(PrivateMessageActivity.this, "0");
		if (result != null && !"".equals(result)) {
		    JSONObject jsonObject = new JSONObject(result);
		    JSONArray jsonObjectTweets = (JSONArray) ((JSONObject) jsonObject.get("result"))
			    .get("letters");
		    // i is declared outside the loop so that afterwards it counts the reply items inserted
		    // at the head.
		    int i = 0;
		    for (; i < jsonObjectTweets.length(); i++) {
			JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
			// The search starts at i because indexes below i now hold items already inserted from
			// this reply. Example: list [b,a], reply [c,b,a]: c is not found, so the list becomes
			// [c,b,a]; b is then found at index 1 and parsing stops with i=1.
			int j = i;
			for (; j < list.size(); j++) {
			    PrivateMessageLastBean privateMessageLastBean = list.get(j);
			    if (privateMessageLastBean.getId()
				    .equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
				break;
			    }
			}
			// A match means the rest of the reply overlaps rows already held, so no more items are
			// parsed.
			if (j != list.size()) {
			    break;
			}
			PrivateMessageLastBean privateMessageLastBean = new PrivateMessageLastBean();
			privateMessageLastBean.setContent(jsonObjectTweet.getString("content"));
			privateMessageLastBean
				.setOtherName(jsonObjectTweet.getString("other_name"));
			privateMessageLastBean.setOtherFace(jsonObjectTweet.getString("other_face"));
			privateMessageLastBean.setCreateAt(jsonObjectTweet.getString("created_at"));
			privateMessageLastBean.setId(jsonObjectTweet.getString("id"));
			privateMessageLastBean.setOtherId(jsonObjectTweet.getString("other_id"));
			privateMessageLastBean.setUserId(jsonObjectTweet.getString("user_id"));

			list.add(i, privateMessageLastBean);
		    }
		    // When every item in a non-empty reply was new, the rows after them are dropped and
		    // page is set to 1. Example: 10 new items on a list of 30 leave only those 10, and the
		    // next pull-up requests "1".
		    if (i == jsonObjectTweets.length() && i != 0) {// 本页没有与已有数据重复的条目
			list.subList(i, list.size()).clear();
			page = 1;
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			Utils.showTost(PrivateMessageActivity.this, "网络不给力哦!");
		    }
		});
	    }
	    // The merged copy is handed to Utils.showList with the shared list and adapter; this runs
	    // on failure too, then the handler ends the spinner and resets the empty view.
	    Utils.showList(PrivateMessageActivity.this, mListLastMessages, list, adapter);
	    myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
	    myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
	}
    }

    // 获取私信内容，刷新，逻辑
    private class GetPrivateMessageLastThread extends Thread {
	@Override
	public void run() {
	    super.run();
	    // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
	    final List<PrivateMessageLastBean> list = new ArrayList<PrivateMessageLastBean>(mListLastMessages);
	    try {
		// The page is sent as a string, e.g. page 2 gives "2".
		result = WrapperInterFace.getPrivateMessage(PrivateMessageActivity.this, ""
			+ page);
		if (result != null && !"".equals(result)) {
		    JSONObject jsonObject = new JSONObject(result);
		    JSONArray jsonObjectTweets = (JSONArray) ((JSONObject) jsonObject.get("result"))
			    .get("letters");
		    for (int i = 0; i < jsonObjectTweets.length(); i++) {
			JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
			// The search runs backwards through the copy; an id already present is skipped, so
			// overlapping pages never add duplicate rows, and new ones are appended in reply
			// order.
			int j = list.size() - 1;
			for (; j >= 0; j--) {
			    PrivateMessageLastBean privateMessageLastBean = list.get(j);
			    if (privateMessageLastBean.getId()
				    .equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
				break;
			    }
			}
			if (j == -1) {
			    PrivateMessageLastBean privateMessageLastBean = new PrivateMessageLastBean();
			    privateMessageLastBean
				    .setContent(jsonObjectTweet.getString("content"));
			    privateMessageLastBean.setOtherName(jsonObjectTweet
				    .getString("other_name"));
			    privateMessageLastBean.setOtherFace(jsonObjectTweet
				    .getString("other_face"));
			    privateMessageLastBean.setCreateAt(jsonObjectTweet
				    .getString("created_at"));
			    privateMessageLastBean.setId(jsonObjectTweet.getString("id"));
			    privateMessageLastBean.setOtherId(jsonObjectTweet.getString("other_id"));
			    privateMessageLastBean.setUserId(jsonObjectTweet.getString("user_id"));
			    list.add(privateMessageLastBean);
			}
		    }
		    // page advances after any parsed reply, even one made entirely of duplicates, but not
		    // after an exception or an empty reply string.
		    page++;

		    // An empty letters array ends paging: the mode is limited to pull-from-start, so
		    // pull-up is no longer offered.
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
			Utils.showTost(PrivateMessageActivity.this, "网络不给力哦!");
		    }
		});
	    }
	    // The spinner is ended whether or not the request succeeded.
	    runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    mListViewDiary.onRefreshComplete();
		}
	    });
	    Utils.showList(PrivateMessageActivity.this, mListLastMessages, list, adapter);
	    myHandler.sendEmptyMessage(REFRESH_VIEW);
	    myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
	}
    }

    // 删除私信
    private class DeletePrivateMessageThread extends Thread {
	private String userId;

	private DeletePrivateMessageThread(String userId) {
	    this.userId = userId;
	}

	@Override
	public void run() {
	    super.run();
	    // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
	    final List<PrivateMessageLastBean> list = new ArrayList<PrivateMessageLastBean>(mListLastMessages);
	    Message messageShowDialog = new Message();
	    messageShowDialog.what = SHOW_PROGRESS_DIALOG;
	    messageShowDialog.obj = "删除系统通知中...";
	    myHandler.sendMessage(messageShowDialog);
	    // This local result shadows the field, so a delete reply never affects the empty-view
	    // check.
	    String result = "";
	    boolean isSuccessful = false;
	    try {
		result = WrapperInterFace.deletePrivateMessages(PrivateMessageActivity.this,
			userId);
		if (result != null && !"".equals(result)) {
		    String flag = new JSONObject(result).getString("result");
		    // Success means the reply's result field is "1", "0" or "true" in any case; any other
		    // value, or an unparsable reply, leaves the list unchanged.
		    if ("1".equals(flag) || "0".equals(flag) || "true".equalsIgnoreCase(flag)) {
			isSuccessful = true;
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			Utils.showTost(PrivateMessageActivity.this, "网络不给力哦!");
		    }
		});
	    }
	    if (isSuccessful) {
		try {
		    for (int i = 0; i < list.size(); i++) {
			PrivateMessageLastBean privateMessageLastBean = list.get(i);
			// Only the first row whose other-user id matches is removed, and the break stops the
			// loop right after the removal shifts the indexes.
			if (userId.equalsIgnoreCase(privateMessageLastBean.getOtherId())) {
			    list.remove(i);
			    break;
			}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	    if (isSuccessful) {
		Utils.showList(PrivateMessageActivity.this, mListLastMessages, list, adapter);
		myHandler.sendEmptyMessage(REFRESH_VIEW);
	    }
	    // The progress dialog is dismissed on every outcome, including a failure that skipped the
	    // refresh.
	    myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
	}
    }

    /**
     * Sleeps two seconds off the main thread, then ends the refresh spinner on the main thread in
     * onPostExecute.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
	@Override
	protected String[] doInBackground(Void... params) {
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

    // 加载在listView上的每一项数据
    private class MyAdapter extends BaseAdapter {
	@Override
	public int getCount() {
	    return mListLastMessages == null ? 0 : mListLastMessages.size();
	}

	@Override
	public Object getItem(int position) {
	    // Returns the position, not the bean; callers read mListLastMessages directly.
	    return position;
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	    // A null observer is ignored rather than passed on to BaseAdapter.
	    if (observer != null) {
		super.unregisterDataSetObserver(observer);
	    }
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

	    if (convertView == null) {
		LayoutInflater inflater = (LayoutInflater) PrivateMessageActivity.this
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.list_item_private_message_last, null);
	    }
	    // Child views are looked up on every call; the holder is not stored on the row for later
	    // reuse.
	    HolderView holderView = new HolderView();
	    holderView.mImageViewFace = (SmartImageView) convertView
		    .findViewById(R.id.imageview_item_face);
	    holderView.mTextViewMessageSendName = (TextView) convertView
		    .findViewById(R.id.textview_message_send);
	    holderView.mTextViewMessageReceiveName = (TextView) convertView
		    .findViewById(R.id.textview_message_receive);
	    holderView.mTextViewContent = (TextView) convertView
		    .findViewById(R.id.textview_item_message_content);
	    holderView.mTextViewTime = (TextView) convertView
		    .findViewById(R.id.textview_item_message_time);
	    holderView.mImageViewDelete = (ImageView) convertView
		    .findViewById(R.id.imageview_item_delete);

	    try {
		final PrivateMessageLastBean privateMessageLastBean = mListLastMessages.get(position);
		String sendNameTemp = "";
		String receiveNameTemp = "";
		String sendNameId = privateMessageLastBean.getUserId();
		// If the sender id matches the logged-in user, "我" is the sender and the other name,
		// coloured with a font tag, is the receiver; otherwise the two are swapped. Html.fromHtml
		// renders the font tag.
		if (sendNameId.equalsIgnoreCase(IBoolooApplication.mUserBean.getId())) {
		    sendNameTemp = "我";
		    receiveNameTemp = " <font color='#19608E'>"
			    + privateMessageLastBean.getOtherName() + "</font> ";
		} else {
		    sendNameTemp = " <font color='#19608E'>"
			    + privateMessageLastBean.getOtherName() + "</font> ";
		    receiveNameTemp = "我";
		}
		holderView.mTextViewMessageSendName.setText(Html.fromHtml(sendNameTemp));
		holderView.mTextViewMessageReceiveName.setText(Html.fromHtml("对" + receiveNameTemp
			+ "说:"));
		holderView.mTextViewContent.setText(Html.fromHtml(privateMessageLastBean
			.getContent()));
		holderView.mTextViewTime.setText(privateMessageLastBean.getCreateAt());
		Utils.load_face(holderView.mImageViewFace, privateMessageLastBean.getOtherFace());
		// The delete icon follows isEditMode; onClick flips the flag and posts REFRESH_VIEW so
		// every visible row is redrawn.
		if (isEditMode) {
		    holderView.mImageViewDelete.setVisibility(View.VISIBLE);
		} else {
		    holderView.mImageViewDelete.setVisibility(View.GONE);
		}

		holderView.mImageViewDelete.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			try {
			    // The id is kept in a field because the dialog's confirm callback gets no row data
			    // of its own.
			    deleteUserId = privateMessageLastBean.getOtherId();
			    if (mTextViewAlertDialog != null && !mTextViewAlertDialog.isShowing()) {
				mTextViewAlertDialog.show();
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		});
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    return convertView;
	}
    }

    private class HolderView {
	private SmartImageView mImageViewFace;
	private TextView mTextViewMessageSendName;
	private TextView mTextViewMessageReceiveName;
	private TextView mTextViewContent;
	private TextView mTextViewTime;
	private ImageView mImageViewDelete;
    }

    // 事件监听
    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.textview_back:
	    finish();
	    break;
	case R.id.textview_edit:
	    // The label is set from the old flag value before the flip, so it names the mode the next
	    // tap switches to.
	    if (isEditMode) {
		mTextViewEditComplete.setText("编辑");
	    } else {
		mTextViewEditComplete.setText("完成");
	    }
	    isEditMode = !isEditMode;
	    myHandler.sendEmptyMessage(REFRESH_VIEW);
	    break;
	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	try {
	    // In edit mode a row tap does nothing; rows open the detail screen only in normal mode.
	    if (!isEditMode) {
		Intent intent = new Intent();
		intent.setClass(PrivateMessageActivity.this, PrivateMessageDetailActivity.class);
		Bundle bundle = new Bundle();
		// position is one higher than the list index, so row 1 maps to mListLastMessages.get(0).
		bundle.putSerializable(PrivateMessageDetailActivity.INTENT_KEY_MESSAGE, mListLastMessages
			.get(position - 1));
		intent.putExtras(bundle);
		startActivity(intent);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    // dialog交互监听
    private IDialogEvent dialogEventDeleteMessage = new IDialogEvent() {
	@Override
	public void doEvent(String[] args) {
	    // Confirming starts the delete for the id stored by the last icon tap; cancelling does
	    // nothing.
	    new DeletePrivateMessageThread(deleteUserId).start();
	}

	@Override
	public void doCancelEvent() {
	}
    };

}
