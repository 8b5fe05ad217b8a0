/*
 * Shows the user's system notices in a pull-to-refresh list, loading pages from the server as the
 * user pulls up and new notices when they pull down. An edit mode shows a delete icon on each row.
 * Background threads fetch or delete notices, each working on a copy of mListNotices. Each hands
 * that copy with the adapter to Utils.showList, then posts to myHandler to redraw the list and
 * close the progress dialog. The fetch threads share the page counter, which sets which page the
 * next pull-up requests. deleteNoticeId carries the chosen id from a row's delete icon, through
 * the confirmation dialog, to the delete thread.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.android.dream.ibooloo.model.SystemNoticeBean;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.IDialogEvent;
import com.android.dream.ibooloo.view.TextViewAlertDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统通知
 */
public class SystemNoticeActivity extends RootActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Message codes handled by myHandler; SHOW_PROGRESS_DIALOG expects its dialog text as a String
	 * in msg.obj.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int NOTIFY_LISTVIEW_CHANGE = 4;
	
	private TextView mTextViewBack;
	private TextView mTextViewEditComplete;
	private PullToRefreshListView mListViewDiary;
	
	private MyAdapter adapter;
	
	/**
	 * Next page number, sent as a string to getSystemNotices; GetSystemNoticeThread advances it
	 * after each parsed response, and GetSystemNoticeRefreshThread resets it to 1 when it replaces
	 * the list.
	 */
	private int page = 0;
	private List<SystemNoticeBean> mListNotices = new ArrayList<SystemNoticeBean>();
	
	/**
	 * Read by getView on every redraw to show or hide each row's delete icon, so toggling it needs
	 * a REFRESH_VIEW to take effect.
	 */
	private boolean isEditMode = false;
	
	private TextViewAlertDialog mTextViewAlertDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Written when a row's delete icon is tapped and read only when the dialog is confirmed, so if
	 * two rows are tapped before confirming, the later id is the one deleted.
	 */
	private String deleteNoticeId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initViews must run first, since the adapter is attached to the list view it looks up.
		setContentView(R.layout.system_notice_activity);
		initViews();
		if(adapter == null) {
			adapter = new MyAdapter();
			mListViewDiary.setAdapter(adapter);
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				mListNotices.add(new SystemNoticeBean());
				adapter.notifyDataSetChanged();
			}
		}).run();
		// Called on the UI thread, so this runs at once: it starts the refresh indicator and
		// empties the list before the first fetch fills it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListViewDiary.setRefreshing();
				mListNotices.clear();
				adapter.notifyDataSetChanged();
			}
		});
		// First load: page is still 0 here, so this requests the first page and appends it to the
		// empty list.
		new GetSystemNoticeThread().start();
	}
	
	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewEditComplete = (TextView) findViewById(R.id.textview_edit);
		mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
		
		mListViewDiary.setOnItemClickListener(this);
		// Pull down re-reads page 0 and puts new notices at the top; pull up fetches the page in
		// the page field and appends it.
		mListViewDiary.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				new GetSystemNoticeRefreshThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetSystemNoticeThread().start();
			}
		});
		
		mTextViewBack.setOnClickListener(this);
		mTextViewEditComplete.setOnClickListener(this);
		// One dialog is built and reused for every delete; its confirm handler reads
		// deleteNoticeId at confirmation time.
		mTextViewAlertDialog = new TextViewAlertDialog(this,"提示","确定要删除该系统通知?",dialogEventDeleteNotice);
	}
	
	private IDialogEvent dialogEventDeleteNotice = new IDialogEvent() {

		@Override
		public void doEvent(String[] params) {
			// Passes the field's current value to the thread, which keeps its own copy, so later
			// taps don't change a delete already running.
			new DeleteSystemNoticeThread(deleteNoticeId).start();
		}

		@Override
		public void doCancelEvent() {
			
		}
	};

	private class HolderView {
		private TextView mTextViewContent;
		private TextView mTextViewTime;
		private ImageView mImageViewDelete;
	}
	
    private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mListNotices == null ? 0:mListNotices.size();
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
			if(observer != null ){
				super.unregisterDataSetObserver(observer);
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.list_item_system_notice, null);
			}
			// Looks up the row's three views on every call; the fields are set from this row's
			// notice below.
			HolderView holderView = new HolderView();
			holderView.mTextViewContent = (TextView) view.findViewById(R.id.textview_item_notice_content);
			holderView.mTextViewTime = (TextView) view.findViewById(R.id.textview_item_notice_time);
			holderView.mImageViewDelete = (ImageView) view.findViewById(R.id.imageview_item_delete);
			try {
				final SystemNoticeBean systemNoticeBean = mListNotices.get(position);
				// Anchor tags are stripped before HTML rendering, keeping only the link text: "<a
				// href=x>See</a> more" becomes "See more".
				holderView.mTextViewContent.setText(Html.fromHtml(systemNoticeBean.getContent().replaceAll("<a[^>]+>", "").replaceAll("</a>", "")));
				holderView.mTextViewTime.setText(systemNoticeBean.getCreatedAt());
				
				if(isEditMode) {
					holderView.mImageViewDelete.setVisibility(View.VISIBLE);
				} else {
					holderView.mImageViewDelete.setVisibility(View.GONE);
				}
				// The listener is rebound on each call so a recycled row deletes the notice now at
				// this position, not the one it last showed.
				holderView.mImageViewDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							deleteNoticeId = systemNoticeBean.getId();
							if(mTextViewAlertDialog != null && !mTextViewAlertDialog.isShowing()) {
								mTextViewAlertDialog.show();
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_back:
			finish();
			break;
		case R.id.textview_edit:
			// The label names what the next tap does: "完成" while editing, "编辑" otherwise;
			// REFRESH_VIEW then redraws rows so delete icons appear or vanish.
			if(isEditMode) {
				mTextViewEditComplete.setText("编辑");
			} else {
				mTextViewEditComplete.setText("完成");
			}
			isEditMode = !isEditMode;
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			break;
		}
	}
	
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

	/**
	 * Created as an activity field on the main thread, so handleMessage runs there; worker threads
	 * post here for all view and dialog work.
	 */
	private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_VIEW: {
            		try {
						if(null == adapter) {
							adapter = new MyAdapter();
							mListViewDiary.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
                    break;
                }
                case SHOW_PROGRESS_DIALOG: {
                    try {
            			// Any dialog still showing is dismissed and replaced, so at most one
            			// progress dialog is open.
            			if (null != mProgressDialog) {
            				if(mProgressDialog.isShowing()){
            					mProgressDialog.dismiss();
            				}
            				mProgressDialog = null;
            			}
            			mProgressDialog = new ProgressDialog(SystemNoticeActivity.this);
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
            			if(null != mProgressDialog && mProgressDialog.isShowing()) {
            				mProgressDialog.dismiss();
            			}
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
                    break;
                }
                case NOTIFY_LISTVIEW_CHANGE: {
            		try {
						if(adapter!=null && mListViewDiary != null) {
							adapter.notifyDataSetChanged();
						}
						// Also ends the pull-to-refresh indicator, which is why the pull-down
						// thread posts this code rather than REFRESH_VIEW.
						mListViewDiary.onRefreshComplete();
					} catch (Exception e) {
						e.printStackTrace();
					}
                    break;
                }
            }
        }
    };
    
    private class GetSystemNoticeThread extends Thread {
    	@Override
    	public void run() {
    		super.run();
    		// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
    		final List<SystemNoticeBean> list = new ArrayList<SystemNoticeBean>(mListNotices);
    		try {
    			String result = WrapperInterFace.getSystemNotices(SystemNoticeActivity.this,page+"");
    			if(result != null && !"".equals(result)) {
    				JSONObject jsonObjectResult = new JSONObject(result);
    				JSONArray jsonObjectTweets = (JSONArray)((JSONObject)jsonObjectResult.get("result")).get("letters");
    				for(int i = 0;i<jsonObjectTweets.length();i++) {
    					JSONObject jsonObjectTweet = (JSONObject)jsonObjectTweets.get(i);
    					int j=0;
    					// Scans the copy from its end for a notice with the same id, ignoring
    					// case; j ends at -1 only when none matches. With ids [a,b] and a response
    					// of [b,c], b is skipped and the copy becomes [a,b,c].
    					for(j=list.size()-1;j>=0;j--) {
    						SystemNoticeBean notice = list.get(j);
    						if(notice.getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))){
    							break;
    						}
    					}
    					if(j != -1) {
    						continue;
    					}
    					SystemNoticeBean systemNoticeBean = new SystemNoticeBean();
    					systemNoticeBean.setId(jsonObjectTweet.getString("id"));
    					systemNoticeBean.setContent(jsonObjectTweet.getString("content"));
    					systemNoticeBean.setCreatedAt(jsonObjectTweet.getString("created_at"));
    					list.add(systemNoticeBean);
					}
    				// Advances after any parsed response, including an empty one; an empty letters
    				// array also switches the list to PULL_FROM_START, so pulling up no longer
    				// loads pages.
    				page++;
    				if(jsonObjectTweets.length() == 0) {
    					runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListViewDiary.onRefreshComplete();
								mListViewDiary.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}
						});
    				}
    			}
    		} catch(Exception e) {
    			// On failure the page is not advanced, but letters parsed before the error stay in
    			// the copy and are still handed on below.
    			e.printStackTrace();
    			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(SystemNoticeActivity.this, "网络不给力哦!");
					}
				});
    		}
    		// Ends the indicator whether or not the fetch succeeded.
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});
    		Utils.showList(SystemNoticeActivity.this, mListNotices, list, adapter);
    		myHandler.sendEmptyMessage(REFRESH_VIEW);
    		myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
    	}
    }
    
    /**
     * Re-reads page 0 on pull down and inserts notices missing from the top of the copy, keeping
     * the server's order.
     */
    private class GetSystemNoticeRefreshThread extends Thread {
    	@Override
    	public void run() {
    		super.run();
    		// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
    		final List<SystemNoticeBean> list = new ArrayList<SystemNoticeBean>(mListNotices);
    		try {
    			String result = WrapperInterFace.getSystemNotices(SystemNoticeActivity.this,"0");
    			if(result != null && !"".equals(result)) {
    				JSONObject jsonObjectResult = new JSONObject(result);
    				JSONArray jsonObjectTweets = (JSONArray)((JSONObject)jsonObjectResult.get("result")).get("letters");
    				int i = 0;
    				for(i = 0;i<jsonObjectTweets.length();i++) {
    					JSONObject jsonObjectTweet = (JSONObject)jsonObjectTweets.get(i);
    					int j=0;
    					// Searches only from position i onward, skipping the i entries just
    					// inserted. With copy [c,d,e] and response [a,b,c]: a goes to 0, b to 1, c
    					// is found at 2 and the loop stops, leaving [a,b,c,d,e] with the page
    					// unchanged.
    					for(j=i;j<list.size();j++) {
    						SystemNoticeBean notice = list.get(j);
    						if(notice.getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))){
    							break;
    						}
    					}
    					// A match means the rest of the response is already in the list, so
    					// insertion stops.
    					if(j != list.size()) {
    						break;
    					}
    					SystemNoticeBean systemNoticeBean = new SystemNoticeBean();
    					systemNoticeBean.setId(jsonObjectTweet.getString("id"));
    					systemNoticeBean.setContent(jsonObjectTweet.getString("content"));
    					systemNoticeBean.setCreatedAt(jsonObjectTweet.getString("created_at"));
    					list.add(i, systemNoticeBean);
					}
    				// When every letter on page 0 is new and at least one came back, the list is
    				// cut to those i new entries and paging resumes at 1.
    				if(i == jsonObjectTweets.length() && i != 0) {
    					list.subList(i, list.size()).clear();
    					page = 1;
    				}
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(SystemNoticeActivity.this, "网络不给力哦!");
					}
				});
    		}
    		// Runs after both success and failure; after a failure the copy may hold notices
    		// inserted before the error.
    		Utils.showList(SystemNoticeActivity.this, mListNotices, list, adapter);
    		myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE);
    		myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
    	}
    }
    
    /**
     * Deletes one notice on the server and, only if the server reports success, removes it from
     * the shown list.
     */
    private class DeleteSystemNoticeThread extends Thread {
    	private String noticeId;
    	private DeleteSystemNoticeThread(String noticeId) {
    		this.noticeId = noticeId;
    	}
    	
    	@Override
    	public void run() {
    		super.run();
    		// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
    		final List<SystemNoticeBean> list = new ArrayList<SystemNoticeBean>(mListNotices);
    		// The dialog is requested through the handler, since this runs off the UI thread.
    		Message message = new Message();
			message.what = SHOW_PROGRESS_DIALOG;
			message.obj = "删除系统通知中...";
			myHandler.sendMessage(message);
			boolean bResult = false;
    		try {
    			String result = WrapperInterFace.deleteSystemMessage(SystemNoticeActivity.this, noticeId);
    			if(result != null && !"".equals(result)) {
    				JSONObject jsonObjectResult = new JSONObject(result);
    				String results = jsonObjectResult.getString("result");
    				// The server's "result" counts as success when it is "1", "0" or "true" in any
    				// case; any other value leaves bResult false.
    				if("1".equals(results) || "0".equals(results) || "true".equalsIgnoreCase(results)) {
    					bResult = true;
    				}
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(SystemNoticeActivity.this, "网络不给力哦!");
					}
				});
    		}
    		if(bResult) {
    			try {
    				// Removes only the first entry whose id matches, ignoring case; if none
    				// matches, the copy is unchanged.
    				for(int i = 0; i < list.size(); i++) {
        				SystemNoticeBean systemNoticeBean = list.get(i);
        				if(noticeId.equalsIgnoreCase(systemNoticeBean.getId())) {
        					list.remove(i);
        					break;
        				}
        			}
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
    		// The list is handed on and redrawn only when the server reported success; otherwise
    		// it stays as it was.
    		if(bResult) {
    			Utils.showList(SystemNoticeActivity.this, mListNotices, list, adapter);
    			myHandler.sendEmptyMessage(REFRESH_VIEW);
    		}
    		// Sent on every path, so the dialog opened above is always closed, even after a
    		// network error.
    		myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
    	}
    }

	/**
	 * Row taps do nothing; deletion works only through each row's delete icon in edit mode.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
}
