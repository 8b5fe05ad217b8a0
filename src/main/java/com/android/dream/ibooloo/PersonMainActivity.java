/*
 * Shows one user's page: a pull-to-refresh list of diary posts for one of that user's topics, a
 * list header with the user's name, intro and face, and a sliding side menu that lists the user's
 * topics. onCreate builds the views and starts GetUserDiaryThread, which in turn loads the user
 * info (only when the page is another user's), the viewed user's topics, the signed-in user's own
 * topics and a page of posts for the selected topic. Workers parse JSON from WrapperInterFace into
 * copies of the shared lists and pass them to the UI thread through myHandler or Utils.showList.
 * Tapping a menu topic clears the posts and reloads. Pulling up appends the next page, while
 * pulling down or tapping the refresh icon merges the newest page into the head of the list. On
 * another user's page, a topic whose fid is "0" can be subscribed into one of the viewer's own
 * topics, chosen in a wheel picker.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.DailyBean;
import com.android.dream.ibooloo.model.TopicBean;
import com.android.dream.ibooloo.model.UserBean;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.WheelOptionMain;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonMainActivity extends RootActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Values of Message.what sent to myHandler, so that view changes asked for by worker threads
	 * run on the UI thread.
	 */
	private final static int REFRESH_VIEW=1;
	private final static int SHOW_PROGRESS_DIALOG=2;
	private final static int DISMISS_PROGRESS_DIALOG=3;
	private final static int REFRESH_TOPIC_LISTVIEW=4;
	private final static int NOTIFY_LISTVIEW_CHANGE_DAILY=5;
	private final static int SET_USER_INFO=6;
	/**
	 * Request code for CreateNewTopicActivity; onActivityResult reloads the topics only for this
	 * code combined with RESULT_OK.
	 */
	private final static int REQUEST_CODE_ADD_TOPIC=11;
	
	private TextView mTextViewTitle,mTextViewCreateTopic;
	private ImageView mImageViewBack,mImageViewRefresh,mImageViewSubscription;
	private LinearLayout mLinearLayoutDailys;
	private SlidingMenu slidemenu;
	private ListView mListViewTopics;
	
	
	/**
	 * offset is read only by GetUserDiaryRefreshThread, and nothing in this class changes it from
	 * 0, so that thread always asks for the newest page; limit is the page size for both diary
	 * requests.
	 */
	private int offset=0,limit=20;
	/**
	 * timeLine and isUserId are passed unchanged to every getUserDiaryList call.
	 */
	private String timeLine="sender";
	private boolean isUserId=false;
	/**
	 * Holds the id of the topic whose posts are listed, and is also sent as TOPICID. It starts as
	 * the signed-in user's id and is replaced by a topic id when GetUserDiaryThread resolves
	 * topicChoosePosition or a menu topic is tapped. Like userId below, its initializer reads
	 * IBoolooApplication.mUserBean while the activity is being constructed, so that bean must
	 * already be set.
	 */
	private String id=IBoolooApplication.mUserBean.getId();
	private RelativeLayout relativeLayoutBottom;
	private ProgressDialog mProgressDialog;
	
	private PullToRefreshListView mListViewDiary;
	private MyAdapter adapterDaily;
	private SmartImageView mImageViewFace;
	private LinearLayout mLinearLayoutUser;
	
	public static String INTENT_KEY_USER_ID="user_id";
	private TextView mTextViewChooseTopic;
	private TextView mTextViewUserName;
	private TextView mTextViewUserIntro;
	private TextView mTextViewTopicInfo;
	private View mListViewHead;
	
	/**
	 * Whose page this is; onCreate overwrites this default with the intent extra.
	 */
	private String userId=IBoolooApplication.mUserBean.getId();
	/**
	 * On the signed-in user's own page onCreate swaps this for the application's bean; otherwise
	 * GetUserDiaryThread fills it. It feeds the header, the profile screen extras and the self
	 * checks in onClick and REFRESH_VIEW.
	 */
	public UserBean userBean=new UserBean();
	/**
	 * Backing list of MyAdapter. Workers only read copies of it and hand the filled copy on.
	 */
	private List<DailyBean>mListDailys=new ArrayList<DailyBean>();
	/**
	 * The viewed user's topics shown in the side menu. Its contents are replaced only in the
	 * REFRESH_TOPIC_LISTVIEW case of myHandler, on the UI thread.
	 */
	private List<TopicBean>mListTopics=new ArrayList<TopicBean>();
	
	/**
	 * The signed-in user's own topics. mListTopicName holds their names in the same order, so one
	 * picker position indexes both lists.
	 */
	private List<TopicBean>mListTopicsUser=new ArrayList<TopicBean>();
	
	/**
	 * Index into mListTopicsUser chosen in the subscription picker; SubscriptionTopicThread reads
	 * it.
	 */
	private int topicChoosePostionUsr=0;
	private List<String>mListTopicName=new ArrayList<String>();
	
	/**
	 * Index into mListTopics of the topic being shown. It survives topic reloads, so after a
	 * reload the same position is selected again, even if a different topic now sits there.
	 */
	private int topicChoosePosition=0;
	/**
	 * True when the page is not the signed-in user's. onCreate and onItemClick also pass it to
	 * GetUserDiaryThread as isLoadUserInfo, so user info is fetched only for other users.
	 */
	private boolean isOtherUser=false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_main_activity);
		try{
			// getStringExtra returns null rather than throwing when the extra is absent, and the
			// comparison further down calls equalsIgnoreCase on userId, so callers must supply
			// INTENT_KEY_USER_ID.
			userId=getIntent().getStringExtra(INTENT_KEY_USER_ID);
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Must run first: the adapter below is set on the list view initViews finds, and the
		// header has to be added before that adapter is set.
		initViews();
		 //LOAD LISTVIEW DAILY
        if(adapterDaily==null){
        	adapterDaily=new MyAdapter();
        	mListViewDiary.setAdapter(adapterDaily);
        }
		// onCreate runs on the UI thread, so runOnUiThread runs the block below at once. The
		// placeholder row is therefore removed again before the first layout, which leaves an
		// empty list showing the refreshing indicator.
		mListDailys.add(new DailyBean());
        adapterDaily.notifyDataSetInvalidated();   
        runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				mListViewDiary.setRefreshing(); 
				mListDailys.clear();
				adapterDaily.notifyDataSetChanged();
			}
		});
      //CHECK IF THIS USER IS MY SELF
        if(userId.equalsIgnoreCase(IBoolooApplication.mUserBean.getId())){
        	mTextViewCreateTopic.setText("+ 创建新主题");
        	isOtherUser=false;
        	userBean=IBoolooApplication.mUserBean;
        }else{        	
        	mTextViewCreateTopic.setText("");
        	isOtherUser=true;
        }
		new GetUserDiaryThread(isOtherUser).start();
	}
	
   
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// One switch on the clicked view's id; any exception is printed and swallowed, so a
		// failing click leaves the screen as it was.
		try{
			Intent intent=new Intent();
			switch (v.getId()) {
			case R.id.textview_create_new_topic:
				// The create label is emptied on other users' pages but keeps its listener, so
				// this check is what stops it from acting there.
				if(!isOtherUser){
					slidemenu.toggle();
					intent.setClass(PersonMainActivity.this, CreateNewTopicActivity.class);
					startActivityForResult(intent, REQUEST_CODE_ADD_TOPIC);
				}
				break;
			// The three header views all open the same profile screen, passing userBean as a
			// Parcelable.
			case R.id.textview_user_name:
			case R.id.linearlayout_user:
			case R.id.textview_user_intro:
				intent.setClass(PersonMainActivity.this, PersonalInformationActivity.class);
				Bundle mBundle=new Bundle();
				mBundle.putParcelable(PersonalInformationActivity.INTENT_KEY_USER_BEAN, userBean);
				intent.putExtras(mBundle);
				startActivity(intent);
				break;
			case R.id.textview_choose_topic:			
				slidemenu.toggle();
				break;
			case R.id.textview_topic_info:
				// Compares userBean's id, not userId, with the signed-in id to pick the topic
				// screen; both get id, the topic currently shown.
				if(userBean.getId().equalsIgnoreCase(IBoolooApplication.mUserBean.getId())){
					intent.setClass(PersonMainActivity.this, TopicInformationActivity.class);
					intent.putExtra("TOPICID", id);
					startActivity(intent);
				}else{
					intent.setClass(PersonMainActivity.this, TopicInformationOtherActivity.class);
					intent.putExtra("TOPICID", id);
					startActivity(intent);
				}
				break;
			case R.id.imageview_back:
				 finish();
				break;	
			case R.id.imageview_subscription:
				// The picker lists the signed-in user's topic names; the position chosen there
				// later indexes mListTopicsUser.
				showOptionPicker(PersonMainActivity.this, mListTopicName, v,1);
				break;
			case R.id.imageview_refresh:
				// Starts the indicator, then the merge worker, whose NOTIFY_LISTVIEW_CHANGE_DAILY
				// message ends it.
				runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						mListViewDiary.setRefreshing();
					}
				});	
				new GetUserDiaryRefreshThread().start();				
				break;
			default:
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from topic creation reloads the menu topics; the posts are left
		// as they are.
		if(resultCode==RESULT_OK){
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		System.out.println("****item click position="+position);
		try{
			switch (parent.getId()) {
			case R.id.listview_topic:
				// The topic menu has no header rows, so position indexes mListTopics directly.
				topicChoosePosition=position;
				this.id=mListTopics.get(position).getId();
				if("1".equalsIgnoreCase(mListTopics.get(position).getLevel())){
					mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.index_private_icon, 0);
				}else{
					mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}							
				mTextViewTitle.setText(mListTopics.get(position).getName());
				// Clearing here, before the worker starts, leaves its copy empty, so its page
				// request starts at offset 0.
				mListDailys.clear();
				adapterDaily.notifyDataSetChanged();
				// The new topic may have more pages than the last one.
				mListViewDiary.setMode(PullToRefreshBase.Mode.BOTH);
				slidemenu.toggle();
				mListViewDiary.gotop();
				runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						mListViewDiary.setRefreshing();
					}
				});
				// Reloads the topics as well, then resolves id again from topicChoosePosition in
				// the fresh list; user info is fetched again only on another user's page.
				new GetUserDiaryThread(isOtherUser).start();						
				break;
			case android.R.id.list:
				Intent intent=new Intent();
				intent.setClass(PersonMainActivity.this, DailyViewActivity.class);
				// Positions count two rows above the first diary, one of them the header added in
				// initViews, so position 2 maps to mListDailys index 0.
				intent.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID, mListDailys.get(position-2).getId());
				startActivity(intent);	
				break;
			default:
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initViews(){
		//MAIN
		mListViewDiary=(PullToRefreshListView)findViewById(R.id.listview_my_diary);
		mListViewDiary.setOnItemClickListener(this);
		// The two directions do different work: pulling down merges the newest page, and pulling
		// up appends the page after the posts already held. Pull-up passes false, so it never
		// fetches user info again.
		mListViewDiary.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetUserDiaryRefreshThread().start();					
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetUserDiaryThread(false).start();
			}
		});
		     
		mTextViewChooseTopic=(TextView)findViewById(R.id.textview_choose_topic);
		mTextViewTopicInfo=(TextView)findViewById(R.id.textview_topic_info);
		
        //MEUN
		slidemenu=new SlidingMenu(this);
		slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidemenu.setBehindScrollScale(0.0f);
		slidemenu.setBehindOffset(100);
		slidemenu.setFadeDegree(0.35f);
		slidemenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidemenu.setMenu(R.layout.slide_menu_activity);
		// The topic list and create label live in the menu layout, so they are found through
		// slidemenu.getMenu() rather than the activity.
		mListViewTopics=(ListView)slidemenu.getMenu().findViewById(R.id.listview_topic);
		mTextViewCreateTopic=(TextView)slidemenu.getMenu().findViewById(R.id.textview_create_new_topic);
		mListViewTopics.setOnItemClickListener(this);
		
		//LAYOUT
		mLinearLayoutDailys=(LinearLayout)findViewById(R.id.linearlayout_dailys);
		mTextViewTitle=(TextView)findViewById(R.id.textview_title);
		mImageViewBack=(ImageView)findViewById(R.id.imageview_back);
		mImageViewRefresh=(ImageView)findViewById(R.id.imageview_refresh);
		mImageViewSubscription=(ImageView)findViewById(R.id.imageview_subscription);
		relativeLayoutBottom=(RelativeLayout)findViewById(R.id.relativelayout_person_main_bottom);
		//LISTVIEW HEAD
		mListViewHead=LayoutInflater.from(this).inflate(R.layout.list_item_head_person_main_activity, null);
		mTextViewUserName=(TextView)mListViewHead.findViewById(R.id.textview_user_name);
		mTextViewUserIntro=(TextView)mListViewHead.findViewById(R.id.textview_user_intro);
		mImageViewFace=(SmartImageView)mListViewHead.findViewById(R.id.imageview_face);
		mLinearLayoutUser=(LinearLayout)mListViewHead.findViewById(R.id.linearlayout_user);		
		
		mTextViewChooseTopic.setOnClickListener(this);
		mTextViewCreateTopic.setOnClickListener(this);
		mTextViewTopicInfo.setOnClickListener(this);
		mLinearLayoutUser.setOnClickListener(this);
		mImageViewBack.setOnClickListener(this);
		mImageViewRefresh.setOnClickListener(this);
		mImageViewSubscription.setOnClickListener(this);
		mTextViewUserName.setOnClickListener(this);
		mTextViewUserIntro.setOnClickListener(this);
		TextPaint tp=mTextViewUserName.getPaint();
		tp.setFakeBoldText(true);
		
		// Done before onCreate sets the adapter: on older Android versions a ListView refuses
		// headers once an adapter is set.
		mListViewDiary.addHeaderView(mListViewHead);
	}
	
	public void showOptionPicker(Activity context,List<String>selected,View v,int type) {
	      // A full-width popup 260 px high; WheelOptionMain gets the popup and the inflated view,
	      // then is given v and the names to show.
	      final PopupWindow dialog = new PopupWindow(context.findViewById(R.id.imageview_subscription), ViewGroup.LayoutParams.MATCH_PARENT, 260);
	      LayoutInflater inflaters = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	      View view = inflaters.inflate(R.layout.wheel_option_layout, null);
	      final WheelOptionMain main = new WheelOptionMain(dialog,view);
	      main.showOptionPicker(context, v,selected);
	      Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
	      Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);	      
	      btn_sure.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	            try {
	               // The chosen position is saved before the worker starts because the worker
	               // reads it. dismiss runs after the try, so the popup closes even when reading
	               // the choice throws.
	               main.getChosenOption();
	               topicChoosePostionUsr=main.getChoosePosition();
	               new SubscriptionTopicThread().start();
	            } catch (Exception e) {
	               e.printStackTrace();
	            }
	            dialog.dismiss();
	         }
	      });
	      btn_cancel.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	            dialog.dismiss();
	         }
	      });
	   }
	
	//ADAPTER FOR DAILY
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Rows map one to one onto mListDailys; the header rows added through addHeaderView
			// are not counted here.
			return mListDailys==null?0:mListDailys.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the bean; onItemClick reads mListDailys itself.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Skips the superclass call for a null observer.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused, but every child view is looked up again on each call because
			// the holder is never stored on the row.
			View view=null;
			if (convertView == null) {
				view=((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_diary_face_big, null);
			}else{
				view=convertView;
			}
			final HolderView holderView = new HolderView();
			holderView.mImageViewFace=(SmartImageView)view.findViewById(R.id.imageview_item_face);
			holderView.mTextViewNameAndTopic=(TextView)view.findViewById(R.id.textview_item_name_and_topic);
			holderView.mTextViewContent=(TextView)view.findViewById(R.id.textview_item_diary_content);
			holderView.mTextViewTime=(TextView)view.findViewById(R.id.textview_item_diary_time);
			holderView.mTextViewFavorite=(TextView)view.findViewById(R.id.textview_item_favortite);
			holderView.mTextViewRetweet=(TextView)view.findViewById(R.id.textview_item_retweet);
			holderView.mTextViewComment=(TextView)view.findViewById(R.id.textview_item_comment);
			holderView.mImageViewFavorite=(ImageView)view.findViewById(R.id.imageview_item_favorite);
			holderView.mImageViewRetweet=(ImageView)view.findViewById(R.id.imageview_item_retweet);
			holderView.mImageViewComment=(ImageView)view.findViewById(R.id.imageview_item_comment);
			holderView.mImageViewPicture=(SmartImageView)view.findViewById(R.id.imageview_item_picture);
			
			holderView.mLinearLayoutDailyParent=(LinearLayout)view.findViewById(R.id.linearlayout_daily_parent);
			holderView.mTextViewNameAndTopicParent=(TextView)view.findViewById(R.id.textview_item_name_and_topic_parent);
			holderView.mTextViewContentParent=(TextView)view.findViewById(R.id.textview_item_diary_content_parent);
			holderView.mTextViewTimeParent=(TextView)view.findViewById(R.id.textview_item_diary_time_parent);
			holderView.mTextViewCommentParent=(TextView)view.findViewById(R.id.textview_item_comment_parent);
			holderView.mTextViewRetweetParent=(TextView)view.findViewById(R.id.textview_item_retweet_parent);
			holderView.mImageViewPictureParent=(SmartImageView)view.findViewById(R.id.imageview_item_picture_parent);
			try{
				holderView.mTextViewNameAndTopic.getPaint().setFakeBoldText(true);
				holderView.mTextViewNameAndTopicParent.getPaint().setFakeBoldText(true);
				// Each visibility below is set in both branches because a reused row keeps
				// whatever visibility its previous item left.
				DailyBean dailyBean=mListDailys.get(position);
				holderView.mTextViewNameAndTopic.setText(dailyBean.getUserName()+" | "+dailyBean.getChannelName()+":");
				holderView.mTextViewTime.setText(dailyBean.getMsgAt());
				holderView.mTextViewFavorite.setText(dailyBean.getClike());
				holderView.mTextViewRetweet.setText(dailyBean.getCretweet());
				holderView.mTextViewComment.setText(dailyBean.getCremark());
				String content=dailyBean.getContent();
				if(content.contains("<img src=\"")&&content.contains("\" /></a></div>")){		
					holderView.mImageViewPicture.setVisibility(View.VISIBLE);
					// The +10 skips the length of <img src=". For content <a><img src="p/q.jpg"
					// /></a></div> the URL is p/q.jpg and the file name q.jpg, which is only
					// printed. Only the first image is taken.
					String picUrl=content.substring(content.indexOf("<img src=\"")+10, content.indexOf("\" /></a></div>"));						
					String fileName=picUrl.substring(picUrl.lastIndexOf("/")+1);				
					System.out.println("***pic url ="+picUrl+", file name="+fileName);
					Utils.load_thumb(holderView.mImageViewPicture, picUrl);								
				}else{
					holderView.mImageViewPicture.setVisibility(View.GONE);
				}
				// Picture markup is removed first, then the HTML becomes styled text and
				// underlines are stripped; the picture itself shows in mImageViewPicture.
				holderView.mTextViewContent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(dailyBean.getContent()))));
				
				// Hidden only when the raw content is blank after trimming.
				if("".equalsIgnoreCase(dailyBean.getContent().trim())){
					holderView.mTextViewContent.setVisibility(View.GONE);
				}else{
					holderView.mTextViewContent.setVisibility(View.VISIBLE);
				}
				try{
					// A repost shows the reposted post in the nested block and hides the outer
					// favorite and retweet counters; the comment counter stays visible.
					if(dailyBean.getParentDailyBean()!=null){
						holderView.mLinearLayoutDailyParent.setVisibility(View.VISIBLE);
						holderView.mTextViewFavorite.setVisibility(View.GONE);
						holderView.mTextViewRetweet.setVisibility(View.GONE);
						holderView.mImageViewFavorite.setVisibility(View.GONE);
						holderView.mImageViewRetweet.setVisibility(View.GONE);
						DailyBean parentDailyBean=dailyBean.getParentDailyBean();						
						holderView.mTextViewNameAndTopicParent.setText(parentDailyBean.getUserName()+" | "+parentDailyBean.getChannelName()+":");
						holderView.mTextViewTimeParent.setText(parentDailyBean.getMsgAt());
						holderView.mTextViewRetweetParent.setText(parentDailyBean.getCretweet());
						holderView.mTextViewCommentParent.setText(parentDailyBean.getCremark());
						String content2=parentDailyBean.getContent();
						if(content2.contains("<img src=\"")&&content2.contains("\" /></a></div>")){		
							holderView.mImageViewPictureParent.setVisibility(View.VISIBLE);
							String picUrl2=content2.substring(content2.indexOf("<img src=\"")+10, content2.indexOf("\" /></a></div>"));						
							String fileName2=picUrl2.substring(picUrl2.lastIndexOf("/")+1);				
							System.out.println("***pic url ="+picUrl2+", file name="+fileName2);
							Utils.load_thumb(holderView.mImageViewPictureParent, picUrl2);								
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
				}catch(Exception e){
					e.printStackTrace();
				}
				Utils.load_face(holderView.mImageViewFace, dailyBean.getUserFace());				
			}catch(Exception e){
				e.printStackTrace();
			}
			return view;
		}
	}
	
	/**
	 * Child views of one diary row; the fields ending in Parent belong to the nested block of a
	 * reposted post.
	 */
	private class HolderView{
		private TextView mTextViewNameAndTopic;
		private TextView mTextViewContent;
		private TextView mTextViewTime;
		private SmartImageView mImageViewPicture;
		private ImageView mImageViewFavorite,mImageViewRetweet,mImageViewComment;
		private TextView mTextViewFavorite,mTextViewRetweet,mTextViewComment;
		private SmartImageView mImageViewFace;
		
		private LinearLayout mLinearLayoutDailyParent;
		private TextView mTextViewNameAndTopicParent;
		private TextView mTextViewContentParent;
		private TextView mTextViewTimeParent;
		private TextView mTextViewCommentParent;
		private TextView mTextViewRetweetParent;
		private SmartImageView mImageViewPictureParent;
		
	}

	//(list topic)
	private class GetTopicsThread extends Thread{
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<TopicBean> listTopics = new ArrayList<TopicBean>(mListTopics);
			// Reloads only the viewed user's topics, used after a new topic is created, behind a
			// non-cancelable progress dialog.
			Message msg = new Message();
    		msg.what = SHOW_PROGRESS_DIALOG;
    		msg.obj = "数据获取中...";
    		myHandler.sendMessage(msg);
			try{
				String result=WrapperInterFace.getTopics(PersonMainActivity.this, userId);
				if(result!=null&&!"".equals(result)){
					JSONObject mJSONObject=new JSONObject(result);
					JSONArray jsonArray=(JSONArray)mJSONObject.get("result");
					// The clear comes after the request and the cast. If either throws, the copy
					// still holds the old topics and the menu keeps them; a failure partway
					// through the loop leaves the topics parsed so far.
					listTopics.clear();				
					for(int i=0;i<jsonArray.length();i++){					
						TopicBean topicBean=new TopicBean();
						JSONObject jsonObjectTopic=(JSONObject)jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));
						listTopics.add(topicBean);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Utils.showTost(PersonMainActivity.this, "网络不给力哦!");
					}
				});			
			}
			// Posted before the dismiss message; the handler runs messages from one thread in
			// order.
			myHandler.obtainMessage(REFRESH_TOPIC_LISTVIEW, listTopics).sendToTarget();
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	private class MyAdapterTopic extends BaseAdapter{
		@Override
		public int getCount() {
			return mListTopics==null?0:mListTopics.size();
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
			View view=null;
			if (convertView == null) {
				view=((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_topic, null);
			}else{
				view=convertView;
			}
			final HolderViewTopic holderView = new HolderViewTopic();
			holderView.mTextViewTopicNamic=(TextView)view.findViewById(R.id.textview_item_topic_name);
			holderView.mImageViewPrivate=(ImageView)view.findViewById(R.id.imageview_private);;
			try{			
				TopicBean topicBean=mListTopics.get(position);
				holderView.mTextViewTopicNamic.setText(topicBean.getName());
				if("1".equalsIgnoreCase(topicBean.getLevel())){
					// A level of "1" marks a private topic. INVISIBLE, unlike GONE, keeps the
					// icon's space so names stay aligned.
					holderView.mImageViewPrivate.setVisibility(View.VISIBLE);
				}else{
					holderView.mImageViewPrivate.setVisibility(View.INVISIBLE);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return view;
		}
	}
	private class HolderViewTopic{
		private TextView mTextViewTopicNamic;
		private ImageView mImageViewPrivate;
	}
	
	//(refresh listview)
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		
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
	
	/**
	 * Loads a page for the current topic in order: optional user info, the viewed user's topics,
	 * the signed-in user's topics, the topic id, then the posts. Each step has its own catch, so a
	 * failure in one does not stop the later ones.
	 */
	private class GetUserDiaryThread extends Thread{
		/**
		 * When false the user info request is skipped, but SET_USER_INFO is still sent.
		 */
		private boolean isLoadUserInfo;		
		public GetUserDiaryThread(boolean isLoadUserInfo) {
			this.isLoadUserInfo=isLoadUserInfo;
		}
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			final List<TopicBean> listTopics = new ArrayList<TopicBean>(mListTopics);
			try{
				if(isLoadUserInfo){
					String result=WrapperInterFace.getUserInfo(PersonMainActivity.this, userId);
					// A failed or empty response leaves userBean unchanged, and the header then
					// shows whatever it held before.
					if(result!=null&&!"".equals(result)){
						JSONObject mJSONObject=new JSONObject(result);
						JSONObject infoJsonObject=(JSONObject)mJSONObject.get("result");
						userBean.setFace(infoJsonObject.getString("face"));
						userBean.setName(infoJsonObject.getString("name"));
						userBean.setTimelineSenderCount(infoJsonObject.getString("timeline_sender_count"));
						userBean.setId(infoJsonObject.getString("id"));					
						userBean.setChannelCount(infoJsonObject.getString("channel_count"));
						userBean.setFollowCount(infoJsonObject.getString("follower_count"));
						userBean.setTags(infoJsonObject.getString("tags"));
						userBean.setUserFollowerCount(infoJsonObject.getString("user_follower_count"));
						userBean.setUserFollowingCount(infoJsonObject.getString("user_following_count"));
						userBean.setIntro(infoJsonObject.getString("intro"));
						userBean.setEmail(infoJsonObject.getString("email"));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			myHandler.sendEmptyMessage(SET_USER_INFO);
			
			try{
				//LIST TOPIC											
				String result=WrapperInterFace.getTopics(PersonMainActivity.this, userId);
				if(result!=null&&!"".equals(result)){
					JSONObject mJSONObject=new JSONObject(result);
					JSONArray jsonArray=(JSONArray)mJSONObject.get("result");
					listTopics.clear();			
					for(int i=0;i<jsonArray.length();i++){					
						TopicBean topicBean=new TopicBean();
						JSONObject jsonObjectTopic=(JSONObject)jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));
						listTopics.add(topicBean);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Utils.showTost(PersonMainActivity.this, "网络不给力哦!");
					}
				});			
			}
			// Posted before REFRESH_VIEW further down, so when REFRESH_VIEW looks up the title,
			// mListTopics already holds these topics.
			myHandler.obtainMessage(REFRESH_TOPIC_LISTVIEW, listTopics).sendToTarget();
			try{
				//LIST TOPIC						
				String result=WrapperInterFace.getTopics(PersonMainActivity.this, IBoolooApplication.mUserBean.getId());
				if(result!=null&&!"".equals(result)){
					JSONObject mJSONObject=new JSONObject(result);
					JSONArray jsonArray=(JSONArray)mJSONObject.get("result");
					mListTopicsUser.clear();	
					mListTopicName.clear();
					for(int i=0;i<jsonArray.length();i++){					
						TopicBean topicBean=new TopicBean();
						JSONObject jsonObjectTopic=(JSONObject)jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));
						mListTopicsUser.add(topicBean);
						mListTopicName.add(jsonObjectTopic.getString("name"));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				// If the fresh list has no entry at topicChoosePosition, get throws, the catch
				// prints it and id keeps its old value; on the very first load that old value is
				// the signed-in user's id.
				id=listTopics.get(topicChoosePosition).getId();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			try{
				//LIST DIARY											
				String result=WrapperInterFace.getUserDiaryList(PersonMainActivity.this, id,list.size(), limit, timeLine, isUserId);
				if(result!=null&&!"".equals(result)){
					JSONObject mJSONObject=new JSONObject(result);
					JSONObject jsonObjectTweets=(JSONObject)mJSONObject.get("result");
					JSONArray jsonArray=(JSONArray)jsonObjectTweets.get("tweets");
					for(int i=0;i<jsonArray.length();i++){
						DailyBean dailyBean=new DailyBean();
						JSONObject jsonObjectTweet=(JSONObject)jsonArray.get(i);					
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
						try{
							if(jsonObjectTweet.has("parent")){							
								DailyBean parentDailyBean=new DailyBean();
								JSONObject jsonObject2=(JSONObject)jsonObjectTweet.get("parent");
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
						}catch (Exception e) {
							e.printStackTrace();
						}									
						list.add(dailyBean);
					}
					// An empty page turns off pull-up until a topic tap sets Mode.BOTH again,
					// while pull-down still works.
					if(jsonArray.length()==0){
						runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								mListViewDiary.onRefreshComplete();		
								mListViewDiary.setMode(PullToRefreshBase.Mode.PULL_FROM_START);		
							}
						});		
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Utils.showTost(PersonMainActivity.this, "网络不给力哦!");
					}
				});			
			}
			// Runs on both success and failure, so the refresh indicator always stops.
			runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					mListViewDiary.onRefreshComplete();
				}
			});		
			Utils.showList(PersonMainActivity.this, mListDailys, list, adapterDaily);
			// REFRESH_VIEW updates the title, the private icon and the subscribe button for the
			// selected topic.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	private class GetUserDiaryRefreshThread extends Thread{
		@Override
		public void run() {
			super.run();
			// The worker fills a copy; the UI thread takes it and tells the adapter in one step.
			final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
			try{
				//LIST DIARY											
				String result=WrapperInterFace.getUserDiaryList(PersonMainActivity.this, id,offset, limit, timeLine, isUserId);
				if(result!=null&&!"".equals(result)){
					JSONObject mJSONObject=new JSONObject(result);
					JSONObject jsonObjectTweets=(JSONObject)mJSONObject.get("result");
					JSONArray jsonArray=(JSONArray)jsonObjectTweets.get("tweets");
					int i,j;
					// Merges the newest page into the head of the list. Each returned tweet i
					// is looked up from index i onward. If it is absent, it is inserted at i. The
					// first tweet already held stops the loop. Example: held [C,B,A], returned
					// [E,D,C,...] gives [E,C,B,A], then [E,D,C,B,A], and C at j=2 stops it with
					// i=2.
					for(i=0;i<jsonArray.length();i++){
						JSONObject jsonObjectTweet=(JSONObject)jsonArray.get(i);
						// The search starts at i because indices below i hold tweets inserted
						// earlier in this same loop.
						for(j=i;j<list.size();j++){
							if(list.get(j).getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))){
								break;
							}
						}
						System.out.println("***mlistdaily size="+list.size()+",j="+j);
						if(j==list.size()){
							DailyBean dailyBean=new DailyBean();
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
							try{
								if(jsonObjectTweet.has("parent")){							
									DailyBean parentDailyBean=new DailyBean();
									JSONObject jsonObject2=(JSONObject)jsonObjectTweet.get("parent");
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
							}catch (Exception e) {
								e.printStackTrace();
							}																		
							list.add(i, dailyBean);
						}else{
							break;
						}
					}
					// When every returned tweet was new, the held posts may not join up with them,
					// so everything after them is dropped. Held [C,B,A] and returned [F,E,D] give
					// [F,E,D,C,B,A], then [F,E,D]. An empty page leaves i at 0 and the list as it
					// was.
					if(i==jsonArray.length()&&i!=0){
						list.subList(i, list.size()).clear();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Utils.showTost(PersonMainActivity.this, "网络不给力哦!");
					}
				});			
			}
			Utils.showList(PersonMainActivity.this, mListDailys, list, adapterDaily);
			// This message also stops the refresh indicator started by a pull-down or the refresh
			// icon.
			myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE_DAILY);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	private class SubscriptionTopicThread extends Thread{		
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
    		msg.what = SHOW_PROGRESS_DIALOG;
    		msg.obj = "数据获取中...";
    		myHandler.sendMessage(msg);
			boolean isSuccessful=false;
			try{
				// Pairs the topic being viewed with the signed-in user's topic chosen in the
				// picker. Any exception, including an index out of range, leaves isSuccessful
				// false.
				String result=WrapperInterFace.subscriptionTopic(PersonMainActivity.this, mListTopics.get(topicChoosePosition).getId(), mListTopicsUser.get(topicChoosePostionUsr).getId());
				if(result!=null&&!"".equals(result)){
					JSONObject mJSONObject=new JSONObject(result);
					// Success only when the "result" string equals "true", ignoring case.
					String flag=mJSONObject.getString("result");
					if("true".equalsIgnoreCase(flag)){
						isSuccessful=true;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Gives this worker thread a Looper. The success message is posted to the UI thread,
			// while the failure message is shown directly from this thread.
			Looper.prepare();
			if(isSuccessful){
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						Utils.showTost(PersonMainActivity.this, "订阅主题成功");
						mImageViewSubscription.setVisibility(View.GONE);
						// Writing the fid keeps the button hidden on the next REFRESH_VIEW, which
						// shows it only while the fid is "0".
						mListTopics.get(topicChoosePosition).setFid(mListTopicsUser.get(topicChoosePostionUsr).getId());
					}
				});					
			}else{
				Utils.showTost(PersonMainActivity.this, "订阅主题失败");
			}
			// Sent on both outcomes, so the dialog opened above always gets a dismiss request.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the UI
	 * thread, so every case below runs there. Each case has its own catch.
	 */
	private Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					if (adapterDaily == null) {
						adapterDaily = new MyAdapter();
						mListViewDiary.setAdapter(adapterDaily);
					} else {
						adapterDaily.notifyDataSetChanged();
					}
					// Uses the saved index into the topics most recently delivered by
					// REFRESH_TOPIC_LISTVIEW.
					mTextViewTitle.setText(mListTopics.get(topicChoosePosition).getName());
					if("1".equalsIgnoreCase(mListTopics.get(topicChoosePosition).getLevel())){
						mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.index_private_icon, 0);
					}else{
						mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					// The subscribe button shows only when the topic's fid is "0" and the page is
					// not the signed-in user's, so it never shows on one's own page.
					if("0".equalsIgnoreCase(mListTopics.get(topicChoosePosition).getFid())&&!userBean.getId().equalsIgnoreCase(IBoolooApplication.mUserBean.getId())){
						mImageViewSubscription.setVisibility(View.VISIBLE);
					}else{
						mImageViewSubscription.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					// Replaces any earlier dialog so that only one is referenced. The dialog
					// cannot be cancelled by the user, so only DISMISS_PROGRESS_DIALOG closes it;
					// msg.obj must be a String.
					if (mProgressDialog != null) {
						if(mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(PersonMainActivity.this);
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
						// The reference is kept after dismissing; the next SHOW_PROGRESS_DIALOG
						// drops it.
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	            break;
			case REFRESH_TOPIC_LISTVIEW:
				try {
					// The worker's filled copy is taken here, where the list gets its new adapter.
					mListTopics.clear();
					mListTopics.addAll((List<TopicBean>) msg.obj);
					// A new MyAdapterTopic is set each time instead of notifying the old one; it
					// reads mListTopics directly.
					mListViewTopics.setAdapter(new MyAdapterTopic());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case NOTIFY_LISTVIEW_CHANGE_DAILY:
				try {
					if(adapterDaily!=null&&mListViewDiary!=null){
						adapterDaily.notifyDataSetChanged();
					}
					mListViewDiary.onRefreshComplete();	
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SET_USER_INFO:
				try {
					// userBean is either the application's bean on the own page or the one
					// GetUserDiaryThread filled.
					mTextViewUserName.setText(userBean.getName());
					mTextViewUserIntro.setText(userBean.getIntro());
					Utils.load_face(mImageViewFace, userBean.getFace());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};
}
