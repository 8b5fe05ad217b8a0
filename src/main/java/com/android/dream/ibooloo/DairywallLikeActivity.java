/*
 * Shows a pull-to-refresh list of liked diary posts, where a post may wrap a reposted parent post,
 * and opens a tapped post in DailyViewActivity. Posts arrive as JSON pages from
 * WrapperInterFace.getLikeDaily on two worker threads. Pull-down asks for the page at the current
 * date and merges new posts at the top. Pull-up, and the first load, ask for posts from the last
 * row's msg_at onward and append them. Each worker edits a copy of mListDailys, passes the copy,
 * the live list and the adapter to Utils.showList, then posts codes to myHandler. myHandler runs
 * on the main thread and notifies the adapter, ends the refresh spinner and closes the progress
 * dialog.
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

/***
 * 
 * 日志 - 最喜欢
 *
 */
public class DairywallLikeActivity extends RootActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Message codes for myHandler.what. The workers send these so that adapter and widget calls
	 * happen on the main thread.
	 */
	private static final int REFRESH_VIEW = 1;
    private static final int SHOW_PROGRESS_DIALOG = 2;
    private static final int DISMISS_PROGRESS_DIALOG = 3;
    private static final int NOTIFY_LISTVIEW_CHANGE = 4;
    private static final int LISTVIEW_SCROLL_TO_FIRST = 6;

    /**
     * Set in initViews, which onCreate calls before any other use. Its header row shifts the item
     * positions that onItemClick receives.
     */
    private PullToRefreshListView mListViewDiary;
    /**
     * Created only in the SHOW_PROGRESS_DIALOG branch. The field stays null until then, so the
     * dismiss branch checks it first.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Built once in onCreate. The REFRESH_VIEW branch builds it again only if it is still null.
     */
    private MyAdapter adapter; // 自定义的适配器
    
    // 已经抓取了几页的信息
 	public static List<String> mListPages = new ArrayList<String>();
 	/**
 	 * Cursor that GetUserDiaryThread sends with its request. It holds the current date when the
 	 * list is empty, and otherwise the msg_at of the last row.
 	 */
 	private String startTime;
 	private int offset = 0;
 	private int limit = 20;
 	private String timeLine = "mix";
 	
 	/**
 	 * Rows in display order, newest first. MyAdapter reads this list directly. Both workers copy
 	 * it before they change anything, so a row only appears after the list is handed to
 	 * Utils.showList.
 	 */
 	private List<DailyBean> mListDailys = new ArrayList<DailyBean>();
 	
 	private boolean isFirstStart = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before initViews, because findViewById looks in that
		// layout.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_wall_newest_activity);
        initViews();
        // At this point the adapter is always null, because onCreate runs once per activity
        // instance. The REFRESH_VIEW handler uses the same null check.
        if (adapter == null) {
            adapter = new MyAdapter();
            mListViewDiary.setAdapter(adapter);
        }
        // A placeholder row goes in, and the Runnable below removes it. onCreate already runs on
        // the main thread, so runOnUiThread runs that Runnable at once, before the fetch thread
        // starts.
        mListDailys.add(new DailyBean());
        adapter.notifyDataSetInvalidated();
        
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // setRefreshing shows the pull-down spinner for the first load. The spinner stays
                // until a worker calls onRefreshComplete.
                mListViewDiary.setRefreshing();
                mListDailys.clear();
                adapter.notifyDataSetChanged();
            }
        });
        
        // First load. mListDailys is empty by now, so this thread asks for posts from the current
        // date and appends them.
        new GetUserDiaryThread().start();
	}

	@Override
    protected void onResume() {
        super.onResume();
        // isFirstStart becomes false on the first resume, and it is never set back.
        isFirstStart = false;
        // Hides the hot-type bar in the hosting parent activity. getParent() must not be null
        // here, so this screen expects to run embedded in a parent activity.
        getParent().findViewById(R.id.linearlayout_hot_type_wrapper).setVisibility(View.GONE);
    }
	
	/**
     * 初始化UI部件
     */
    private void initViews() {
    	mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
        // Taps go to onItemClick below, and pulls go to the listener set next.
        mListViewDiary.setOnItemClickListener(this);
        // Set a listener to be invoked when the list should be refreshed.
        mListViewDiary.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Pull-down merges posts from the newest page into the top of the list.
            	new GetUserDiaryRefreshThread().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Pull-up appends older posts after the last row. That thread also ends pull-up
            	// mode once a page comes back empty.
            	new GetUserDiaryThread().start();
            }
        });
    }
    
    /***
     * ListView控件的点击事件回调
     */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any failure, such as a tap on the header row, is caught and only printed, so no activity
		// is opened.
		try {
			Intent inteng = new Intent();
			inteng.setClass(this, DailyViewActivity.class);
			// The position is reduced by one because the pull-to-refresh ListView counts its
			// header row. Example: the first post is at position 1 and maps to mListDailys index
			// 0.
			inteng.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID,
					mListDailys.get(position - 1).getId());
			startActivity(inteng);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds rows straight from mListDailys. getItem and getItemId just return the position, so
	 * lookups by position go to mListDailys itself.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are skipped, because the base class rejects a null observer with an
            // exception.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public int getCount() {
            // If the list is null, the count is zero and no rows are drawn.
            return mListDailys == null ? 0 : mListDailys.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled view is reused. Each branch below sets visibility explicitly, because a
            // recycled row still carries the state of the post it showed before.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_diary, null);
            }
            // A new holder is filled with a fresh findViewById on every call. The holder is never
            // stored on the view, so it only lives for this call.
            HolderView holderView = new HolderView();
            
            holderView.mImageViewFace = (SmartImageView) view.findViewById(R.id.imageview_item_face);
            holderView.mTextViewNameAndTopic = (TextView) view.findViewById(R.id.textview_item_name_and_topic);
            holderView.mTextViewContent = (TextView) view.findViewById(R.id.textview_item_diary_content);
            holderView.mTextViewTime = (TextView) view.findViewById(R.id.textview_item_diary_time);
            holderView.mTextViewFavorite = (TextView) view.findViewById(R.id.textview_item_favortite);
            holderView.mTextViewRetweet = (TextView) view.findViewById(R.id.textview_item_retweet);
            holderView.mTextViewComment = (TextView) view.findViewById(R.id.textview_item_comment);
            holderView.mImageViewFavorite = (ImageView) view.findViewById(R.id.imageview_item_favorite);
            holderView.mImageViewRetweet = (ImageView) view.findViewById(R.id.imageview_item_retweet);
            holderView.mImageViewComment = (ImageView) view.findViewById(R.id.imageview_item_comment);
            
            holderView.mImageViewPicture = (SmartImageView) view.findViewById(R.id.imageview_item_picture);
            
            holderView.mLinearLayoutDailyParent = (LinearLayout) view.findViewById(R.id.linearlayout_daily_parent);
            holderView.mTextViewNameAndTopicParent = (TextView) view.findViewById(R.id.textview_item_name_and_topic_parent);
            holderView.mTextViewContentParent = (TextView) view.findViewById(R.id.textview_item_diary_content_parent);
            holderView.mTextViewTimeParent = (TextView) view.findViewById(R.id.textview_item_diary_time_parent);
            holderView.mTextViewCommentParent = (TextView) view.findViewById(R.id.textview_item_comment_parent);
            holderView.mTextViewRetweetParent = (TextView) view.findViewById(R.id.textview_item_retweet_parent);
            holderView.mImageViewPictureParent = (SmartImageView) view.findViewById(R.id.imageview_item_picture_parent);
            
            try {
            	// Fake bold draws the name line heavier without needing a bold font.
            	holderView.mTextViewNameAndTopic.getPaint().setFakeBoldText(true);
                holderView.mTextViewNameAndTopicParent.getPaint().setFakeBoldText(true);
                // An index past the end of the list throws here. The catch then returns the view
                // without the parent section or the face image.
                DailyBean mDailyBeanTemp = mListDailys.get(position);
                holderView.mTextViewNameAndTopic
                        .setText(mDailyBeanTemp.getUserName() + " | " + mDailyBeanTemp.getChannelName() + ":");
                holderView.mTextViewTime.setText(mDailyBeanTemp.getMsgAt());
                holderView.mTextViewFavorite.setText(mDailyBeanTemp.getClike());
                holderView.mTextViewRetweet.setText(mDailyBeanTemp.getCretweet());
                holderView.mTextViewComment.setText(mDailyBeanTemp.getCremark());
                
                String content = mDailyBeanTemp.getContent();
                // The picture URL is only extracted when both the opening tag and this exact
                // closing sequence are present. Otherwise the thumbnail is hidden.
                if (content.contains("<img src=\"") 
                		&& content.contains("\" /></a></div>")) {
                	holderView.mImageViewPicture.setVisibility(View.VISIBLE);
                	// 10 is the length of the text <img src=" so the URL starts right after the
                	// quote. Example: <div><a><img src="a/b/p.jpg" /></a></div> gives "a/b/p.jpg",
                	// and the file name below is "p.jpg".
                	String picUrl = content.substring(content.indexOf("<img src=\"") + 10, content.indexOf("\" /></a></div>"));
                	String fileName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
                	System.out.println("***pic url =" + picUrl + ", file name=" + fileName);
                	
                	// The image URL is taken from the raw HTML before removePictures runs, so the
                	// thumbnail is loaded separately from the text view.
                	Utils.load_thumb(holderView.mImageViewPicture, picUrl);
				} else {
					holderView.mImageViewPicture.setVisibility(View.GONE);
				}
                
                // The body text is the HTML with pictures removed, rendered by Html.fromHtml and
                // passed through removeUnderlines.
                holderView.mTextViewContent.setText(Utils.removeUnderlines(Html.fromHtml(
                        Utils.removePictures(mDailyBeanTemp.getContent()))));
                // Content that is empty after trimming hides the text view, so the row takes no
                // space for an empty body.
                if ("".equalsIgnoreCase(mDailyBeanTemp.getContent().trim())) {
                    holderView.mTextViewContent.setVisibility(View.GONE);
                } else {
                    holderView.mTextViewContent.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return view;
            }
            
            try {
                // A repost shows the parent box. In that case the like and retweet counters of the
                // row itself are hidden, and only its comment count stays visible.
                if (mListDailys.get(position).getParentDailyBean() != null) {
                    holderView.mLinearLayoutDailyParent.setVisibility(View.VISIBLE);
                    holderView.mTextViewFavorite.setVisibility(View.GONE);
                    holderView.mTextViewRetweet.setVisibility(View.GONE);
                    holderView.mImageViewFavorite.setVisibility(View.GONE);
                    holderView.mImageViewRetweet.setVisibility(View.GONE);
                    DailyBean mDailyBeanTemp = mListDailys.get(position).getParentDailyBean();
                    holderView.mTextViewNameAndTopicParent.setText(mDailyBeanTemp.getUserName() + " | "
                            + mDailyBeanTemp.getChannelName() + ":");
                    // The parent box has no like counter, so only the time, retweet and comment
                    // counts of the parent are set.
                    holderView.mTextViewTimeParent.setText(mDailyBeanTemp.getMsgAt());
                    holderView.mTextViewRetweetParent.setText(mDailyBeanTemp.getCretweet());
                    holderView.mTextViewCommentParent.setText(mDailyBeanTemp.getCremark());
                    
                    String content = mDailyBeanTemp.getContent();
                    // Same extraction as for the row's own picture, here applied to the parent's
                    // content.
                    if (content.contains("<img src=\"") 
                    		&& content.contains("\" /></a></div>")) {
                    	holderView.mImageViewPictureParent.setVisibility(View.VISIBLE);
                    	String picUrl = content.substring(content.indexOf("<img src=\"") + 10, content.indexOf("\" /></a></div>"));
                    	String fileName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
                    	System.out.println("***pic url =" + picUrl + ", file name=" + fileName);
                    	
                    	Utils.load_thumb(holderView.mImageViewPictureParent, picUrl);
					} else {
						holderView.mImageViewPictureParent.setVisibility(View.GONE);
					}
                    holderView.mTextViewContentParent.setText(Utils.removeUnderlines(Html.fromHtml(
                            Utils.removePictures(mDailyBeanTemp.getContent()))));
                    
                } else {
                    // The else branch puts back everything the repost branch hid. Without it, a
                    // recycled view would keep a stale parent box.
                    holderView.mLinearLayoutDailyParent.setVisibility(View.GONE);
                    holderView.mTextViewFavorite.setVisibility(View.VISIBLE);
                    holderView.mTextViewRetweet.setVisibility(View.VISIBLE);
                    holderView.mImageViewFavorite.setVisibility(View.VISIBLE);
                    holderView.mImageViewRetweet.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            try {
				// The avatar loads last, inside its own try block, so a failure here leaves the
				// text already set on the row.
				Utils.load_face(holderView.mImageViewFace,
						mListDailys.get(position).getUserFace());
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            return view;
        }
    }
	
	/**
	 * Holds the widgets of one row for the duration of a single getView call.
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
        
        /**
         * Container of the reposted parent post. Its visibility depends on whether the row's
         * DailyBean has a parent bean.
         */
        private LinearLayout mLinearLayoutDailyParent;
        private TextView mTextViewNameAndTopicParent;
        private TextView mTextViewContentParent;
        private TextView mTextViewTimeParent;
        private TextView mTextViewRetweetParent;
        private TextView mTextViewCommentParent;
        
        private SmartImageView mImageViewPictureParent;
        
    }
	
 // 下拉刷新，获取最新的动态
    private class GetUserDiaryRefreshThread extends Thread {

        @Override
        public void run() {
            super.run();
            // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
            final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);

            try {
            	
            	// The request always uses the current date, so every pull-down reads the newest
            	// page.
            	String responeJSON = WrapperInterFace.getLikeDaily(
            			DairywallLikeActivity.this, TimeDateHelper.getDateStyle2());

                // A null or empty response is not parsed, and the copy is handed over unchanged.
                // The spinner still stops through the messages sent at the end.
                if (responeJSON != null && !"".equals(responeJSON)) {
                    // 解析获得的JSON对象
                    JSONObject jsonObject = new JSONObject(responeJSON);
                    JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
                    JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("tweets");
                    // 判断在新的一页中，哪些是个人之前没有浏览过的，加入到队列当中
                    int i = 0;
                    // i counts both the tweets of the page and the slot where a new tweet goes.
                    // Each new tweet inserted at i pushes the older rows down, so the next tweet
                    // is searched from i + 1.
                    for (i = 0; i < jsonObjectTweets.length(); i++) {
                        JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets
                                .get(i);
                        int j = i;
                        // The search starts at index i, because indexes 0 to i-1 now hold tweets
                        // from this page. Example: list [A,B] and page [X,A] add X at 0, then find
                        // A at index 1.
                        for (j = i; j < list.size(); j++) {
                            // 队列中已经有这一条，提前退出查找
                            if (list.get(j)
                                    .getId()
                                    .equalsIgnoreCase(
                                            jsonObjectTweet.getString("id"))) {
                                break;
                            }
                        }
                        // j reaching the end means the id was not found from index i onward, so
                        // the tweet is new.
                        if (j == list.size()) {
                            // 这是之前没有的，需要将之插入到队列当前位置
                            DailyBean mDailyBeanTemp = new DailyBean();
                            // getString throws if a key is missing. That exception goes to the
                            // outer catch and stops the merge for the whole page.
                            mDailyBeanTemp.setId(jsonObjectTweet.getString("id"));
                            mDailyBeanTemp
                                    .setDel(jsonObjectTweet.getString("del"));
                            mDailyBeanTemp.setLevel(jsonObjectTweet.getString("level"));
                            mDailyBeanTemp.setParentId(jsonObjectTweet.getString("parent_id"));
                            mDailyBeanTemp.setCremark(jsonObjectTweet.getString("cremark"));
                            mDailyBeanTemp.setCretweet(jsonObjectTweet
                                    .getString("cretweet"));
                            mDailyBeanTemp
                                    .setClike(jsonObjectTweet.getString("clike"));
                            mDailyBeanTemp.setReaderLikeStatus(jsonObjectTweet
                                    .getString("reader_like_status"));
                            mDailyBeanTemp
                                    .setMsgAt(jsonObjectTweet.getString("msg_at"));
                            mDailyBeanTemp.setContent(jsonObjectTweet.getString("content"));
                            mDailyBeanTemp.setUserId(jsonObjectTweet.getString("user_id"));
                            mDailyBeanTemp.setUserName(jsonObjectTweet
                                    .getString("user_name"));
                            mDailyBeanTemp.setUserFace(jsonObjectTweet
                                    .getString("user_face"));
                            mDailyBeanTemp.setChannelId(jsonObjectTweet.getString("channel_id"));
                            mDailyBeanTemp.setChannelName(jsonObjectTweet
                                    .getString("channel_name"));
                            
                            try {
                                // A failure inside the parent block is caught here. The post is
                                // still inserted, just without a parent bean.
                                if (jsonObjectTweet.has("parent")) {
                                    DailyBean mDailyBeanTempParent = new DailyBean();
                                    JSONObject jsonObject2 = (JSONObject) jsonObjectTweet.get("parent");
                                    mDailyBeanTempParent.setId(jsonObject2.getString("id"));
                                    mDailyBeanTempParent.setDel(jsonObject2.getString("del"));
                                    mDailyBeanTempParent.setLevel(jsonObject2.getString("level"));
                                    mDailyBeanTempParent.setParentId(jsonObject2.getString("parent_id"));
                                    mDailyBeanTempParent.setCremark(jsonObject2.getString("cremark"));
                                    mDailyBeanTempParent.setCretweet(jsonObject2.getString("cretweet"));
                                    mDailyBeanTempParent.setClike(jsonObject2.getString("clike"));
                                    mDailyBeanTempParent.setReaderLikeStatus(jsonObject2.getString("reader_like_status"));
                                    mDailyBeanTempParent.setMsgAt(jsonObject2.getString("msg_at"));
                                    mDailyBeanTempParent.setContent(jsonObject2.getString("content"));
                                    mDailyBeanTempParent.setUserId(jsonObject2.getString("user_id"));
                                    mDailyBeanTempParent.setUserName(jsonObject2.getString("user_name"));
                                    mDailyBeanTempParent.setUserFace(jsonObject2.getString("user_face"));
                                    mDailyBeanTempParent.setChannelId(jsonObject2.getString("channel_id"));
                                    mDailyBeanTempParent.setChannelName(jsonObject2.getString("channel_name"));
                                    mDailyBeanTemp.setParentDailyBean(mDailyBeanTempParent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                            // list.add(i, ...) puts the post at slot i, so new posts keep the
                            // server order at the top of the list.
                            list.add(i, mDailyBeanTemp);
                        } else {
                            // 当前i下标的位置已经在原队列有了，则可以跳出循环了
                            break;
                        }
                    }
                    // When every tweet in a non-empty page was new, the loop ran to the end
                    // without meeting a known id, so the older rows are dropped and only the fresh
                    // page is kept. Example: list [A,B,C] with page [X,Y] becomes [X,Y,A,B,C],
                    // then cutting after index 2 leaves [X,Y].
                    if (i == jsonObjectTweets.length() && i != 0) {
                        // 整页都是新数据，只保留新获取的这一页
                        list.subList(i, list.size()).clear();
                    }
                }
            } catch (Exception ex) {
                // Parse and network errors show a toast on the main thread. Execution then
                // continues, and the copy is still handed over below, possibly with some posts
                // inserted.
                ex.printStackTrace();
                // 提示当前网络不给力
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utils.showTost(
                                DairywallLikeActivity.this,
                                "网络不给力哦!");
                    }
                });
            }

            // The copy and the live list both go to Utils.showList, and the messages that follow
            // make myHandler notify the adapter on the main thread.
            Utils.showList(DairywallLikeActivity.this, mListDailys, list, adapter);
            // NOTIFY_LISTVIEW_CHANGE both notifies the adapter and ends the pull-down spinner.
            myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
            myHandler.sendEmptyMessage(LISTVIEW_SCROLL_TO_FIRST);
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
        }
    }
    
 // 上拉加载，获取更早的动态
    private class GetUserDiaryThread extends Thread {

        /**
         * Pull-up worker. It reads the page that starts at the last listed post's time and appends
         * the posts that are not already listed.
         */
        @Override
        public void run() {
            super.run();
            // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
            final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);

            try {
                // 取得时间线的开始时间字段
                if (list.size() < 1) {
                    // With an empty list, the current date starts the timeline. This is what
                    // happens on the first load from onCreate.
                    startTime = TimeDateHelper.getDateStyle2();
                } else {
                    // The last row is the oldest one shown, so its msg_at becomes the cursor for
                    // the next page.
                    startTime = list.get(list.size() - 1)
                            .getMsgAt();
                }
                
                String responeJSON = WrapperInterFace.getLikeDaily(
                		DairywallLikeActivity.this, startTime);

                
                // An empty response skips parsing, but the spinner is still stopped further down.
                if (responeJSON != null && !"".equals(responeJSON)) {
                    // 解析获得的JSON对象
                    JSONObject jsonObject = new JSONObject(responeJSON);
                    JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
                    JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("tweets");
                    // 判断在新的一页中，哪些是个人之前没有浏览过的，加入到队列当中
                    for (int i = 0; i < jsonObjectTweets.length(); i++) {
                        JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets
                                .get(i);
                        // The search runs from the end backward, because a page from the oldest
                        // row's time most likely overlaps the tail of the list.
                        int j = list.size() - 1;
                        for (j = list.size() - 1; j >= 0; j--) {
                            // 队列中已经有这一条，提前退出查找
                            if (list.get(j).getId()
                                    .equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
                                break;
                            }
                        }
                        // j == -1 means no row matched the id. Example: list [A,B], page [B,C]
                        // skips B and appends C.
                        if (j == -1) {
                            // 这是之前没有的，需要将之添加到队列末尾
                            DailyBean mDailyBeanTemp = new DailyBean();
                            // Unlike the pull-down path, the del field is not copied here.
                            mDailyBeanTemp.setId(jsonObjectTweet.getString("id"));
                            mDailyBeanTemp.setLevel(jsonObjectTweet.getString("level"));
                            mDailyBeanTemp.setParentId(jsonObjectTweet.getString("parent_id"));
                            mDailyBeanTemp.setCremark(jsonObjectTweet.getString("cremark"));
                            mDailyBeanTemp.setCretweet(jsonObjectTweet
                                    .getString("cretweet"));
                            mDailyBeanTemp
                                    .setClike(jsonObjectTweet.getString("clike"));
                            mDailyBeanTemp.setReaderLikeStatus(jsonObjectTweet
                                    .getString("reader_like_status"));
                            mDailyBeanTemp
                                    .setMsgAt(jsonObjectTweet.getString("msg_at"));
                            mDailyBeanTemp.setContent(jsonObjectTweet.getString("content"));
                            mDailyBeanTemp.setUserId(jsonObjectTweet.getString("user_id"));
                            mDailyBeanTemp.setUserName(jsonObjectTweet
                                    .getString("user_name"));
                            mDailyBeanTemp.setUserFace(jsonObjectTweet
                                    .getString("user_face"));
                            mDailyBeanTemp.setChannelId(jsonObjectTweet.getString("channel_id"));
                            mDailyBeanTemp.setChannelName(jsonObjectTweet
                                    .getString("channel_name"));
                            
                            try {
                                // A failure while reading the parent is caught. The post is still
                                // appended, without a parent bean.
                                if (jsonObjectTweet.has("parent")) {
                                    DailyBean mDailyBeanTempParent = new DailyBean();
                                    JSONObject jsonObject2 = (JSONObject) jsonObjectTweet.get("parent");
                                    mDailyBeanTempParent.setId(jsonObject2.getString("id"));
                                    mDailyBeanTempParent.setLevel(jsonObject2.getString("level"));
                                    mDailyBeanTempParent.setParentId(jsonObject2.getString("parent_id"));
                                    mDailyBeanTempParent.setCremark(jsonObject2.getString("cremark"));
                                    mDailyBeanTempParent.setCretweet(jsonObject2.getString("cretweet"));
                                    mDailyBeanTempParent.setClike(jsonObject2.getString("clike"));
                                    mDailyBeanTempParent.setReaderLikeStatus(jsonObject2.getString("reader_like_status"));
                                    mDailyBeanTempParent.setMsgAt(jsonObject2.getString("msg_at"));
                                    mDailyBeanTempParent.setContent(jsonObject2.getString("content"));
                                    mDailyBeanTempParent.setUserId(jsonObject2.getString("user_id"));
                                    mDailyBeanTempParent.setUserName(jsonObject2.getString("user_name"));
                                    mDailyBeanTempParent.setUserFace(jsonObject2.getString("user_face"));
                                    mDailyBeanTempParent.setChannelId(jsonObject2.getString("channel_id"));
                                    mDailyBeanTempParent.setChannelName(jsonObject2.getString("channel_name"));
                                    mDailyBeanTemp.setParentDailyBean(mDailyBeanTempParent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Appended to the copy, so order follows the page after the existing
                            // rows.
                            list.add(mDailyBeanTemp);
                        }
                    }
                    
                    
                    // 如果返回的个数为0，则说明可以刷新提示到了最后了
                    if (jsonObjectTweets.length() == 0) {
                    	runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                            	mListViewDiary.onRefreshComplete();
                            	// The mode is never switched back in this class, so loading more
                            	// needs a new activity.
                            	mListViewDiary.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                        });
                    }
                }

            } catch (Exception ex) {
                // Errors show a toast and fall through to the hand-over, the same way the
                // pull-down worker handles them.
                ex.printStackTrace();
                // 提示当前网络不给力
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utils.showTost(
                                DairywallLikeActivity.this,
                                "网络不给力哦!");
                    }
                });
            }

            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// onRefreshComplete runs on the main thread for every outcome, including
					// errors and empty pages.
					mListViewDiary.onRefreshComplete();
				}
			});
            // The merged copy goes to Utils.showList. REFRESH_VIEW then notifies the adapter, or
            // creates it if it is missing.
            Utils.showList(DairywallLikeActivity.this, mListDailys, list, adapter);
            myHandler.sendEmptyMessage(REFRESH_VIEW);
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
        }
    }
    
    // 消息机制
	private Handler myHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DISMISS_PROGRESS_DIALOG:
                try {
                    // Dismissing only a dialog that exists and is showing makes repeated DISMISS
                    // messages harmless.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case NOTIFY_LISTVIEW_CHANGE:
                try {
                    // NOTIFY_LISTVIEW_CHANGE expects mListViewDiary to be set. If it is null,
                    // onRefreshComplete throws, and the catch only prints it.
                    if (adapter != null && mListViewDiary != null) {
                        adapter.notifyDataSetChanged();
                    }
                    mListViewDiary.onRefreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SHOW_PROGRESS_DIALOG:
                try {
                    // Any dialog still open is dismissed and dropped first, so at most one
                    // progress dialog is showing.
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        mProgressDialog = null;
                    }

                    // The dialog uses the parent activity as its context, matching the embedding
                    // that onResume relies on.
                    mProgressDialog = new ProgressDialog(
                            getParent());
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setCancelable(false);
                    // msg.obj must be a String. Any other object fails the cast, which the catch
                    // only prints.
                    mProgressDialog.setMessage((String) msg.obj);
                    mProgressDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case REFRESH_VIEW:
                try {
                    // Normally the adapter already exists, and only notifyDataSetChanged runs. A
                    // null adapter is created and attached here.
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
            default:
                break;
            }
        }
    };
    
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
			mListViewDiary.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

}
