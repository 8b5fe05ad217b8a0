package com.android.dream.ibooloo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Menu of message categories. Each row shows an unread count held in static counters on
 * MainTabActivity. Tapping a row opens that category and clears its counter.
 */
public class MessageMainActivity extends RootActivity implements View.OnClickListener{
	private TextView mTextViewMyReply;
	private TextView mTextViewNoticeMe;
	private TextView mTextViewSubscriptionMe;
	private TextView mTextViewMyLove;
	private TextView mTextViewSystemNotice;
	private TextView mTextViewPrivateMessage;
	
	private TextView mTextViewMyReplyNum;
	private TextView mTextViewNoticeMeNum;
	private TextView mTextViewSubscriptionMeNum;
	private TextView mTextViewMyLoveNum;
	private TextView mTextViewSystemNoticeNum;
	private TextView mTextViewPrivateMessageNum;
	
	private LinearLayout mLinearLayoutMyReply;
	private LinearLayout mLinearLayoutNoticeMe;
	private LinearLayout mLinearLayoutSubscriptionMe;
	private LinearLayout mLinearLayoutMyLove;
	private LinearLayout mLinearLayoutSystemNotice;
	private LinearLayout mLinearLayoutPrivateMessage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_main_activity);
		initViews();
	}
	
	private void initViews(){
		mTextViewMyReply = (TextView)findViewById(R.id.textview_my_reply);
		mTextViewNoticeMe= (TextView)findViewById(R.id.textview_notice_me);
		mTextViewSubscriptionMe= (TextView)findViewById(R.id.textview_subscription_me);
		mTextViewMyLove= (TextView)findViewById(R.id.textview_my_love);
		mTextViewSystemNotice= (TextView)findViewById(R.id.textview_system_notice);
		mTextViewPrivateMessage= (TextView)findViewById(R.id.textview_private_message);
		
		mTextViewMyReplyNum= (TextView)findViewById(R.id.textview_my_reply_num);
		mTextViewNoticeMeNum= (TextView)findViewById(R.id.textview_notice_me_num);
		mTextViewSubscriptionMeNum= (TextView)findViewById(R.id.textview_subscription_me_num);
		mTextViewMyLoveNum= (TextView)findViewById(R.id.textview_my_love_num);
		mTextViewSystemNoticeNum= (TextView)findViewById(R.id.textview_system_notice_num);
		mTextViewPrivateMessageNum= (TextView)findViewById(R.id.textview_private_message_num);
		
		mLinearLayoutMyReply = (LinearLayout)findViewById(R.id.linearlayout_my_reply);
		mLinearLayoutNoticeMe = (LinearLayout)findViewById(R.id.linearlayout_notice_me);
		mLinearLayoutSubscriptionMe = (LinearLayout)findViewById(R.id.linearlayout_subscription_me);
		mLinearLayoutMyLove = (LinearLayout)findViewById(R.id.linearlayout_my_love);
		mLinearLayoutSystemNotice = (LinearLayout)findViewById(R.id.linearlayout_system_notice);
		mLinearLayoutPrivateMessage = (LinearLayout)findViewById(R.id.linearlayout_private_message);
		
		mLinearLayoutMyReply.setOnClickListener(this);
		mLinearLayoutNoticeMe.setOnClickListener(this);
		mLinearLayoutSubscriptionMe.setOnClickListener(this);
		mLinearLayoutMyLove.setOnClickListener(this);
		mLinearLayoutSystemNotice.setOnClickListener(this);
		mLinearLayoutPrivateMessage.setOnClickListener(this);
		
	}
	
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			if(MainTabActivity.systemNotice>0)
				mTextViewSystemNoticeNum.setText("+"+MainTabActivity.systemNotice);
			else
				mTextViewSystemNoticeNum.setText("");
			
			if(MainTabActivity.letteredNotice>0)
				mTextViewPrivateMessageNum.setText("+"+MainTabActivity.letteredNotice);
			else
				mTextViewPrivateMessageNum.setText("");
			
			if(MainTabActivity.atedNotice>0)
				mTextViewNoticeMeNum.setText("+"+MainTabActivity.atedNotice);
			else
				mTextViewNoticeMeNum.setText("");
			
			if(MainTabActivity.followedNotice>0)
				mTextViewSubscriptionMeNum.setText("+"+MainTabActivity.followedNotice);
			else
				mTextViewSubscriptionMeNum.setText("");
			
			// The reply row's badge is driven by remarketNotice, the same counter its click
			// handler clears.
			if(MainTabActivity.remarketNotice>0)
				mTextViewMyReplyNum.setText("+"+MainTabActivity.remarketNotice);
			else
				mTextViewMyReplyNum.setText("");
	
		}catch(Exception e ){
			e.printStackTrace();
		}
	}




	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
			case R.id.linearlayout_my_reply://回复我的
				// Each counter is zeroed before its list opens, so the total computed after the
				// switch already excludes it.
				MainTabActivity.remarketNotice = 0;
				intent.setClass(this, MyReplyActivity.class);		
				startActivity(intent);	
				break;
			case R.id.linearlayout_notice_me://提到我的
				MainTabActivity.atedNotice = 0;

				intent.setClass(this, MentionMeActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_subscription_me://关注我的
				MainTabActivity.followedNotice = 0;

				intent.setClass(this, SubscriptionMeActivity.class);
				startActivity(intent);
				break;
			// This row has no counter, so tapping it leaves every count as it was.
			case R.id.linearlayout_my_love:
				intent.setClass(this, MyLoveActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_system_notice:
				MainTabActivity.systemNotice = 0;
				intent.setClass(this, SystemNoticeActivity.class);
				startActivity(intent);
				break;
			case R.id.linearlayout_private_message:
				MainTabActivity.letteredNotice = 0;
				intent.setClass(this, PrivateMessageActivity.class);

				startActivity(intent);
				break;
		}
		// The total is rebuilt from all five counters after any click, even for an id no case
		// matches. The tab badge is set even at 0, so
		// unlike the row labels it shows "0" rather than a blank.
		MainTabActivity.totalNotice = MainTabActivity.remarketNotice + MainTabActivity.atedNotice + MainTabActivity.followedNotice +
				MainTabActivity.systemNotice + MainTabActivity.letteredNotice;
		MainTabActivity.mTextViewNoticeNum.setText(MainTabActivity.totalNotice+"");
		// The notice popup closes only once nothing is left unread, and only if it exists and is
		// showing.
		if(MainTabActivity.totalNotice<1 && MainTabActivity.mPopupWindowNotice != null && MainTabActivity.mPopupWindowNotice.isShowing()){
			MainTabActivity.mPopupWindowNotice.dismiss();
		}
	}
}
