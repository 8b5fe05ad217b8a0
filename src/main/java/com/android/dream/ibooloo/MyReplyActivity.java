/*
 * Shows a paged, pull-to-refresh list of reply entries, each with the replier's name, face, time
 * and text, plus the message it answers, fetched through WrapperInterFace.getReplyMessages on
 * plain worker threads. Pulling up runs GetMessageReplyThread, which appends the next page, and
 * pulling down runs GetMessageReplyRefreshThread, which merges page 0 in at the top. Both threads
 * parse into a copy of mListReplies and pass that copy, the live list and the adapter to
 * Utils.showList. They then post myHandler messages, so that adapter, empty-view and
 * progress-dialog changes run on the UI thread. The latest raw response sits in the shared result
 * field, which the Handler reads when it decides whether to show the empty view. Tapping a row
 * opens a bottom popup that opens the answered entry or starts a reply to the replier.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.MyReplyBean;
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

public class MyReplyActivity extends RootActivity implements OnClickListener, OnItemClickListener {
    /**
     * What codes handled by myHandler; the worker threads send these instead of touching views, so
     * every view change runs on the UI thread.
     */
    private static final int REFRESH_VIEW = 1;
    private static final int SHOW_PROGRESS_DIALOG = 2;
    private static final int DISMISS_PROGRESS_DIALOG = 3;
    private static final int NOTIFY_LISTVIEW_CHANGE = 4;

    private List<MyReplyBean> mListReplies = new ArrayList<MyReplyBean>();
    private PullToRefreshListView mListViewDiary;
    private TextView mTextViewBack;
    private PopupWindow mPopupWindowDialog;
    private TextView mTextViewDialogLook;
    private TextView mTextViewDialogReply;
    private TextView mTextViewDialogCancel;
    /**
     * Message id of the last tapped row, set by onItemClick and read by the popup's look and reply
     * actions.
     */
    private String chooseDailyId = "";
    /**
     * Index into mListReplies of the last tapped row, -1 until a row is tapped; the reply action
     * reads the user name at this index.
     */
    private int choosePosition = -1;
    /**
     * Raw response of the latest fetch, written by whichever worker ran last and read by
     * myHandler; it is null or empty when the fetch returned nothing.
     */
    private String result;

    /**
     * Next page GetMessageReplyThread requests; it grows by one per parsed response and is reset
     * to 1 when a pull-down replaces the whole first page.
     */
    private int page = 0;
    private MyAdapter adapter;
    private LinearLayout mEmptview;
    private ProgressDialog mProgressDialog;

    /**
     * Created during field initialisation on the UI thread, so handleMessage runs there and may
     * touch views.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REFRESH_VIEW: {
                try {
                    // Creates and attaches the adapter on first use; otherwise it only tells the
                    // list that the data changed.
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
                    // The empty view shows only when a non-blank response mentions remarks and the
                    // list is still empty; a null or blank result, as after a failed fetch, keeps
                    // it hidden. For example, a result of {"result":{"remarks":[]}} with no items
                    // makes it visible.
                    if (result == null || "".equals(result) || !result.contains("remarks") || mListReplies.size() != 0) {
                        mEmptview.setVisibility(View.GONE);
                    } else {
                        mEmptview.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case SHOW_PROGRESS_DIALOG: {
                try {
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    // Any earlier dialog is dismissed and dropped first so only one is on screen;
                    // msg.obj must hold a String, and the user cannot cancel the dialog.
                    mProgressDialog = new ProgressDialog(MyReplyActivity.this);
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
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Sent after a pull-down; unlike REFRESH_VIEW it never creates the adapter, and it
            // always ends the pull-to-refresh animation.
            case NOTIFY_LISTVIEW_CHANGE: {
                try {
                    if (adapter != null && mListViewDiary != null) {
                        adapter.notifyDataSetChanged();
                    }
                    mListViewDiary.onRefreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Same empty-view rule as REFRESH_VIEW, applied after a pull-down merge.
                    if (result == null || "".equals(result) || !result.contains("remarks") || mListReplies.size() != 0) {
                        mEmptview.setVisibility(View.GONE);
                    } else {
                        mEmptview.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_reply_activity);
        initViews();
        // The adapter is attached before any worker starts, so the workers always hand a non-null
        // adapter to Utils.showList.
        if (adapter == null) {
            adapter = new MyAdapter();
            mListViewDiary.setAdapter(adapter);
        }
        // A placeholder bean is added and the data set invalidated. Because onCreate runs on the
        // UI thread, runOnUiThread runs the runnable below at once, so the placeholder is cleared
        // again before GetMessageReplyThread copies mListReplies.
        mListReplies.add(new MyReplyBean());
        adapter.notifyDataSetInvalidated();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the refreshing header while the first page loads; GetMessageReplyThread
                // ends it with onRefreshComplete on every path.
                mListViewDiary.setRefreshing();
                mListReplies.clear();
                adapter.notifyDataSetChanged();
            }
        });
        // First load; it requests page 0 because page starts at 0.
        new GetMessageReplyThread().start();
    }

    private void initViews() {
        mTextViewBack = (TextView) findViewById(R.id.textview_back);
        mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
        mListViewDiary.setOnItemClickListener(this);
        // Pull-down merges fresh entries at the top, and pull-up appends the next page; each
        // gesture starts a new thread.
        mListViewDiary.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetMessageReplyRefreshThread().start();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetMessageReplyThread().start();
            }
        });
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view_btns = inflater.inflate(R.layout.my_reply_choose_dialog, null);
        mTextViewDialogLook = (TextView) view_btns.findViewById(R.id.textview_dialog_look);
        mTextViewDialogReply = (TextView) view_btns.findViewById(R.id.textview_dialog_reply);
        mTextViewDialogCancel = (TextView) view_btns.findViewById(R.id.textview_dialog_cancel);
        mPopupWindowDialog = new PopupWindow(view_btns, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mPopupWindowDialog.setFocusable(true);
        mPopupWindowDialog.update();
        // A background drawable together with setOutsideTouchable lets a touch outside the popup
        // close it, and setFocusable lets the popup take key events such as back.
        mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindowDialog.setOutsideTouchable(true);
        mTextViewDialogLook.setOnClickListener(this);
        mTextViewDialogReply.setOnClickListener(this);
        mTextViewDialogCancel.setOnClickListener(this);
        mTextViewBack.setOnClickListener(this);
        LayoutInflater mInflater = LayoutInflater.from(this);
        LayoutParams mParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The empty view is added to the list's parent at full size and then registered with
        // setEmptyView; it starts GONE, and myHandler sets its visibility afterwards.
        mEmptview = (LinearLayout) mInflater.inflate(R.layout.listview_emptview_textview, null);
        ((TextView) mEmptview.findViewById(R.id.textivew_listview_emptview)).setText("还没有人回复您");
        mEmptview.setVisibility(View.GONE);
        ((ViewGroup) mListViewDiary.getParent()).addView(mEmptview, mParams);
        mListViewDiary.setEmptyView(mEmptview);
    }

    @Override
    public void onClick(View v) {
        // One Intent is shared by whichever case starts an activity; the back and cancel cases
        // leave it unused.
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.textview_back: {
            finish();
            break;
        }
        case R.id.textview_dialog_look: {
            intent.setClass(MyReplyActivity.this, DailyViewActivity.class);
            // chooseDailyId holds the msg_id of the tapped reply, that is, the entry the reply
            // answers.
            intent.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID, chooseDailyId);
            startActivity(intent);
            if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
                mPopupWindowDialog.dismiss();
            }
            break;
        }
        case R.id.textview_dialog_reply: {
            intent.setClass(MyReplyActivity.this, ReplyDailyActivity.class);
            intent.putExtra(ReplyDailyActivity.INTENT_KEY_MESSAGE_ID, chooseDailyId);
            // Pre-fills the reply text with a mention of the replier read at choosePosition; for a
            // row whose user_name is abc, the extra reads 回复 @abc : .
            intent.putExtra(ReplyDailyActivity.INTENT_KEY_REPLY_CONTENT,
                    "回复 @" + mListReplies.get(choosePosition).getUserName() + " : ");
            startActivity(intent);
            if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
                mPopupWindowDialog.dismiss();
            }
            break;
        }

        case R.id.textview_dialog_cancel: {
            if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
                mPopupWindowDialog.dismiss();
            }
            break;
        }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mPopupWindowDialog != null) {
            // The popup opens at the bottom of the window before the fields below are set, but
            // both steps happen in this one callback, so its buttons see the new values.
            mPopupWindowDialog.showAtLocation((View) findViewById(R.id.listview_my_diary),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // the pull-to-refresh header takes list position 0
            chooseDailyId = mListReplies.get(position - 1).getMsgId();
            // Example: the third data row arrives as position 3 and maps to index 2 of
            // mListReplies.
            choosePosition = position - 1;
        }
    }

    /**
     * Binds mListReplies one row per bean, using list_item_my_reply.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports the live list size, so the list must be replaced or changed only on the UI
            // thread, followed by a notify call.
            return mListReplies == null ? 0 : mListReplies.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the bean. Callers read mListReplies directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are ignored instead of being passed to BaseAdapter.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, but every child is looked up again on each call
            // because the HolderView is never stored on the row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_my_reply, null);
            }
            HolderView holderView = new HolderView();
            holderView.mImageViewFace = (SmartImageView) convertView.findViewById(R.id.imageview_item_face);
            holderView.mTextViewMessageSend = (TextView) convertView.findViewById(R.id.textview_item_reply_send);
            holderView.mTextViewMessageSendTime = (TextView) convertView.findViewById(R.id.textview_item_reply_time);
            holderView.mTextViewReceiveAndContent = (TextView) convertView.findViewById(R.id.textview_item_reply_receiv_and_content);
            holderView.mTextViewOldMessage = (TextView) convertView.findViewById(R.id.textview_item_reply_old_content);
            // A failure while binding, for example a null field, is printed, and the row is
            // returned as far as it was filled.
            try {
                holderView.mTextViewMessageSend.getPaint().setFakeBoldText(true);
                MyReplyBean myReplyBean = mListReplies.get(position);
                holderView.mTextViewMessageSend.setTextColor(getResources().getColor(R.color.black));
                holderView.mTextViewMessageSend.setText(myReplyBean.getUserName());
                holderView.mTextViewMessageSendTime.setText(myReplyBean.getCreatedAt());
                holderView.mTextViewReceiveAndContent.setText(myReplyBean.getContent());
                holderView.mTextViewOldMessage.setText("回复我的日记：" + myReplyBean.getMsgContent());
                Utils.load_face(holderView.mImageViewFace, myReplyBean.getUserFace());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    private class HolderView {
        private TextView mTextViewMessageSend;
        private TextView mTextViewMessageSendTime;
        private TextView mTextViewReceiveAndContent;
        private TextView mTextViewOldMessage;
        private SmartImageView mImageViewFace;
    }

    /**
     * Sleeps two seconds off the UI thread, returns an empty array, and then ends the refresh
     * animation on the UI thread.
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

    private class GetMessageReplyThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
            final List<MyReplyBean> list = new ArrayList<MyReplyBean>(mListReplies);
            try {
                // The request uses the current page, and the response is stored in the shared
                // result field before parsing, so myHandler sees it even when parsing fails.
                result = WrapperInterFace.getReplyMessages(MyReplyActivity.this, "" + page);
                // For a null or blank response nothing is parsed, page stays the same, and the
                // unchanged copy is still passed on below.
                if (result == null || "".equals(result)) {
                } else {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
                    JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("remarks");
                    // Appends only ids not already present. Example: a copy with ids a, b, c and a
                    // response c, d skips c, appends d to give a, b, c, d, and page goes from 0 to
                    // 1.
                    for (int j = 0; j < jsonObjectTweets.length(); j++) {
                        JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(j);
                        int i;
                        // Searches the copy from its end for the same id, ignoring case; i ends at
                        // -1 only when no item matches.
                        for (i = list.size() - 1; i >= 0; --i) {
                            if (list.get(i).getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
                                break;
                            }
                        }
                        if (i == -1) {
                            MyReplyBean myReplyBean = new MyReplyBean();
                            myReplyBean.setId(jsonObjectTweet.getString("id"));
                            myReplyBean.setDel(jsonObjectTweet.getString("del"));
                            myReplyBean.setContent(jsonObjectTweet.getString("content"));
                            myReplyBean.setCreatedAt(jsonObjectTweet.getString("created_at"));
                            myReplyBean.setUserId(jsonObjectTweet.getString("user_id"));
                            myReplyBean.setUserName(jsonObjectTweet.getString("user_name"));
                            myReplyBean.setUserFace(jsonObjectTweet.getString("user_face"));
                            myReplyBean.setMsgContent(jsonObjectTweet.getString("msg_content"));
                            myReplyBean.setMsgId(jsonObjectTweet.getString("msg_id"));
                            myReplyBean.setMsgUserId(jsonObjectTweet.getString("msg_user_id"));
                            myReplyBean.setMsgUserName(jsonObjectTweet.getString("msg_user_name"));
                            list.add(myReplyBean);
                        }
                    }
                    // Page advances on every parsed response, even when every item was a
                    // duplicate.
                    ++page;
                    // An empty page means there is no more data, so the list switches to
                    // PULL_FROM_START, which turns off pull-up loading.
                    if (jsonObjectTweets.length() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListViewDiary.onRefreshComplete();
                                mListViewDiary.setMode(Mode.PULL_FROM_START);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // On a network or JSON failure a toast is shown; items added before the failure
                // stay in the copy, and page is not advanced.
                e.printStackTrace();
                MyReplyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showTost(MyReplyActivity.this, "网络不给力哦!");
                    }
                });
            }
            // Ends the pull-up animation on every path, whether the fetch succeeded, returned
            // nothing or failed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListViewDiary.onRefreshComplete();
                }
            });
            // The copy, the live list and the adapter go to Utils.showList; REFRESH_VIEW then
            // updates the adapter and the empty view, and any progress dialog is dismissed.
            Utils.showList(MyReplyActivity.this, mListReplies, list, adapter);
            myHandler.sendEmptyMessage(REFRESH_VIEW);
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
        }
    }

    private class GetMessageReplyRefreshThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
            final List<MyReplyBean> list = new ArrayList<MyReplyBean>(mListReplies);
            try {
                // Always fetches page 0, because a pull-down looks only for entries newer than
                // those already shown.
                result = WrapperInterFace.getReplyMessages(MyReplyActivity.this, "0");
                if (result == null || "".equals(result)) {
                } else {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
                    JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("remarks");
                    int i = 0;
                    // insert new entries at the top until one already in the list is reached
                    for (; i < jsonObjectTweets.length(); i++) {
                        JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
                        // The search starts at j = i, which skips entries inserted below i in
                        // earlier rounds. Example: a list c, d, e and a response a, b, c insert a
                        // at 0 and b at 1; c is then found at index 2, and the loop stops with i =
                        // 2.
                        int j = i;
                        for (; j < list.size(); j++) {
                            if (list.get(j).getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
                                break;
                            }
                        }
                        // Reaching the end without a match means the entry is new, and it goes in
                        // at index i so that the response order is kept at the top.
                        if (j == list.size()) {
                            MyReplyBean myReplyBean = new MyReplyBean();
                            myReplyBean.setId(jsonObjectTweet.getString("id"));
                            myReplyBean.setDel(jsonObjectTweet.getString("del"));
                            myReplyBean.setContent(jsonObjectTweet.getString("content"));
                            myReplyBean.setCreatedAt(jsonObjectTweet.getString("created_at"));
                            myReplyBean.setUserId(jsonObjectTweet.getString("user_id"));
                            myReplyBean.setUserName(jsonObjectTweet.getString("user_name"));
                            myReplyBean.setUserFace(jsonObjectTweet.getString("user_face"));
                            myReplyBean.setMsgContent(jsonObjectTweet.getString("msg_content"));
                            myReplyBean.setMsgId(jsonObjectTweet.getString("msg_id"));
                            myReplyBean.setMsgUserId(jsonObjectTweet.getString("msg_user_id"));
                            myReplyBean.setMsgUserName(jsonObjectTweet.getString("msg_user_name"));
                            list.add(i, myReplyBean);
                        } else {
                            break;
                        }
                    }
                    // When every entry of a non-empty response was new, the old tail is dropped,
                    // and paging restarts at 1 because the list now holds exactly page 0. For
                    // example, list x, y and response a, b become a, b, x, y and then a, b. An
                    // empty response leaves i at 0, and nothing is trimmed.
                    if (i == jsonObjectTweets.length() && i != 0) {
                        list.subList(i, list.size()).clear();
                        page = 1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MyReplyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showTost(MyReplyActivity.this, "网络不给力哦!");
                    }
                });
            }
            // On failure the copy may still hold entries inserted before the error, and those are
            // passed on as well.
            Utils.showList(MyReplyActivity.this, mListReplies, list, adapter);
            // NOTIFY_LISTVIEW_CHANGE ends the pull-down animation, so this thread needs no
            // separate onRefreshComplete call.
            myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
        }
    }
}
