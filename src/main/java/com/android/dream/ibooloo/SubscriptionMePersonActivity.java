/*
 * Shows a pull-to-refresh list of users for one user id taken from the launching intent: either
 * the people that user subscribes to or the people subscribing to them, as chosen by a boolean
 * extra. Background threads fetch JSON through WrapperInterFace.getSubscriptionFansList and parse
 * each user into a FansBean. Pulling up appends the next page, and pulling down fetches page 0 and
 * puts users not already listed in front. Each worker builds a copy of mListFans, hands both lists
 * and the adapter to Utils.showList, then posts to myHandler, which updates the list on the UI
 * thread. Tapping a row opens PersonMainActivity for that user.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.FansBean;
import com.android.dream.ibooloo.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionMePersonActivity extends RootActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	/**
	 * Despite its value, this is the intent extra key under which the caller passes the user id
	 * sent with every list request.
	 */
	public static String USER_ID = "0";
	/**
	 * Intent extra key for a boolean; true shows the people this user subscribes to, and false or
	 * absent shows the people subscribing to them.
	 */
	public static String FOLLOWINGS = "followings";
	
	//ui 控件
	private TextView mTextViewBack;
	private PullToRefreshListView mListViewDiary;
	private TextView mTextViewTitle;
	
	//progress dialog
	private ProgressDialog mProgressDialog;
	
	//data
	private List<FansBean> mListFans = new ArrayList<FansBean>();
	private MyAdapter adapter;
	/**
	 * Next page number to request on pull-up; the load-more thread increments it after each parsed
	 * response, and the refresh thread resets it to 1.
	 */
	private int page = 0;
	
	//msg
	private final static int REFRESH_VIEW = 1;
	/**
	 * What values, handled by myHandler so that dialog and list changes happen on the UI thread.
	 */
	private final static int SHOW_PROGRESS_DIALOG = 2;
	private final static int DISMISS_PROGRESS_DIALOG = 3;
	private final static int NOTIFY_LISTVIEW_CHANGE = 4;
	
	//关注页面 还是被关注页面
	private boolean isFolloings = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_me_person_activity);
		
		// 是否是关注的人进入
		try{
			isFolloings = getIntent().getBooleanExtra(FOLLOWINGS, false);
			System.out.println("*******is follings ="+isFolloings);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Must run after isFolloings is read, because initViews picks the title from it.
		initViews();
		if (adapter == null){
			adapter= new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}
		
		//测试
		new Thread(new Runnable() {
			@Override
			public void run() {
				mListFans.add(new FansBean());
				adapter.notifyDataSetChanged();
			}
		}).run();
		
		// Called from the UI thread, this runs at once: it shows the refreshing header and empties
		// the list again before the first page is fetched.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListViewDiary.setRefreshing();
				mListFans.clear();
				adapter.notifyDataSetChanged();
			}
		});
		
		// Starts the first load with page still 0.
		new GetSubscriptionMeThread().start();
	}
	
	/**
	 * 初始化页面内各个组件
	 */
	private void initViews(){
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		// Pull-down re-fetches page 0 and merges new users to the front; pull-up fetches the page
		// held in page and appends it.
		mListViewDiary.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetSubscriptionMeRefreshThread().start();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetSubscriptionMeThread().start();
			}
		});
		mTextViewBack.setOnClickListener(this);
		mTextViewTitle = (TextView) findViewById(R.id.textview_title);
		if(isFolloings){
			mTextViewTitle.setText("我订阅的人");
		}else{
			mTextViewTitle.setText("订阅我的人");
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		}
		
	}
	
	/** 进入用户主页 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Intent intent = new Intent();
			// The pull-to-refresh list places one header row before the data, so position 1 maps
			// to index 0; any index outside the list throws, and the catch ignores the tap.
			intent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID, mListFans.get(position-1).getId());
			intent.setClass(this, PersonMainActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class HolderView{
		private SmartImageView mImageViewFace;
		private TextView mTextViewFensName;
		private TextView mTextViewSubscriptionTime;
	}
	
	//the data changes ,the listview will reflash
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mListFans == null ? 0 : mListFans.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the bean. Callers read mListFans directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView = convertView;
			LayoutInflater mInflater;
			if (mView == null) {
				mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mView = mInflater.inflate(R.layout.list_item_subscription_me_person, null);
			}
			// A fresh holder is built and its views are looked up on every call, including for
			// recycled rows.
			HolderView holderView = new HolderView();
			holderView.mImageViewFace = (SmartImageView) mView.findViewById(R.id.imageview_item_face);
			holderView.mTextViewFensName = (TextView) mView.findViewById(R.id.textview_item_subscription_fenshiname);
			holderView.mTextViewSubscriptionTime = (TextView) mView.findViewById(R.id.textview_item_subscription_time);
			try {
				//设置加粗
				holderView.mTextViewFensName.getPaint().setFakeBoldText(true);
				
				FansBean fansBean = mListFans.get(position);
				holderView.mTextViewFensName.setText(fansBean.getName());
				// Keeps the text before the first space, so "x y" shows "x" and a value with no
				// space shows whole; a null value throws, the catch swallows it, and a recycled
				// row keeps its earlier text.
				holderView.mTextViewSubscriptionTime.setText(fansBean.getFollowedAt().split(" ")[0]);
				Utils.load_face(holderView.mImageViewFace, fansBean.getFace());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mView;
		}
	}
	
	// 启动一个Handler进行消息的处理
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Builds and attaches the adapter if none exists yet; otherwise redraws the rows from
			// mListFans.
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
			// Any dialog already showing is dismissed and replaced; msg.obj must be a String
			// message, and the dialog cannot be cancelled by the user.
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(SubscriptionMePersonActivity.this);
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
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Redraws the rows, then ends the pull-to-refresh indicator.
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
			}
		};
	};
	
	//pull to refesh
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/**
		 * Waits about two seconds off the UI thread and returns an empty array; onPostExecute then
		 * ends the refresh indicator on the UI thread.
		 */
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return new String[]{};
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			mListViewDiary.onRefreshComplete();
			
			super.onPostExecute(result);
		}
	}
	
	
	private class GetSubscriptionMeRefreshThread extends Thread{
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<FansBean> list = new ArrayList<FansBean>(mListFans);
			try {
				String result = WrapperInterFace.getSubscriptionFansList(
						SubscriptionMePersonActivity.this, 
						getIntent().getStringExtra(USER_ID),
						"0",isFolloings);
				// With a null or empty response, no merge happens and list stays an unchanged copy
				// of the current entries.
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonObjectTweets = (JSONArray) ((JSONObject) jsonObject.get("result")).get("users");
					// 把新出现的条目插到列表前面，遇到已有的条目就停止
					int i=0;
					// Each fetched user is looked up only from index i onward, past the entries
					// already placed in front. Example: list [A,B,C] and response [X,Y,A]: X is
					// inserted at 0, Y at 1, then A is found at index 2, so the loop stops with
					// i=2 and gives [X,Y,A,B,C]. Any number of users already held end the merge at
					// the first one found.
					for(i=0;i<jsonObjectTweets.length();i++){
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
						int j;
						for(j=i;j<list.size();j++){
							if(list.get(j).getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))){
								break;
							}
						}
						System.out.println("***mlistdaily size="+list.size()+",j="+j);
						// j reaching list.size() means this user was not found, so it is inserted
						// at position i; otherwise the rest of the response is taken as already
						// held.
						if(j==list.size()){
							FansBean fansBean = new FansBean();
							fansBean.setId(jsonObjectTweet.getString("id"));
							fansBean.setName(jsonObjectTweet.getString("name"));
							fansBean.setFace(jsonObjectTweet.getString("face"));
							fansBean.setFollowedAt(jsonObjectTweet.getString("followed_at"));
							list.add(i,fansBean);
						}else{
							break;
						}
					}
					// Only when every fetched user was new and at least one came back: the list is
					// cut to those i new entries, and paging goes on from page 1, since page 0
					// was just loaded.
					if(i==jsonObjectTweets.length()&&i!=0){
						// Example: list [A,B] and response [X,Y] with neither held: the loop ends
						// with i=2, list [X,Y,A,B] is cut to [X,Y], and the next pull-up asks for
						// page 1.
						list.subList(i, list.size()).clear();
						page = 1;
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(SubscriptionMePersonActivity.this,"网络不给力哦!");
					}
				});
			}
			// Runs after success and failure alike, so the refresh indicator is always cleared by
			// the message that follows.
			Utils.showList(SubscriptionMePersonActivity.this, mListFans, list, adapter);
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	
	//获取订阅我的人
	private class GetSubscriptionMeThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<FansBean> list = new ArrayList<FansBean>(mListFans);
			try {
				String result = WrapperInterFace.getSubscriptionFansList(
						SubscriptionMePersonActivity.this, 
						getIntent().getStringExtra(USER_ID),
						page+"",isFolloings);
				if (result != null && !"".equals(result)) {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonObjectTweets = (JSONArray) ((JSONObject) jsonObject.get("result")).get("users");
					// Each user in the response is appended after the entries already listed, in
					// response order.
					for (int i = 0; i < jsonObjectTweets.length(); i++) {
						FansBean fansBean = new FansBean();
						JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
						fansBean.setId(jsonObjectTweet.getString("id"));
						fansBean.setName(jsonObjectTweet.getString("name"));
						fansBean.setFace(jsonObjectTweet.getString("face"));
						fansBean.setFollowedAt(jsonObjectTweet.getString("followed_at"));
						list.add(fansBean);
					}
					// Incremented after any parsed response, even an empty one, so the same page
					// is not requested twice.
					page ++;
					// An empty page means there is nothing more to load: pull-up is switched off
					// by allowing pulls from the start only.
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
						Utils.showTost(SubscriptionMePersonActivity.this,"网络不给力哦!");
					}
				});
			}
			//停止刷新
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
					
				}
			});
			Utils.showList(SubscriptionMePersonActivity.this, mListFans, list, adapter);
			// REFRESH_VIEW redraws the list, or creates the adapter if it is still null.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
}
