/*
 * Shows a pull-to-refresh list of diary entries, either the current user's or one topic's, and a
 * topic list inside the sliding menu. Worker threads fetch JSON through WrapperInterFace and parse
 * it into copies of mListDailys or mListTopics. They hand the results to the UI thread through
 * Utils.showList and messages to myHandler, which swaps list contents, notifies adapters and
 * toggles the empty view and progress dialog. The fields id and isUserId choose whose entries are
 * fetched, and result keeps the last raw diary response for the empty-view check. A receiver
 * registered in onCreate and unregistered in onDestroy refreshes the list when a post succeeds.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.DailyBean;
import com.android.dream.ibooloo.model.TopicBean;
import com.android.dream.ibooloo.utils.AsyncImageLoaderLocal;
import com.android.dream.ibooloo.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as click listener for the menu buttons and header, and as item-click listener for both
 * the topic list and the diary list; handlers tell the sources apart by view id.
 */
public class HomeMainActivity extends RootActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Created in onCreate on the UI thread, so handleMessage always runs there; worker threads
	 * post to it, which requires it to exist before any of them starts.
	 */
	private Handler myHandler;
	private TextView mTextViewChooseTopic;
	private SmartImageView mImageViewChangeDailyMode;
	private TextView mTextViewCreateTopic;
	private ListView mListViewTopics;
	private LinearLayout mLinearLayoutDailys;
	/**
	 * The pull-to-refresh view puts one header row before the entries, so item positions it
	 * reports are one ahead of indexes into mListDailys.
	 */
	private PullToRefreshListView mListViewDiary;//my daily listview
	private TextView mTextViewTitle;
	/**
	 * Built lazily; both onCreate and the REFRESH_VIEW case create it when still null, so either
	 * may run first.
	 */
	private MyAdapter adapterDaily;
	private ProgressDialog mProgressDialog;

	/**
	 * Raw response of the latest getUserDiaryList call, written by worker threads and read by
	 * myHandler to decide whether the empty view is shown.
	 */
	private String result;
	private FrameLayout mFrameLayoutChangeDailyMode;
	
	private final static int REQUEST_CODE_ADD_TOPIC = 11;
	private final static int REFRESH_VIEW = 1;
	private final static int SHOW_PROGRESS_DIALOG = 2;
	private final static int DISMISS_PROGRESS_DIALOG = 3;
	private final static int REFRESH_TOPIC_LISTVIEW = 4;
	private final static int NOTIFY_LISTVIEW_CHANGE_DAILY = 5;
	private final static int LISTVIEW_SCROLL_TO_FIRST = 6;
	
	/**
	 * Used only by the pull-down refresh, which asks for the page starting here; the paging thread
	 * uses the current list size as its offset instead.
	 */
	private int offset = 0;
	/**
	 * Page size for both diary fetches.
	 */
	private int limit = 20;
	private String timeLine = "mix";
	/**
	 * True means id is a user id (all of that user's entries); false means id is a topic id. Set
	 * by topic clicks and kept across recreation in the saved state.
	 */
	private boolean isUserId = true;
	/**
	 * Read from the application's user bean when the activity is constructed, so that bean must
	 * already be set.
	 */
	private String id = IBoolooApplication.mUserBean.getId();
	/**
	 * Backs MyAdapter; worker threads never edit it, they copy it, fill the copy and pass both
	 * lists to Utils.showList with the adapter.
	 */
	private List<DailyBean> mListDailys = new ArrayList<DailyBean>();
	/**
	 * Backs MyAdapterTopic; index 0 holds a name-only entry added by the parsers, so list
	 * positions and indexes line up.
	 */
	private List<TopicBean> mListTopics = new ArrayList<TopicBean>();
	

	private View mEmptview;
	
	private boolean isFirstStart = true;//app是否是第一次启动
	/**
	 * Written elsewhere as a public static; the next pull-down refresh drops the first entry with
	 * this id and then resets it to the empty string.
	 */
	public static String deleteMessageId = "";//已删除微博id
	

	
	private AsyncImageLoaderLocal asyncImageLoaderLocal;

	/**
	 * Order matters: the handler must exist before views or threads use it, views before restoring
	 * state, and the adapter before the placeholder step and the delayed first load.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_main_activity);
		asyncImageLoaderLocal = new AsyncImageLoaderLocal();
		// Runs on the UI thread; each case wraps its work in try/catch so one failing view update
		// does not stop later messages.
		myHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				case REFRESH_VIEW:
					try {
						// The first REFRESH_VIEW may arrive before an adapter exists; afterwards
						// only a notify is needed.
						if(adapterDaily == null){
							adapterDaily = new MyAdapter();
							mListViewDiary.setAdapter(adapterDaily);
						}else{
							adapterDaily.notifyDataSetChanged();
						}
						// Reloads the current user's face into the header image on every refresh.
						Utils.load_face(mImageViewChangeDailyMode, IBoolooApplication.mUserBean.getFace());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						// The empty notice appears only when the response text mentions tweets and
						// the list is empty; a null or empty result hides it, so a failed call
						// does not claim the topic has no entries.
						if(result != null && !"".equals(result) && result.contains("tweets")&&mListDailys.size()==0){
							mEmptview.setVisibility(View.VISIBLE);
						}else{
							mEmptview.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// msg.obj must be the String to show; any earlier dialog is dismissed and dropped
				// first so only one is ever on screen.
				case SHOW_PROGRESS_DIALOG:
					try {
						if(mProgressDialog != null){
							if(mProgressDialog.isShowing()){
								mProgressDialog.dismiss();
							}
							mProgressDialog = null;
						}
						mProgressDialog = new ProgressDialog(HomeMainActivity.this);
						mProgressDialog.setIndeterminate(true);
						// Not cancelable, so it stays until a DISMISS_PROGRESS_DIALOG message
						// arrives; each sender posts one at the end of its run.
						mProgressDialog.setCancelable(false);
						mProgressDialog.setMessage((String) msg.obj);
						mProgressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case DISMISS_PROGRESS_DIALOG:
					try {
						if(mProgressDialog != null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// msg.obj must be a List of TopicBean; a new adapter is set each time rather than
				// notifying the old one.
				case REFRESH_TOPIC_LISTVIEW:
					try {
						// The worker's filled copy is taken here, where the list gets its new
						// adapter.
						mListTopics.clear();
						mListTopics.addAll((List<TopicBean>) msg.obj);
						mListViewTopics.setAdapter(new MyAdapterTopic());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Ends the pull-to-refresh spinner after a refresh and applies the same empty-view
				// rule as REFRESH_VIEW.
				case NOTIFY_LISTVIEW_CHANGE_DAILY:
					try {
						if(adapterDaily != null && mListViewDiary != null){
							adapterDaily.notifyDataSetChanged();
						}
						// Called even when the adapter is still null, so the spinner never stays
						// on.
						mListViewDiary.onRefreshComplete();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
						if(result != null && !"".equals(result) && result.contains("tweets")&&mListDailys.size()==0){
							mEmptview.setVisibility(View.VISIBLE);
						}else{
							mEmptview.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		// Needs MainTabActivity.slidemenu already built, because the topic list and create button
		// are looked up in its menu view.
		initViews();
		mImageViewChangeDailyMode.setVisibility(View.VISIBLE);
		
		// Restores the selection saved by onSaveInstanceState; the keys must match those written
		// there.
		if(savedInstanceState != null){
			try {
				id = savedInstanceState.getString("USERID");
				isUserId = savedInstanceState.getBoolean("ISUSERID");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(adapterDaily == null){
			adapterDaily = new MyAdapter();
			mListViewDiary.setAdapter(adapterDaily);
		}
		
		{
			// Adds a row with no user name, which getView draws as an empty View, and notifies
			// before setRefreshing. Because onCreate runs on the UI thread, runOnUiThread runs the
			// block at once, so the list is empty again before the fetch starts.
			mListDailys.add(new DailyBean());
			adapterDaily.notifyDataSetChanged();
			runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    mListViewDiary.setRefreshing();
                    mListDailys.clear();
                    adapterDaily.notifyDataSetChanged();
                }
            });
			
			// After 500 ms loads the first page: the copy is empty, so the offset is 0, and the
			// same thread also loads the topics.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					new GetUserDiaryThread(false).start();
				}
			}, 500);
		}
		
		// Lets a successful post from PostDiaryActivity trigger a pull-down style refresh here.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PostDiaryActivity.BROADCAST_ACTION_POST_SUCCESS);
		
		registerReceiver(mBroadcastPostSuccess, intentFilter);
	}
	
	/**
	 * Full-screen swiping opens the sliding menu only while this screen is in front; onPause turns
	 * it back off.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MainTabActivity.slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		isFirstStart= false;
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MainTabActivity.slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString("USERID",id);
			outState.putBoolean("ISUSERID",isUserId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The receiver field is set at declaration, so the check always passes and the unregister
	 * pairs with the register in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBroadcastPostSuccess != null){
			unregisterReceiver(mBroadcastPostSuccess);
		}
	}
	
	/**
	 * The create button closes the menu and opens the creation screen for a result; the choose
	 * button only toggles the menu; the header opens the current user's profile with a custom
	 * transition.
	 */
	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent();
			switch (v.getId()) {
				case R.id.textview_create_new_topic:
					MainTabActivity.slidemenu.toggle();
					intent.setClass(this, CreateNewTopicActivity.class);
					startActivityForResult(intent,REQUEST_CODE_ADD_TOPIC);
					break;
				case R.id.textview_choose_topic:
					MainTabActivity.slidemenu.toggle();
					break;
				case R.id.framelayout_change_daily_mode:
					intent.setClass(this, PersonMainActivity.class);
					intent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID, IBoolooApplication.mUserBean.getId());
					startActivity(intent);
					overridePendingTransition(R.anim.activity_road_in_anim, R.anim.activity_road_out_anim);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Only a successful topic creation reloads the topic list; other results and codes are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_ADD_TOPIC:
				try {
					new GetTopicsThread().start();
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
	 * Both lists share this listener; parent.getId() picks the topic list or the diary list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		System.out.println("****item click position="+position);
		try {
			switch (parent.getId()) {
				case R.id.listview_topic:
					// Position 0 is the name-only entry without an id, so it switches back to the
					// current user's own entries.
					if(position == 0){
						isUserId = true;
						this.id = IBoolooApplication.mUserBean.getId();
						mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						mTextViewTitle.setText("所有日记");
					}else{
						isUserId = false;
						// Other positions index mListTopics directly, since its index 0 is that
						// same leading entry.
						this.id = mListTopics.get(position).getId();
						// Level "1" marks a private topic and adds the lock icon to the title,
						// matching the icon rule in MyAdapterTopic.
						if("1".equalsIgnoreCase(mListTopics.get(position).getLevel())){
							mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.index_private_icon, 0);
						}else{	
							mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						}
						mTextViewTitle.setText(mListTopics.get(position).getName());
					}
					// Clearing first makes GetUserDiaryThread copy an empty list, so it asks for
					// offset 0 of the new selection and turns pull-up paging back on.
					mListDailys.clear();
					adapterDaily.notifyDataSetChanged();
					MainTabActivity.slidemenu.toggle();
					mListViewDiary.gotop();
					runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mListViewDiary.setRefreshing();
                        }
                    });
					
					new GetUserDiaryThread().start();
					break;
				// The diary list's inner ListView carries the platform list id; its positions
				// include the header row, hence position-1.
				case android.R.id.list:
					Intent intent = new Intent();
					intent.setClass(this, DailyViewActivity.class);
					intent.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID, mListDailys.get(position-1).getId());
					startActivity(intent);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pulling down starts the refresh thread, which merges newer entries at the top; pulling up
	 * starts the paging thread, which appends the next page.
	 */
	private void initViews() {
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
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
		mTextViewChooseTopic = (TextView) findViewById(R.id.textview_choose_topic);
		mImageViewChangeDailyMode = (SmartImageView) findViewById(R.id.textview_change_daily_mode);
		// The topic list and create button live in the sliding menu's view, not in this activity's
		// layout.
		mListViewTopics = (ListView) MainTabActivity.slidemenu.getMenu().findViewById(R.id.listview_topic);
		mTextViewCreateTopic = (TextView) MainTabActivity.slidemenu.getMenu().findViewById(R.id.textview_create_new_topic);
		mListViewTopics.setOnItemClickListener(this);
		mLinearLayoutDailys = (LinearLayout) findViewById(R.id.linearlayout_dailys);
		
		mTextViewTitle = (TextView) findViewById(R.id.textview_title);
		
		mFrameLayoutChangeDailyMode = (FrameLayout) findViewById(R.id.framelayout_change_daily_mode);
		
		mTextViewChooseTopic.setOnClickListener(this);
		mTextViewCreateTopic.setOnClickListener(this);
		mFrameLayoutChangeDailyMode.setOnClickListener(this);
		
		// The empty view is inflated, added beside the list in its parent with fill-parent size
		// and registered as its empty view; myHandler still sets its visibility directly.
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mEmptview = inflater.inflate(R.layout.listview_emptview_textview, null);
		((TextView)(mEmptview.findViewById(R.id.textivew_listview_emptview))).setText("此主题没有日记");
		mEmptview.setVisibility(View.GONE);
		((ViewGroup)mListViewDiary.getParent()).addView(mEmptview, params);
		mListViewDiary.setEmptyView(mEmptview);
	}

	/**
	 * Reloads topics after a new topic is created, showing a blocking progress dialog for the
	 * duration.
	 */
	private class GetTopicsThread extends Thread{

		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<TopicBean> listTopics = new ArrayList<TopicBean>(mListTopics);
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题获取中...";
			myHandler.sendMessage(msg);
			try {
				String result = WrapperInterFace.getTopics(HomeMainActivity.this,IBoolooApplication.mUserBean.getId());
				// A null or empty response leaves the copy equal to the previous topics, so the
				// redraw shows the old list.
				if(result != null && !"".equals(result)){
					JSONObject jsonObject = new JSONObject(result);
					// Expects an object whose result key holds an array of topics with level,
					// name, id and fid; a missing key throws, the toast is shown, and the copy
					// keeps the topics parsed so far without the leading entry.
					JSONArray jsonArray = (JSONArray) jsonObject.get("result");
					listTopics.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						TopicBean topicBean = new TopicBean();
						JSONObject jsonObjectTopic = (JSONObject) jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));
						listTopics.add(topicBean);
					}
					// Name-only entry with no id at index 0; onItemClick handles position 0
					// without reading its id.
					TopicBean topicBean = new TopicBean();
					topicBean.setName("所有日记");
					listTopics.add(0,topicBean);
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(HomeMainActivity.this,"网络不给力哦!");
					}
				});
			}
			// Sent even after a failure, so the topic list is redrawn from whatever the copy holds
			// and the dialog is closed.
			myHandler.obtainMessage(REFRESH_TOPIC_LISTVIEW, listTopics).sendToTarget();
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
		
	}
	
	/**
	 * Fetches the first page and merges entries newer than those shown into the top of the list;
	 * also run when a post succeeds.
	 */
	private class GetUserDiaryRefreshThread extends Thread{
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try {
				result = WrapperInterFace.getUserDiaryList(HomeMainActivity.this,id, offset, limit, timeLine, isUserId);
				if(result != null && !"".equals(result)){
					JSONObject jsonObject = new JSONObject(result);
					JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
					// Expects result to be an object holding a tweets array.
					JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("tweets");
					int i = 0;
					for(; i< jsonObjectTweets.length(); i++){
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
						// The search starts at i because slots 0 to i-1 now hold entries just
						// inserted. Example: shown [C,B,A], response [E,D,C,B]: E goes to 0, D to
						// 1, then C is found at index 2 and the loop stops with [E,D,C,B,A].
						int j= i;
						for(; j< list.size(); j++){
							DailyBean dailyBean = list.get(j);
							if(dailyBean.getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))){
								break;
							}
						}
						System.out.println("***mlistdaily size="+list.size()+",j="+j);
						// A match means this and all older tweets are already shown, so merging
						// stops here.
						if(j != list.size()){
							break;
						}
						DailyBean dailyBean = new DailyBean();
						dailyBean.setId(jsonObjectTweet.getString("id"));
						dailyBean.setDel(jsonObjectTweet.getString("del"));
						dailyBean.setLevel(jsonObjectTweet.getString("level"));
						dailyBean.setParentId(jsonObjectTweet.getString("parent_id"));
						dailyBean.setCremark(jsonObjectTweet.getString("cremark"));
						dailyBean.setCretweet(jsonObjectTweet.getString("cretweet"));
						dailyBean.setClike(jsonObjectTweet.getString("clike"));
						dailyBean.setReaderLikeStatus(jsonObjectTweet.getString("reader_like_status"));
						dailyBean.setMsgAt(jsonObjectTweet.getString("msg_at"));
						dailyBean.setContent(jsonObjectTweet.getString("content"));
						dailyBean.setUserId(jsonObjectTweet.getString("user_id"));
						dailyBean.setUserName(jsonObjectTweet.getString("user_name"));
						dailyBean.setUserFace(jsonObjectTweet.getString("user_face"));
						dailyBean.setChannelId(jsonObjectTweet.getString("channel_id"));
						dailyBean.setChannelName(jsonObjectTweet.getString("channel_name"));
						System.out.println("***add---->"+jsonObjectTweet.getString("content"));
						try {
							if(jsonObjectTweet.has("parent"))
							{
								DailyBean parentDailyBean = new DailyBean();
								JSONObject jsonObject2 = (JSONObject) jsonObjectTweet.get("parent");
								parentDailyBean.setId(jsonObject2.getString("id"));
								parentDailyBean.setDel(jsonObject2.getString("del"));
								parentDailyBean.setLevel(jsonObject2.getString("level"));
								parentDailyBean.setParentId(jsonObject2.getString("parent_id"));
								parentDailyBean.setCremark(jsonObject2.getString("cremark"));
								parentDailyBean.setCretweet(jsonObject2.getString("cretweet"));
								parentDailyBean.setClike(jsonObject2.getString("clike"));
								parentDailyBean.setReaderLikeStatus(jsonObject2.getString("reader_like_status"));
								parentDailyBean.setMsgAt(jsonObject2.getString("msg_at"));
								parentDailyBean.setContent(jsonObject2.getString("content"));
								parentDailyBean.setUserId(jsonObject2.getString("user_id"));
								parentDailyBean.setUserName(jsonObject2.getString("user_name"));
								parentDailyBean.setUserFace(jsonObject2.getString("user_face"));
								parentDailyBean.setChannelId(jsonObject2.getString("channel_id"));
								parentDailyBean.setChannelName(jsonObject2.getString("channel_name"));
								dailyBean.setParentDailyBean(parentDailyBean);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						list.add(i, dailyBean);
					}
					
					// No tweet matched, so the fetched page replaces the list. Example: shown
					// [B,A], response [D,C] gives [D,C,B,A] with i=2, and the trim leaves [D,C].
					// With an empty response i is 0 and nothing is removed.
					if(i == jsonObjectTweets.length()){
						//当刷新的时候，已经存在的微博大于最新的微博数，则认为这最新的微博是已经存入的，则删除后面大于i的微博
						if(i!=0)
						{
							list.subList(i, list.size()).clear();
						}
					}
				}
				
				
				// Removes at most one entry, the first whose id matches ignoring case; runs
				// whenever parsing did not throw.
				if(HomeMainActivity.deleteMessageId != null && !"".equalsIgnoreCase(HomeMainActivity.deleteMessageId)){
					for(int i=0;i<list.size();i++){
						DailyBean bean = list.get(i);
						if(HomeMainActivity.deleteMessageId.equalsIgnoreCase(bean.getId())){
							list.remove(i);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(HomeMainActivity.this,"网络不给力哦!");
					}
				});
			}
			
			// Cleared even after a failed fetch, so a pending id is tried only once.
			HomeMainActivity.deleteMessageId = "";
			
			// Utils.showList gets the shown list, the filled copy and the adapter; the messages
			// then end the spinner and update the empty view.
			Utils.showList(HomeMainActivity.this, mListDailys, list, adapterDaily);
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE_DAILY);
			myHandler.sendEmptyMessage(LISTVIEW_SCROLL_TO_FIRST);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	};
	
	/**
	 * Appends the next page of entries to the shown list and reloads the topic list on the same
	 * run.
	 */
	private class GetUserDiaryThread extends Thread{
		private boolean is_clear =false;
		public GetUserDiaryThread(boolean is_clear){
			this.is_clear = is_clear;
		}
		public GetUserDiaryThread(){
			this(false);
		}
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			final List<TopicBean> listTopics = new ArrayList<TopicBean>(mListTopics);
			// An empty copy means a first load or a new selection, so pull-up paging is switched
			// back on.
			if(list.size()==0){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mListViewDiary.setMode(PullToRefreshBase.Mode.BOTH);
					}
				});
			}
			
			// With is_clear true the copy is emptied, so the request starts at offset 0 and the
			// result replaces what was shown.
			if(is_clear){
				list.clear();
			}
			try {
				// The offset is the number of entries already held: with 40 shown it asks for 20
				// starting at 40.
				result = WrapperInterFace.getUserDiaryList(HomeMainActivity.this,id, list.size(), limit, timeLine, isUserId);
				if(result != null && !"".equals(result)){
					JSONObject jsonObject = new JSONObject(result);
					JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
					JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("tweets");
					for(int i =0; i< jsonObjectTweets.length(); i++){
						DailyBean dailyBean = new DailyBean();
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
						dailyBean.setId(jsonObjectTweet.getString("id"));
						dailyBean.setDel(jsonObjectTweet.getString("del"));
						dailyBean.setLevel(jsonObjectTweet.getString("level"));
						dailyBean.setParentId(jsonObjectTweet.getString("parent_id"));
						dailyBean.setCremark(jsonObjectTweet.getString("cremark"));
						dailyBean.setCretweet(jsonObjectTweet.getString("cretweet"));
						dailyBean.setClike(jsonObjectTweet.getString("clike"));
						dailyBean.setReaderLikeStatus(jsonObjectTweet.getString("reader_like_status"));
						dailyBean.setMsgAt(jsonObjectTweet.getString("msg_at"));
						dailyBean.setContent(jsonObjectTweet.getString("content"));
						dailyBean.setUserId(jsonObjectTweet.getString("user_id"));
						dailyBean.setUserName(jsonObjectTweet.getString("user_name"));
						dailyBean.setUserFace(jsonObjectTweet.getString("user_face"));
						dailyBean.setChannelId(jsonObjectTweet.getString("channel_id"));
						dailyBean.setChannelName(jsonObjectTweet.getString("channel_name"));
						try {
							if(jsonObjectTweet.has("parent"))
							{
								DailyBean parentDailyBean = new DailyBean();
								JSONObject jsonObject2 = (JSONObject) jsonObjectTweet.get("parent");
								parentDailyBean.setId(jsonObject2.getString("id"));
								parentDailyBean.setDel(jsonObject2.getString("del"));
								parentDailyBean.setLevel(jsonObject2.getString("level"));
								parentDailyBean.setParentId(jsonObject2.getString("parent_id"));
								parentDailyBean.setCremark(jsonObject2.getString("cremark"));
								parentDailyBean.setCretweet(jsonObject2.getString("cretweet"));
								parentDailyBean.setClike(jsonObject2.getString("clike"));
								parentDailyBean.setReaderLikeStatus(jsonObject2.getString("reader_like_status"));
								parentDailyBean.setMsgAt(jsonObject2.getString("msg_at"));
								parentDailyBean.setContent(jsonObject2.getString("content"));
								parentDailyBean.setUserId(jsonObject2.getString("user_id"));
								parentDailyBean.setUserName(jsonObject2.getString("user_name"));
								parentDailyBean.setUserFace(jsonObject2.getString("user_face"));
								parentDailyBean.setChannelId(jsonObject2.getString("channel_id"));
								parentDailyBean.setChannelName(jsonObject2.getString("channel_name"));
								dailyBean.setParentDailyBean(parentDailyBean);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						list.add(dailyBean);
					}
					// An empty page means nothing more to load, so pull-up is turned off and only
					// pull-down stays.
					if(jsonObjectTweets.length()==0){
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
						Utils.showTost(HomeMainActivity.this,"网络不给力哦!");
					}
				});
			}
			
			// Same topic parsing as GetTopicsThread, but without the progress dialog; a failure
			// here gives its own toast and does not affect the entries already parsed.
			try {
				String result = WrapperInterFace.getTopics(HomeMainActivity.this,IBoolooApplication.mUserBean.getId());
				if(result != null && !"".equals(result)){
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = (JSONArray) jsonObject.get("result");
					listTopics.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						TopicBean topicBean = new TopicBean();
						JSONObject jsonObjectTopic = (JSONObject) jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));
						listTopics.add(topicBean);
					}
					TopicBean topicBean = new TopicBean();
					topicBean.setName("所有日记");
					listTopics.add(0,topicBean);
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(HomeMainActivity.this,"网络不给力哦!");
					}
				});
			}
			
			// Ends the spinner for pull-up and first loads; REFRESH_VIEW then notifies the adapter
			// and sets the empty view.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});
			Utils.showList(HomeMainActivity.this, mListDailys, list, adapterDaily);
			myHandler.obtainMessage(REFRESH_TOPIC_LISTVIEW, listTopics).sendToTarget();
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
		
	};
	

	/**
	 * Reads mListDailys directly; getItem and getItemId both return the position rather than an
	 * entry.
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
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Skips the call for a null observer, which the base observable would reject with an
		 * exception.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if(observer != null){
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Rows without a user name, such as the onCreate placeholder, render as a plain empty
			// View and do not reuse the recycled view.
			if(mListDailys.get(position).getUserName() == null){
				view = new View(parent.getContext());
			}else{
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) HomeMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.list_item_diary, null);
				}else{
					view = convertView;
				}
				
				// A new holder is built on every call and not stored on the view, so all lookups
				// run on each bind.
				final HolderView holderView = new HolderView();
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
					holderView.mTextViewNameAndTopic.getPaint().setFakeBoldText(true);
					
					holderView.mTextViewNameAndTopicParent.getPaint().setFakeBoldText(true);
					DailyBean dailyBean = mListDailys.get(position);
					holderView.mTextViewNameAndTopic.setText(dailyBean.getUserName()+" | "+dailyBean.getChannelName()+":");
					holderView.mTextViewTime.setText(dailyBean.getMsgAt());
					holderView.mTextViewFavorite.setText(dailyBean.getClike());
					holderView.mTextViewRetweet.setText(dailyBean.getCretweet());
					holderView.mTextViewComment.setText(dailyBean.getCremark());
					String content = dailyBean.getContent();
					// A picture needs both markers; the URL is the text between the end of the
					// image tag opening and the first closing marker. Example: content with img
					// src="p/q.jpg" followed by the closing marker gives picUrl "p/q.jpg" and
					// fileName "q.jpg".
					if(content.contains("<img src=\"")&&content.contains("\" /></a></div>")){
						holderView.mImageViewPicture.setVisibility(View.VISIBLE);
						String picUrl = content.substring(content.indexOf("<img src=\"")+"<img src=\"".length(), content.indexOf("\" /></a></div>"));
						String fileName = picUrl.substring(picUrl.lastIndexOf("/")+1);
						System.out.println("***pic url ="+picUrl+", file name="+fileName);
						Utils.load_thumb(holderView.mImageViewPicture,picUrl);
					}else{
						holderView.mImageViewPicture.setVisibility(View.GONE);
					}
					
					// Text shown is the content with pictures removed by Utils, parsed as HTML and
					// stripped of link underlines.
					holderView.mTextViewContent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(dailyBean.getContent()))));
					
					// Blank content hides the text view; the branch also sets it visible because
					// rows are recycled.
					if("".equalsIgnoreCase(dailyBean.getContent().trim())){
						holderView.mTextViewContent.setVisibility(View.GONE);
					}else{
						holderView.mTextViewContent.setVisibility(View.VISIBLE);
					}
					
					try {
						// A repost shows its parent block and hides its own favorite and retweet
						// counts; the else branch restores them, since a recycled row may come
						// from a repost.
						if(dailyBean.getParentDailyBean() != null)
						{
							holderView.mLinearLayoutDailyParent.setVisibility(View.VISIBLE);
							
							holderView.mTextViewFavorite.setVisibility(View.GONE);
							holderView.mTextViewRetweet.setVisibility(View.GONE);
							holderView.mImageViewFavorite.setVisibility(View.GONE);
							holderView.mImageViewRetweet.setVisibility(View.GONE);
							DailyBean parentDailyBean = dailyBean.getParentDailyBean();
							
							holderView.mTextViewNameAndTopicParent.setText(parentDailyBean.getUserName()+" | "+parentDailyBean.getChannelName()+":");
							holderView.mTextViewTimeParent.setText(parentDailyBean.getMsgAt());
							holderView.mTextViewRetweetParent.setText(parentDailyBean.getCretweet());
							holderView.mTextViewCommentParent.setText(parentDailyBean.getCremark());
							content = parentDailyBean.getContent();
							if(content.contains("<img src=\"")&&content.contains("\" /></a></div>")){
								holderView.mImageViewPictureParent.setVisibility(View.VISIBLE);
								String picUrl = content.substring(content.indexOf("<img src=\"")+"<img src=\"".length(), content.indexOf("\" /></a></div>"));
								String fileName = picUrl.substring(picUrl.lastIndexOf("/")+1);
								System.out.println("***pic url ="+picUrl+", file name="+fileName);
								Utils.load_thumb(holderView.mImageViewPictureParent,picUrl);
							}else{
								holderView.mImageViewPictureParent.setVisibility(View.GONE);
							}
							holderView.mTextViewContentParent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(parentDailyBean.getContent()))));
						}else{
							holderView.mLinearLayoutDailyParent.setVisibility(View.GONE);
							
							holderView.mTextViewFavorite.setVisibility(View.VISIBLE);
							holderView.mTextViewRetweet.setVisibility(View.VISIBLE);
							holderView.mImageViewFavorite.setVisibility(View.VISIBLE);
							holderView.mImageViewRetweet.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Utils.load_face(holderView.mImageViewFace, dailyBean.getUserFace());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return view;
		}
		
	}
	
	/**
	 * Per-row view references, including the block used to show a reposted parent entry.
	 */
	private class HolderView {
		private SmartImageView mImageViewFace;
		private TextView mTextViewNameAndTopic;
		private TextView mTextViewTime;
		private TextView mTextViewContent;
		private TextView mTextViewFavorite;
		private TextView mTextViewRetweet;
		private TextView mTextViewComment;
		private ImageView mImageViewFavorite;
		private ImageView mImageViewRetweet;
		private ImageView mImageViewComment;
		private SmartImageView mImageViewPicture;
		
		private LinearLayout mLinearLayoutDailyParent;
		private TextView mTextViewNameAndTopicParent;
		private TextView mTextViewTimeParent;
		private TextView mTextViewContentParent;
		private TextView mTextViewCommentParent;
		private TextView mTextViewRetweetParent;
		private SmartImageView mImageViewPictureParent;
	}
	
	/**
	 * Reads mListTopics directly; position 0 is the leading name-only entry.
	 */
	private class MyAdapterTopic extends BaseAdapter {
		public MyAdapterTopic() {
			super();
		}

		@Override
		public int getCount() {
			return mListTopics == null ? 0 : mListTopics.size();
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
			if(observer != null){
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) HomeMainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_item_topic, null);
			}else{
				view = convertView;
			}
			
			final HolderViewTopic holderView = new HolderViewTopic();
			holderView.mTextViewTopicNamic = (TextView) view.findViewById(R.id.textview_item_topic_name);
			holderView.mImageViewPrivate = (ImageView) view.findViewById(R.id.imageview_private);
			try {
				TopicBean topicBean = mListTopics.get(position);
				holderView.mTextViewTopicNamic.setText(topicBean.getName());
				// Level "1" shows the private icon; INVISIBLE rather than GONE keeps its space, so
				// names stay aligned.
				if("1".equalsIgnoreCase(topicBean.getLevel())){
					holderView.mImageViewPrivate.setVisibility(View.VISIBLE);
				}else{
					holderView.mImageViewPrivate.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
		
	}
	
	private class HolderViewTopic {
		private TextView mTextViewTopicNamic;
		private ImageView mImageViewPrivate;
	}
	
	/**
	 * On the post-success action starts a refresh, which merges the new entry into the top of the
	 * list.
	 */
	private BroadcastReceiver mBroadcastPostSuccess  = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(PostDiaryActivity.BROADCAST_ACTION_POST_SUCCESS.equals(intent.getAction())){
					System.out.println("****receive action="+PostDiaryActivity.BROADCAST_ACTION_POST_SUCCESS);
					//刷新微博列表
					new GetUserDiaryRefreshThread().start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
