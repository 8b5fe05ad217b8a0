/*
 * Shows the signed-in user's diary drafts from a content provider and lets the user delete one or
 * reopen it for editing. GetDairyDraftsThread runs at start and DeleteDairyDraftsThread after a
 * delete. Both query Store.DairyDraftsColumns.CONTENT_URI for rows whose user_id matches
 * IBoolooApplication.mUserBean, build a fresh list and post it to myHandler, which copies it into
 * mListDailys and attaches or notifies MyAdapter. Tapping a row stores that draft's id and content
 * in the fields id and message and opens a bottom popup, whose buttons then use those fields. The
 * single cursor field is shared by both threads, closed before each new query and in onDestroy.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import com.android.dream.ibooloo.database.Store;
import com.android.dream.ibooloo.model.DairyDraftsBean;
import com.android.dream.ibooloo.utils.TimeDateHelper;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class DairyDraftsActivity extends RootActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{

	private TextView mTextViewBack;
	
	private ListView mListViewDiaryDrafts;
	
	private PopupWindow mPopupWindowDialog;
	
	private TextView mTextViewDialogDelete;
	private TextView mTextViewDialogGoonEdit;
	private TextView mTextViewDialogCancel;
	
	/**
	 * Backing list for MyAdapter; it is changed only on the UI thread in REFRESH_VIEW, while the
	 * workers build copies.
	 */
	private List<DairyDraftsBean> mListDailys = new ArrayList<DairyDraftsBean>();
	
	/**
	 * _id of the draft last tapped; empty until onItemClick runs, and used as the delete selection
	 * argument.
	 */
	private String id = "";
	
	private ContentResolver contentResolver;
	private Cursor cursor;
	private MyAdapter adapter;
	
	private ProgressDialog mProgressDialog;
	
	private static final int REFRESH_VIEW = 1;//更新UI
	private static final int SHOW_PROGRESS_DIALOG = 2;//显示进度条
	private static final int DISMISS_PROGRESS_DIALOG = 3;//隐藏进度条
	private static final int NOTIFY_LISTVIEW_CHANGE = 4;//更新listview
	/**
	 * HTML content of the draft last tapped, handed to PostDiaryActivity on continue-edit.
	 */
	private String message="";
	private int page = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dairy_drafts_activity);
		// Kept for the worker threads, which query and delete through it.
		contentResolver = getContentResolver();
		initViews();
		// The first load starts after initViews, since its REFRESH_VIEW result sets the adapter on
		// the list view.
		new GetDairyDraftsThread().start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the last query's cursor, which the threads leave open after reading.
		if(cursor!=null){
			cursor.close();
			cursor = null;
		}
	}
	
	private void initViews(){
		mTextViewBack = (TextView)findViewById(R.id.textview_back);
		
		mListViewDiaryDrafts = (ListView)findViewById(R.id.listview_dairy_drafts);
		mListViewDiaryDrafts.setOnItemClickListener(this);
		
		// The choice popup is inflated once here and reused for every tapped row.
		View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dairy_drafts_choose_dialog, null);
		mTextViewDialogDelete = (TextView)view.findViewById(R.id.textview_dialog_delete);
		mTextViewDialogGoonEdit = (TextView)view.findViewById(R.id.textview_dialog_dairy_goon_edit);
		mTextViewDialogCancel = (TextView)view.findViewById(R.id.textview_dialog_cancel);
		
		mPopupWindowDialog = new PopupWindow(view , ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		// A background drawable is set so that touches outside the focusable popup dismiss it.
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowDialog.setOutsideTouchable(true);
		
		mTextViewDialogDelete.setOnClickListener(this);
		mTextViewDialogGoonEdit.setOnClickListener(this);
		mTextViewDialogCancel.setOnClickListener(this);
		mTextViewBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent();
			switch(v.getId()){
			case R.id.textview_back:
				finish();
				break;
			case R.id.textview_dialog_delete:
				// The delete runs on a worker with the id stored by onItemClick; the popup closes
				// at once while it runs.
				new DeleteDairyDraftsThread().start();
				if(mPopupWindowDialog != null && mPopupWindowDialog.isShowing()){
					mPopupWindowDialog.dismiss();
				}
				break;
			case R.id.textview_dialog_dairy_goon_edit:
					// Opens PostDiaryActivity with the draft id in its intent, as a broadcast sent now
					// would come before the new screen registers its receiver. The draft content is
					// handed over through the static PostDiaryActivity.message field before this
					// screen finishes.
					intent.setClass(this, PostDiaryActivity.class);
					intent.putExtra(PostDiaryActivity.INTENT_KEY_MESSAGE_ID, id);
					startActivity(intent);
					if(mPopupWindowDialog != null && mPopupWindowDialog.isShowing()){
						mPopupWindowDialog.dismiss();
					}
					PostDiaryActivity.message = message;
					finish();
				break;
			case R.id.textview_dialog_cancel:
				if(mPopupWindowDialog != null && mPopupWindowDialog.isShowing()){
					mPopupWindowDialog.dismiss();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter id is the adapter row id; the draft's database id goes into the field through
	 * this.id, picked by position from mListDailys.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			// The popup is shown along the bottom of the window that holds the list view.
			if(mPopupWindowDialog != null){
				mPopupWindowDialog.showAtLocation((View) findViewById(R.id.listview_dairy_drafts), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				this.id = mListDailys.get(position).getId();
				message = mListDailys.get(position).getContent();
				System.out.println("****choose database id ="+this.id );
			}
	}
	
	
	private class GetDairyDraftsThread extends Thread{
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "草稿获取中...";
			myHandler.sendMessage(msg);
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DairyDraftsBean> list = new ArrayList<DairyDraftsBean>(mListDailys);
			try {
				// The copy made above is emptied, so the posted list holds only rows from this
				// query.
				list.clear();
				// The previous cursor is closed before the field is reused for a new query.
				if(cursor!=null){
					cursor.close();
					cursor =null;
				}
				cursor = contentResolver.query(Store.DairyDraftsColumns.CONTENT_URI, null, "user_id = ? ",new String[]{IBoolooApplication.mUserBean.getId()}, null);
				// No rows leaves the list empty, and posting it clears the screen.
				if(cursor!=null&&cursor.getCount()>0){
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){
						DairyDraftsBean mDraftsBean = new DairyDraftsBean();
						// Each row maps three columns by name: _id to the bean id, dairy_content
						// to its HTML content and save_time to its date.
						mDraftsBean.setId(cursor.getString(cursor.getColumnIndex("_id")));
						mDraftsBean.setContent(cursor.getString(cursor.getColumnIndex("dairy_content")));
						mDraftsBean.setDate(cursor.getString(cursor.getColumnIndex("save_time")));
						list.add(mDraftsBean);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The list rides in msg.obj; REFRESH_VIEW is queued before the dialog is dismissed, so
			// the rows appear first.
			myHandler.obtainMessage(REFRESH_VIEW, list).sendToTarget();
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);  
		}
	}
	
	private class DeleteDairyDraftsThread extends Thread{
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "草稿删除中...";
			myHandler.sendMessage(msg);
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DairyDraftsBean> list = new ArrayList<DairyDraftsBean>(mListDailys);
			
			try {
				// A failed delete is only logged; the list is still reloaded below, so it shows
				// what the store holds.
				contentResolver.delete(Store.DairyDraftsColumns.CONTENT_URI, "_id = ? ", new String[]{id});
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				list.clear();
				if(cursor!=null){
					cursor.close();
					cursor =null;
				}
				cursor = contentResolver.query(Store.DairyDraftsColumns.CONTENT_URI, null, "user_id = ? ",new String[]{IBoolooApplication.mUserBean.getId()}, null);
				if(cursor!=null&&cursor.getCount()>0){
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){
						DairyDraftsBean mDraftsBean = new DairyDraftsBean();
						mDraftsBean.setId(cursor.getString(cursor.getColumnIndex("_id")));
						mDraftsBean.setContent(cursor.getString(cursor.getColumnIndex("dairy_content")));
						mDraftsBean.setDate(cursor.getString(cursor.getColumnIndex("save_time")));
						list.add(mDraftsBean);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The toast is posted to the UI thread, since this code runs on the worker.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(DairyDraftsActivity.this, "网络不给力哦!");
					}
				});
			}
			// Posted even when the query failed, in which case the list is empty, so the screen
			// still refreshes and the dialog closes.
			myHandler.obtainMessage(REFRESH_VIEW, list).sendToTarget();
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG); 
			
		}
	}
	
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REFRESH_VIEW:
				try {
					// The worker's filled copy is taken here. The adapter is attached on the first
					// refresh; later refreshes only notify it.
					mListDailys.clear();
					mListDailys.addAll((List<DairyDraftsBean>) msg.obj);
					if(adapter ==null){
						adapter = new MyAdapter();
						mListViewDiaryDrafts.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					// Any earlier dialog is closed and dropped before a new non-cancellable one is
					// shown with the text from msg.obj.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(DairyDraftsActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String)msg.obj);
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
			case NOTIFY_LISTVIEW_CHANGE:
				
				// Refreshes the rows and then ends the pull-to-refresh indicator; the cast
				// requires the list view to be a PullToRefreshListView.
				try {
					if (adapter != null && mListViewDiaryDrafts != null) {
						adapter.notifyDataSetChanged();
					}
					((PullToRefreshListView) mListViewDiaryDrafts).onRefreshComplete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	private class MyAdapter extends BaseAdapter {
		/**
		 * Loads each image path found in a draft's HTML and scales it so its longer side is at
		 * most 100dp. With 100dp at 300px, a 1200x600 bitmap gets bounds 300x150, while smaller
		 * images keep their own size.
		 */
		Html.ImageGetter imageGetterFilePath = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String filePath) {
				Bitmap bitmap=Utils.read_pic(filePath, 10);
				Drawable d=new BitmapDrawable(bitmap);
				int w=d.getIntrinsicWidth();
				int h=d.getIntrinsicHeight();
				int wh_mx=Math.max(w, h);
				int mx=Utils.dp2px(100, DairyDraftsActivity.this);
				if(wh_mx>mx){
					w=w*mx/wh_mx;
					h=h*mx/wh_mx;
				}
				d.setBounds(0, 0, w,h);
				return d;
			}
		};

		@Override
		public int getCount() {
			return mListDailys == null ? 0 : mListDailys.size();
		}

		/**
		 * Returns the position, not the bean; getView reads mListDailys directly.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Null observers are ignored instead of being passed to the base class.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// A recycled row view is reused; only a missing one is inflated.
			if (convertView == null) {
				convertView = ((LayoutInflater) (getSystemService(LAYOUT_INFLATER_SERVICE)))
						.inflate(
								R.layout.list_item_dairy_drafts,
								null);
			}
			// The two text views are looked up again on every call.
			HolderView holderView = new HolderView();
			holderView.mTextViewContent = (TextView) convertView.findViewById(R.id.textview_item_dairy_drafts_content);
			holderView.mTextViewDate = (TextView) convertView.findViewById(R.id.textview_item_dairy_drafts_time);
			
			try {
				DairyDraftsBean dairyDraftsBean = mListDailys.get(position);
				// Content is rendered from HTML with the image getter above, and the saved time is
				// formatted by TimeDateHelper.getDateStyle4.
				holderView.mTextViewContent.setText(Html.fromHtml(dairyDraftsBean.getContent(), imageGetterFilePath, null));
				holderView.mTextViewDate.setText(TimeDateHelper.getDateStyle4(dairyDraftsBean.getDate()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Holds the content and date views of one list row.
	 */
	private class HolderView {
		private TextView mTextViewContent;
		private TextView mTextViewDate;
	}
}
