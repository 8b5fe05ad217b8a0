/*
 * Hosts the app's main screen: a tab host of four embedded screens driven by a row of five radio
 * buttons, with a sliding side menu attached over the content. The middle button has no tab and
 * instead launches a separate posting screen. On creation it restores the signed-in user and the
 * cookie store from saved state when needed. It then fetches unread-notice counts for a badge
 * popup and checks for a newer app version on background threads, handing results back to the main
 * thread through runOnUiThread or a Handler. Most widgets live in static fields, so the static
 * setTab works only after onCreate has filled them.
 */
package com.android.dream.ibooloo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.MyCookie;
import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.IDialogEvent;
import com.android.dream.ibooloo.view.TextViewAlertDialog;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/**
 * Serves as the checked-change listener for all five tab buttons; the buttons' selected flag and
 * drawables, not only the radio check, carry the visible highlight.
 */
public class MainTabActivity extends RootTabActivity implements
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Static so setTab can restyle the buttons without an instance; they stay null until onCreate
	 * assigns them.
	 */
	public static RadioButton mRadioButtonHome;
	public static RadioButton mRadioButtonMessage;
	public static RadioButton mRadioButtonPost;
	public static RadioButton mRadioButtonDiarywall;
	public static RadioButton mRadioButtonMore;
	private static TabHost mTabHost;
	private static RadioGroup group;
	private static Resources resources;
	private static Context mContext;

	/**
	 * Static so setTab can change its touch mode, letting only the home tab open the menu with a
	 * full-screen swipe.
	 */
	public static SlidingMenu slidemenu;
	
	/**
	 * Message codes handled by myHandler; REFRESH_VIEW is received but does nothing.
	 */
	protected static final int CHECK_UPDATE_RESULT = 0;
	private static final int REFRESH_VIEW = 1 ;
	private static final int SHOW_PROGRESS_DIALOG = 2 ;
	private static final int DISMISS_PROGRESS_DIALOG = 3 ;
	/**
	 * Replaced on every SHOW_PROGRESS_DIALOG, so at most one progress dialog is held at a time.
	 */
	private ProgressDialog mProgressDialog ;
	/**
	 * Written by the update-check thread and read in myHandler on the main thread once
	 * CHECK_UPDATE_RESULT arrives.
	 */
	private String message;
	private boolean isHadUpdate;

	/**
	 * Counts from the last successful getNotice call; totalNotice is their sum and keeps its old
	 * value when a response has no result.
	 */
	public static int totalNotice = 0;
	public static int systemNotice = 0;
	public static int letteredNotice = 0;
	public static int followedNotice = 0;
	public static int atedNotice = 0;
	public static int remarketNotice = 0;

	/**
	 * Badge popup over the message button that shows totalNotice; built once in onCreate.
	 */
	public static PopupWindow mPopupWindowNotice;
	public static TextView mTextViewNoticeNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tab_activity);
		Log.d("IBOOLOO", "*****main tab activity onCreate()");
		resources = getResources();
		mContext = this;

		// The content slides aside leaving 100 px visible, while the menu layer behind it does not
		// scroll (scale 0) and fades by 0.35.
		slidemenu = new SlidingMenu(this);
		slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidemenu.setBehindScrollScale(0.0f);
		slidemenu.setBehindOffset(100);
		slidemenu.setFadeDegree(0.35f);
		slidemenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidemenu.setMenu(R.layout.slide_menu_activity);

		mRadioButtonHome = (RadioButton) findViewById(R.id.radio_button0);
		mRadioButtonMessage = (RadioButton) findViewById(R.id.radio_button1);
		mRadioButtonPost = (RadioButton) findViewById(R.id.radio_button2);
		mRadioButtonDiarywall = (RadioButton) findViewById(R.id.radio_button3);
		mRadioButtonMore = (RadioButton) findViewById(R.id.radio_button4);

		// Each button reports through onCheckedChanged, which is called for both the newly checked
		// and the newly unchecked button.
		mRadioButtonHome.setOnCheckedChangeListener(this);
		mRadioButtonMessage.setOnCheckedChangeListener(this);
		mRadioButtonPost.setOnCheckedChangeListener(this);
		mRadioButtonDiarywall.setOnCheckedChangeListener(this);
		mRadioButtonMore.setOnCheckedChangeListener(this);
		
		group = (RadioGroup) findViewById(R.id.main_radio);

		mTabHost = getTabHost();

		// Only four tabs are added, tagged one, two, four and five at indexes 0 to 3; the post
		// button in the middle of the row has no tab, so the last two buttons' row positions
		// differ from their tab indexes.
		mTabHost.addTab(mTabHost
				.newTabSpec("one")
				.setIndicator("one")
				.setContent(new Intent(this, HomeMainActivity.class)));

		mTabHost.addTab(mTabHost
				.newTabSpec("two")
				.setIndicator("two")
				.setContent(new Intent(this, MessageMainActivity.class)));
		
		mTabHost.addTab(mTabHost
				.newTabSpec("four")
				.setIndicator("four")
				.setContent(new Intent(this, DairywallMainActivity.class)));

		mTabHost.addTab(mTabHost
				.newTabSpec("five")
				.setIndicator("five")
				.setContent(new Intent(this, MoreActivity.class)));

		// Highlights home at start; no tab switch is needed because the first tab added, home, is
		// the one shown.
		mRadioButtonHome.setSelected(true);
		
		// Posts a show request and then a dismiss request for the progress dialog to myHandler.
		GetAdvertisementThread getAdv = new GetAdvertisementThread();
		getAdv.start();

		// A non-null bundle means the activity is being recreated; the user bean is always
		// restored, but the cookies only when the application's store is null, so a live store is
		// never overwritten.
		if (savedInstanceState != null) {
			try {
				IBoolooApplication.mUserBean = savedInstanceState
						.getParcelable("USER");

				if (IBoolooApplication.mCookieStore == null) {
					IBoolooApplication.mCookieStore = new BasicCookieStore();

					// If saving failed before this list was stored, it is null here, the loop
					// throws, and the catch leaves the new store empty.
					List<MyCookie> mMyCookies = savedInstanceState
							.getParcelableArrayList("COOKIESTORE");

					for (int i = 0; i < mMyCookies.size(); i++) {
						MyCookie mMyCookie = mMyCookies.get(i);
						// The store needs real Cookie objects, so each parcelable copy is rebuilt
						// field by field.
						BasicClientCookie mBasicClientCookie = new BasicClientCookie(
								mMyCookie.getName(), mMyCookie.getValue());
						mBasicClientCookie.setComment(mMyCookie.getComment());
						mBasicClientCookie.setDomain(mMyCookie.getDomain());
						mBasicClientCookie.isExpired(new Date());
						// The expiry arrives as the Date.toString() text written in
						// onSaveInstanceState and is parsed back here, so both sides must keep
						// that format. A session cookie's is null and stays so.
						mBasicClientCookie.setExpiryDate(mMyCookie.getExpiryDate() == null ? null : new Date(mMyCookie
								.getExpiryDate()));
						mBasicClientCookie.setPath(mMyCookie.getPath());
						mBasicClientCookie.setSecure(mMyCookie.isSecure());
						mBasicClientCookie.setValue(mMyCookie.getValue());
						mBasicClientCookie.setVersion(mMyCookie.getVersion());

						IBoolooApplication.mCookieStore
								.addCookie(mBasicClientCookie);
					}

					Log.d("IBOOLOO", "****Main tab activity-->onCreate()---cookie store size="
							+ IBoolooApplication.mCookieStore.getCookies().size());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Inflated without a parent, so the popup's wrap-content size comes from the badge view
		// itself.
		LayoutInflater mLayoutInflater = (LayoutInflater) MainTabActivity.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.popupwindow_notice, null);
		mTextViewNoticeNum = (TextView) view.findViewById(R.id.textview_notice);

		mPopupWindowNotice = new PopupWindow(view,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Non-focusable, so the popup takes no key events and the back key still reaches
		// dispatchKeyEvent.
		mPopupWindowNotice.setFocusable(false);
		mPopupWindowNotice.update();
		mPopupWindowNotice.setBackgroundDrawable(new BitmapDrawable());


		// Keeps network calls off the main thread; the update check starts only after the notice
		// fetch returns, so this thread never runs the two at once.
		new Thread(new Runnable() {

			@Override
			public void run() {
				getNotice();
				
				CheckSoftwareUpdateThread thread = new CheckSoftwareUpdateThread();
				thread.start();		
			}
		}).start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("IBOOLOO", "*****main tab activity onSaveInstanceState()");

		// The user is stored first, so if reading the cookie store throws, the bundle still has
		// the user but no COOKIESTORE list.
		try {
			outState.putParcelable("USER", IBoolooApplication.mUserBean);

			List<Cookie> mCookies = IBoolooApplication.mCookieStore
					.getCookies();
			ArrayList<MyCookie> mMyCookies = new ArrayList<MyCookie>();

			// Each HttpClient cookie is copied into a parcelable MyCookie, since a Bundle can only
			// hold parcelable values, not plain Cookie objects.
			for (int i = 0; i < mCookies.size(); i++) {
				MyCookie mMyCookie = new MyCookie();
				Cookie mCookie = mCookies.get(i);
				mMyCookie.setComment(mCookie.getComment());
				mMyCookie.setCommentURL(mCookie.getCommentURL());
				mMyCookie.setDomain(mCookie.getDomain());
				mMyCookie.setExpired(mCookie.isExpired(new Date()));
				// A session cookie has no expiry date; it is kept as null.
				mMyCookie.setExpiryDate(mCookie.getExpiryDate() == null ? null : mCookie.getExpiryDate().toString());
				mMyCookie.setName(mCookie.getName());
				mMyCookie.setPath(mCookie.getPath());
				mMyCookie.setPersistent(mCookie.isPersistent());
				mMyCookie.setSecure(mCookie.isSecure());
				mMyCookie.setValue(mCookie.getValue());
				mMyCookie.setVersion(mCookie.getVersion());

				mMyCookies.add(mMyCookie);
			}

			outState.putParcelableArrayList("COOKIESTORE", mMyCookies);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("****main tab activity destroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking is paired: onResume and onPause each report to the agent.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button is handled; the matching unchecked call is ignored, as is
		// the one fired when the post button is unchecked below.
		if (isChecked) {
			// Each non-post choice first resets all five buttons to the normal color and drawable,
			// and the switch below then highlights the chosen one. A post choice skips the reset,
			// so the current tab keeps its highlight while the post screen opens.
			if (buttonView.getId() != R.id.radio_button2) {
				mRadioButtonHome.setSelected(false);
				mRadioButtonMessage.setSelected(false);
				mRadioButtonPost.setSelected(false);
				mRadioButtonDiarywall.setSelected(false);
				mRadioButtonMore.setSelected(false);
				
				mRadioButtonHome.setTextColor(getResources().getColor(
						R.color.tab_text_color_normal));
				mRadioButtonMessage.setTextColor(getResources().getColor(
						R.color.tab_text_color_normal));
				mRadioButtonPost.setTextColor(getResources().getColor(
						R.color.tab_text_color_normal));
				mRadioButtonDiarywall.setTextColor(getResources().getColor(
						R.color.tab_text_color_normal));
				mRadioButtonMore.setTextColor(getResources().getColor(
						R.color.tab_text_color_normal));

				mRadioButtonMessage.setCompoundDrawablesWithIntrinsicBounds(null,
						resources.getDrawable(R.drawable.button_messenger_normal),
						null, null);
				mRadioButtonHome.setCompoundDrawablesWithIntrinsicBounds(null,
						resources.getDrawable(R.drawable.button_home_normal), null,
						null);
				mRadioButtonPost.setCompoundDrawablesWithIntrinsicBounds(null,
						resources.getDrawable(R.drawable.button_post_normal), null,
						null);
				mRadioButtonDiarywall.setCompoundDrawablesWithIntrinsicBounds(null,
						resources.getDrawable(R.drawable.button_diarywall_normal),
						null, null);
				mRadioButtonMore.setCompoundDrawablesWithIntrinsicBounds(null,
						resources.getDrawable(R.drawable.button_more_normal), null,
						null);
			} else {
				// The post button only opens a new screen, so it never stays checked
				mRadioButtonPost.setChecked(false);
			}
		
			// Home, message and diary wall refresh the notice badge on a new thread; the more tab
			// and the post button do not.
			if(buttonView.getId() == R.id.radio_button0 || 
					buttonView.getId() == R.id.radio_button1 ||
					buttonView.getId() == R.id.radio_button3) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						getNotice();
					}
				}).start();		
			}

			// Tabs are chosen by tag, so tags four and five reach indexes 2 and 3. Home and diary
			// wall get a white background; message and more get a gray one.
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				mTabHost.setCurrentTabByTag("one");
				mTabHost.setBackgroundColor(getResources().getColor(R.color.white));

				mRadioButtonHome.setSelected(true);
				mRadioButtonHome.setTextColor(getResources().getColor(
						R.color.tab_text_color_selected));
				mRadioButtonHome.setCompoundDrawablesWithIntrinsicBounds(
						null,
						resources.getDrawable(R.drawable.button_home_press), null,
						null);

				break;

			case R.id.radio_button1:
				mTabHost.setCurrentTabByTag("two");
				mTabHost.setBackgroundResource(R.drawable.bg_gray);

				mRadioButtonMessage.setSelected(true);
				mRadioButtonMessage.setTextColor(getResources().getColor(
						R.color.tab_text_color_selected));
				mRadioButtonMessage.setCompoundDrawablesWithIntrinsicBounds(
						null,
						resources.getDrawable(R.drawable.button_messenger_press),
						null, null);

				break;

			// Opens the posting screen without changing tab; the button was already unchecked
			// above.
			case R.id.radio_button2:
				Intent mIntent = new Intent();
				mIntent.setClass(MainTabActivity.this, PostDiaryActivity.class);
				MainTabActivity.this.startActivity(mIntent);

				break;
			case R.id.radio_button3:
				mTabHost.setCurrentTabByTag("four");
				mTabHost.setBackgroundColor(getResources().getColor(R.color.white));

				mRadioButtonDiarywall.setSelected(true);
				mRadioButtonDiarywall.setTextColor(getResources().getColor(
						R.color.tab_text_color_selected));
				mRadioButtonDiarywall.setCompoundDrawablesWithIntrinsicBounds(
						null,
						resources.getDrawable(R.drawable.button_diarywall_press),
						null, null);

				break;
			case R.id.radio_button4:
				mTabHost.setCurrentTabByTag("five");

				mRadioButtonMore.setSelected(true);
				mRadioButtonMore.setTextColor(getResources().getColor(
						R.color.tab_text_color_selected));
				mRadioButtonMore.setCompoundDrawablesWithIntrinsicBounds(
						null,
						resources.getDrawable(R.drawable.button_more_press), null,
						null);

				mTabHost.setBackgroundResource(R.drawable.bg_gray);

				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Switches tab and highlight from outside the listener, with position counted along the button
	 * row: 0 home, 1 message, 2 post, 3 diary wall, 4 more. All the static fields it uses are set
	 * in onCreate, so that must have run first. It does not check any radio button or change text
	 * colors, and it also sets the side menu's touch mode.
	 */
	public static void setTab(int position) {
		if (position != 2) {
			mTabHost.setCurrentTab(position);

			mRadioButtonHome.setSelected(false);
			mRadioButtonMessage.setSelected(false);
			mRadioButtonPost.setSelected(false);
			mRadioButtonDiarywall.setSelected(false);
			mRadioButtonMore.setSelected(false);

			mRadioButtonMessage.setCompoundDrawablesWithIntrinsicBounds(null,
					resources.getDrawable(R.drawable.button_messenger_normal),
					null, null);
			mRadioButtonHome.setCompoundDrawablesWithIntrinsicBounds(null,
					resources.getDrawable(R.drawable.button_home_normal), null,
					null);
			mRadioButtonPost.setCompoundDrawablesWithIntrinsicBounds(null,
					resources.getDrawable(R.drawable.button_post_normal), null,
					null);
			mRadioButtonDiarywall.setCompoundDrawablesWithIntrinsicBounds(null,
					resources.getDrawable(R.drawable.button_diarywall_normal),
					null, null);
			mRadioButtonMore.setCompoundDrawablesWithIntrinsicBounds(null,
					resources.getDrawable(R.drawable.button_more_normal), null,
					null);
		}

		switch (position) {
		case 0:
			mTabHost.setCurrentTabByTag("one");

			mRadioButtonHome.setSelected(true);
			mRadioButtonHome.setCompoundDrawablesWithIntrinsicBounds(
					null,
					resources.getDrawable(R.drawable.button_home_press), null,
					null);

			// Only home enables the full-screen swipe for the side menu; every other position
			// turns swiping off.
			slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

			break;
		case 1:
			mTabHost.setCurrentTabByTag("two");

			mRadioButtonMessage.setSelected(true);
			mRadioButtonMessage.setCompoundDrawablesWithIntrinsicBounds(
					null,
					resources.getDrawable(R.drawable.button_messenger_press),
					null, null);

			slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

			break;
		// Post opens its screen through the stored context and, as in the listener, leaves the
		// current highlight as it was.
		case 2:
			Intent mIntent = new Intent();
			mIntent.setClass(mContext, PostDiaryActivity.class);
			mContext.startActivity(mIntent);
			
			slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			
			break;
		case 3:
			mTabHost.setCurrentTabByTag("four");

			mRadioButtonDiarywall.setSelected(true);
			mRadioButtonDiarywall.setCompoundDrawablesWithIntrinsicBounds(
					null,
					resources.getDrawable(R.drawable.button_diarywall_press),
					null, null);

			slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			
			break;
		case 4:
			mTabHost.setCurrentTabByTag("five");

			mRadioButtonMore.setSelected(true);
			mRadioButtonMore.setCompoundDrawablesWithIntrinsicBounds(
					null,
					resources.getDrawable(R.drawable.button_more_press), null,
					null);

			slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			
			break;

		default:
			break;
		}
	}

	public static void hideTabBar() {
	}

	public static void showTabBar() {
	}

	/**
	 * Makes a blocking network call, so it runs on worker threads, then posts the badge update to
	 * the main thread. The response must be a JSON object whose result object holds the five
	 * counts as numeric strings; for example 2, 1, 0, 3 and 0 give a totalNotice of 6, which the
	 * badge then shows. Any network or parse error is caught and skips the badge update.
	 */
	public void getNotice() {
		try {
			String result = WrapperInterFace.getNotice(MainTabActivity.this);

			// A null or result-less response leaves the static counts as they were, and the badge
			// below still shows the old total.
			if (result != null && result.contains("result")) {
				JSONObject responseJsonObject = new JSONObject(result);
				JSONObject jsonObjectResult = (JSONObject) responseJsonObject
						.get("result");

				systemNotice = Integer.parseInt(jsonObjectResult
						.getString("be_system_lettered"));
				letteredNotice = Integer.parseInt(jsonObjectResult
						.getString("be_lettered"));
				followedNotice = Integer.parseInt(jsonObjectResult
						.getString("be_followed"));
				atedNotice = Integer.parseInt(jsonObjectResult
						.getString("be_ated"));
				remarketNotice = Integer.parseInt(jsonObjectResult
						.getString("be_remarked"));

				totalNotice = systemNotice + letteredNotice + followedNotice
						+ atedNotice + remarketNotice;
			}

			System.out.println("****total notice=" + totalNotice);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mTextViewNoticeNum.setText(totalNotice + "");

					// A positive total shows the popup anchored to the message button, moved right
					// by the value Utils.dp2px returns for 44 and by the value it returns for -54
					// vertically; zero hides a showing popup.
					if (totalNotice > 0) {
						// A closed screen's window can no longer hold the popup.
						if (mPopupWindowNotice != null && !isFinishing()) {
							mPopupWindowNotice.showAsDropDown(
									findViewById(R.id.radio_button1),
									Utils.dp2px(44, MainTabActivity.this),
									Utils.dp2px(-54, MainTabActivity.this));
						}
					} else {
						if (mPopupWindowNotice != null
								&& mPopupWindowNotice.isShowing()) {
							mPopupWindowNotice.dismiss();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		System.out.println("4--------------------" + event.getKeyCode()
				+ "---------------------" + event.getAction());

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			TextViewAlertDialog textViewAlertDialog = new TextViewAlertDialog(
					this, "提示", "您确定要退出吗？", dialogEventExit);
			textViewAlertDialog.show();

		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Confirming the exit prompt finishes this activity; cancelling does nothing.
	 */
	private IDialogEvent dialogEventExit = new IDialogEvent() {

		@Override
		public void doEvent(String... strings) {
			try {
				MainTabActivity.this.finish();		

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void doCancelEvent() {

		}
	};

	/**
	 * Opens the app's download page in whichever app handles a view intent for that address.
	 */
	private IDialogEvent dialogEventSoftwareUpdate = new IDialogEvent() {

		@Override
		public void doEvent(String... strings) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri
						.parse("http://app.sample-diary.example/download/android_last");
				intent.setData(content_url);
				MainTabActivity.this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void doCancelEvent() {

		}
	};
	

	/**
	 * Clears the flag and change log before each check, so a failed check cannot show an earlier
	 * result. It fetches the latest version info, compares it with the installed version name, and
	 * on an exception shows a network toast on the main thread. After the try block it posts
	 * CHECK_UPDATE_RESULT and then DISMISS_PROGRESS_DIALOG, which myHandler handles in that order.
	 */
	private class CheckSoftwareUpdateThread extends Thread {

		@Override
		public void run() {
			super.run();

			isHadUpdate = false ;
			message = "" ;
			
			String result ;

			try{                                                   
				result = WrapperInterFace.getSoftwareInfo(MainTabActivity.this, "android");

				if(result != null && !"".equals(result) && result.contains("result")){
					JSONObject responseJsonObject = new JSONObject(result);
					JSONObject infoJsonObject = (JSONObject) responseJsonObject.get("result");

					String version = infoJsonObject.getString("version") ;
					message = infoJsonObject.getString("change_log") ;
					String currentVersion = Utils.getAPKVersionName(MainTabActivity.this) ;

					// Versions compare number by number, e.g. "1.10" > "1.9".
					if(Utils.compareVersion(version, currentVersion)>0){
						// Set only after the change log was read and the versions compared, so the
						// dialog appears only when the whole response parsed.
						isHadUpdate = true ;
					}   

				}
			}catch(Exception e){
				e.printStackTrace();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(MainTabActivity.this, "网络不给力哦!");					
					}
				});	
			}

			myHandler.sendEmptyMessage(CHECK_UPDATE_RESULT) ;
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG) ;
		}

	}
	
	/**
	 * Created on the main thread without a looper argument, so its messages run there in the order
	 * sent and may touch views.
	 */
	private Handler myHandler = new Handler(){

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch(msg.what){
			case CHECK_UPDATE_RESULT:

				try{
					// Reads the fields that the update thread wrote before it sent this message.
					if(isHadUpdate){
						AlertDialog alertDialog = new AlertDialog.Builder(MainTabActivity.this)
						.setTitle("发现新版本").setMessage(message)
						.setPositiveButton("升级", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try{
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									Uri content_url = Uri
											.parse("http://app.sample-diary.example/download/android_last");
									intent.setData(content_url);
									MainTabActivity.this.startActivity(intent);

								}catch(Exception e){
									e.printStackTrace();
								}
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).create();

						alertDialog.show();

					}
				}catch(Exception e){
					e.printStackTrace();
				}

				break ;

			case REFRESH_VIEW:
				break ;

			case SHOW_PROGRESS_DIALOG:
				if(mProgressDialog!=null){
					// 对话框是否打开的状态，要先关闭，再清除原先对象，下边在从新new
					if(mProgressDialog.isShowing()) {
						mProgressDialog.dismiss() ;
					}
					mProgressDialog = null ;
				}

				// The prompt text is taken from msg.obj, which must be a String.
				mProgressDialog = new ProgressDialog(MainTabActivity.this) ;

				mProgressDialog.setIndeterminate(true); //设置progressdialog为不确定进度，不显示具体的值
				mProgressDialog.setCancelable(false);     //设置progressdialog是否可以按退回按键取消
				mProgressDialog.setMessage((String) msg.obj) ; //设置提示信息
				mProgressDialog.show() ;

				break ;

			case DISMISS_PROGRESS_DIALOG:

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break ;
			}

		}
	};
	
	/**
	 * Sends a show request immediately followed by a dismiss; because myHandler handles them in
	 * order, the progress dialog is dismissed right after it appears.
	 */
	private class GetAdvertisementThread extends Thread {

		@Override
		public void run() {
			super.run();
			
			Message message = new Message() ;
			message.what = SHOW_PROGRESS_DIALOG ;
			message.obj = "数据下载中..." ;
			myHandler.sendMessage(message) ;
             

			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG) ;

		}

	};
	
}
