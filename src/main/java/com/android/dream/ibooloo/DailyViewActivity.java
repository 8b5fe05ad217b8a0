/*
 * Shows one diary entry, picked by the id in the launching intent. Background threads call
 * WrapperInterFace, fill the shared dailyBean and the parent id fields, and post messages to
 * myHandler. The handler then updates the views on the main thread. The like, unlike and delete
 * threads each raise the progress dialog first, reset the shared isSuccessful flag, and fire a
 * fresh detail fetch on success so the counters redraw. A WebViewClient sends "image:" and "at:"
 * links to in-app screens and passes every other link to an external ACTION_VIEW intent.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.DailyBean;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.IDialogEvent;
import com.android.dream.ibooloo.view.TextViewAlertDialog;
import com.loopj.android.image.SmartImageView;

import org.json.JSONObject;

/**
 * Description:日记浏览页面
 * 
 */
public class DailyViewActivity extends RootActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Message codes for myHandler. They live in a separate space from the activity request codes
	 * below, so sharing the value 2 causes no clash.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int REQUEST_CODE_ADD_FAVORITE = 1;
	private static final int REQUEST_CODE_REPLY_DAILY = 2;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	/**
	 * Intent extra key under which callers pass the id of the diary to open.
	 */
	public static String INTENT_KEY_DAILY_ID = "daily_id";
	private WebView webView;
	private TextView mTextViewBack, mTextViewFavorite;
	private TextView mTextViewRetweet, mTextViewComment;
	private LinearLayout mLinearLayoutPictureParent;
	private SmartImageView mImageViewFace;
	private WebView webViewParent;
	private TextView mTextViewTime;
	private TextView mTextViewRetweetParent;
	private TextView mTextViewTimeParent;
	private ScrollView mScrollViewDailyView;
	private LinearLayout mLinearLayoutDailyParent;
	private TextView mTextViewNameAndTopicParent;
	private TextView mTextViewCommentParent;
	private TextView mTextViewContent, mTextViewNameAndTopic;
	private ImageView mTextViewReloadIcon, mTextViewFavoriteIcon;
	private ImageView mTextViewCommentIcon, mTextViewRetweetIcon;
	private ImageView mTextViewDeleteIcon, mImageViewComment,
			mImageViewRetweet, mImageViewFavorite;
	// pop界面
	private PopupWindow mPopupWindowDialog;
	private TextView mTextViewDialogDelete, mTextViewDialogCancel;

	/**
	 * CSS wrapper put around the raw HTML content of both the entry and its parent before they go
	 * to a WebView; COLOR_END closes the same document.
	 */
	private String COLOR_PREFIX = "<html><style>"
			+ "html{overflow-x:hidden;}"
			+ "body{overflow-x:hidden;text-align:left; color:#444; line-height:180%; letter-spacing:0.1em; word-wrap: break-word;}"
			+ "img { display: block;border:0;padding:0;margin:0;}"
			+ " a {word-wrap: break-word; color:#2495ce;cursor:pointer;text-decoration:none;}"
			+ " a:hover {color:#FFA07E;text-decoration: none;}"
			+ "p{padding:0;margin:0;border: 0;outline: 0;word-wrap: break-word;}"
			+ "span{margin: 0;padding: 0;border: 0;outline: 0;vrtical-align: baseline;word-wrap: break-word;}"
			+ "em, i{font-style:normal;}" + "h1{font-size:18px;}" + "</style><body>";
	private String COLOR_END = "</body></html>";
	/**
	 * Shared by the fetch thread, which writes it, and the handler and click code, which read it.
	 * It is created once, so fields from an earlier fetch stay until they are overwritten.
	 */
	private DailyBean dailyBean = new DailyBean();
	/**
	 * messageId comes from the intent and names every server call. parentmessageId is only set
	 * when a fetch response contains a "parent" object.
	 */
	private String messageId, parentmessageId;
	/**
	 * Each action thread resets this to false before its call and reads it afterwards to choose
	 * between the success toast and the error toast.
	 */
	private boolean isSuccessful = false;
	/**
	 * Replaced on every SHOW_PROGRESS_DIALOG, so at most one dialog built here is on screen at a
	 * time.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Handler created on the main thread, which lets worker threads trigger view updates safely.
	 * Its messages run in the order they are sent, so REFRESH_VIEW is handled before the
	 * DISMISS_PROGRESS_DIALOG that the fetch thread sends after it.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 处理获取的消息
			switch (msg.what) {
			// Copies dailyBean into the views. Any exception inside the outer try stops the
			// remaining steps; for example, a null level skips the avatar load and the scroll to
			// top.
			case REFRESH_VIEW:
				try {
					mTextViewNameAndTopic
							.setText(dailyBean.getUserName() + " | "
									+ dailyBean.getChannelName());
					mTextViewTime.setText(dailyBean.getMsgAt());
					mTextViewFavorite.setText(dailyBean.getClike());
					mTextViewRetweet.setText(dailyBean.getCretweet());
					mTextViewComment.setText(dailyBean.getCremark());

					System.out.println("*******reader like status="
							+ dailyBean.getReaderLikeStatus());
					// Reader like status "1" means already liked, which shows the red icon; any
					// other value, null included, shows the gray icon.
					if ("1".equals(dailyBean.getReaderLikeStatus())) {
						mImageViewFavorite
								.setImageResource(R.drawable.favorite_button_red);
					} else {
						mImageViewFavorite
								.setImageResource(R.drawable.favorite_button_gray);
					}
					try {
						// The delete button is disabled unless the logged-in user's id matches the
						// entry author's id, compared without regard to case.
						if (!IBoolooApplication.mUserBean.getId()
								.equalsIgnoreCase(dailyBean.getUserId())) {
							Utils.disable_image_btn(mTextViewDeleteIcon);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					webView.getSettings().setDefaultFontSize(16);
					webView.getSettings().setLoadWithOverviewMode(true);
					// The base URL lets relative image paths in the entry's HTML resolve against
					// the picture server.
					webView.loadDataWithBaseURL(
							"http://img.sample-diary.example/pic/get/", COLOR_PREFIX
									+ dailyBean.getContent() + COLOR_END,
							"text/html", "UTF-8", "");
					// An entry whose content is only whitespace hides the WebView instead of
					// showing an empty block.
					if ("".equalsIgnoreCase(dailyBean.getContent().trim())) {
						webView.setVisibility(View.GONE);
					} else {
						webView.setVisibility(View.VISIBLE);
					}
					try {
						// A repost (one with a parent bean) shows the parent block and hides or
						// disables its own like and retweet controls.
						if (dailyBean.getParentDailyBean() != null) {
							mLinearLayoutDailyParent.setVisibility(View.VISIBLE);
							mTextViewFavorite.setVisibility(View.GONE);
							mTextViewRetweet.setVisibility(View.GONE);
							mImageViewFavorite.setVisibility(View.GONE);
							mImageViewRetweet.setVisibility(View.GONE);
							Utils.disable_image_btn(mTextViewFavoriteIcon);
							Utils.disable_image_btn(mTextViewRetweetIcon);
							DailyBean bean = dailyBean.getParentDailyBean();
							mTextViewNameAndTopicParent.setText(bean
									.getUserName()
									+ " | "
									+ bean.getChannelName());
							mTextViewTimeParent.setText(bean.getMsgAt());
							mTextViewRetweetParent.setText(bean.getCretweet());
							mTextViewCommentParent.setText(bean.getCremark());
							// The parent's content uses an "about:blank" base, so relative image
							// paths in it do not resolve against the picture base URL.
							webViewParent.loadDataWithBaseURL("about:blank",
									COLOR_PREFIX + bean.getContent() + COLOR_END,
									"text/html", "UTF-8", "");
							webViewParent.getSettings().setDefaultFontSize(14);
							// A zero color is fully transparent, so the drawable set next shows
							// through behind the parent's HTML.
							webViewParent.setBackgroundColor(0);
							webViewParent
									.setBackgroundResource(R.drawable.parent_daily_bg);
						} else {
							mLinearLayoutDailyParent.setVisibility(View.GONE);
							mTextViewFavorite.setVisibility(View.VISIBLE);
							mTextViewRetweet.setVisibility(View.VISIBLE);
							mImageViewFavorite.setVisibility(View.VISIBLE);
							mImageViewRetweet.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Level "1" entries get their like and retweet controls hidden and disabled as
					// well, whether or not they have a parent.
					if (dailyBean.getLevel().equals("1")) {
						Utils.disable_image_btn(mTextViewFavoriteIcon);
						Utils.disable_image_btn(mTextViewRetweetIcon);
						mTextViewFavorite.setVisibility(View.GONE);
						mTextViewRetweet.setVisibility(View.GONE);
						mImageViewFavorite.setVisibility(View.GONE);
						mImageViewRetweet.setVisibility(View.GONE);
					}

					Utils.load_face(mImageViewFace, dailyBean.getUserFace());

					// Scrolls back to the top after every refresh, including the refetch that
					// follows a like or unlike.
					mScrollViewDailyView.fullScroll(ScrollView.FOCUS_UP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					// Any dialog still open is dismissed before a new one replaces it, so none is
					// left orphaned.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(DailyViewActivity.this);
					mProgressDialog.setIndeterminate(true);
					// Not cancelable, so the user can't dismiss it; it stays until a
					// DISMISS_PROGRESS_DIALOG message arrives. msg.obj must be a String.
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DISMISS_PROGRESS_DIALOG:
				try {
					// Only dismisses; the reference is kept and dropped on the next show.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	// 添加喜欢,提示对话框
	private IDialogEvent dialogEventAddFavorite = new IDialogEvent() {
		// Confirm callback that starts the like request.
		public void doEvent(String[] data) {
			new AddFavoriteThread().start();
			return;

		}

		public void doCancelEvent() {
			return;
		}
	};

	// 取消喜欢,提示对话框
		private IDialogEvent dialogEventRemoveFavorite = new IDialogEvent() {
			// Confirm callback from the "cancel like" prompt that starts the unlike request.
			public void doEvent(String[] data) {
				new RemoveFavoriteThread().start();
				return;

			}

			public void doCancelEvent() {
				return;
			}
		};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_view_activity);

		// Sets a permit-all StrictMode thread policy on the main thread, so disk or network calls
		// made there raise no StrictMode penalty.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			// A missing extra leaves messageId null, and the fetch below is still started with it.
			messageId = getIntent().getStringExtra(INTENT_KEY_DAILY_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		initViews();

		// Views must be bound before this fetch starts, because its handler messages write into
		// them.
		new GetMessageDetailThread().start();
	}

	/**
	 * Description:初始化View
	 */
	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);
		mTextViewFavorite = (TextView) findViewById(R.id.textview_favorite);
		mTextViewRetweet = (TextView) findViewById(R.id.textview_retweet);
		mTextViewComment = (TextView) findViewById(R.id.textview_comment);

		mTextViewTime = (TextView) findViewById(R.id.textview_diary_time);
		mTextViewContent = (TextView) findViewById(R.id.textview_content);
		mImageViewFace = (SmartImageView) findViewById(R.id.imageview_face);
		mImageViewFavorite = (ImageView) findViewById(R.id.imageview_favorite);
		mImageViewRetweet = (ImageView) findViewById(R.id.imageview_retweet);
		mImageViewComment = (ImageView) findViewById(R.id.imageview_comment);
		mTextViewNameAndTopic = (TextView) findViewById(R.id.textview_name_and_topic);

		mTextViewReloadIcon = (ImageView) findViewById(R.id.textview_refresh_icon);
		mTextViewFavoriteIcon = (ImageView) findViewById(R.id.textview_favorite_icon);
		mTextViewCommentIcon = (ImageView) findViewById(R.id.textview_comment_icon);
		mTextViewRetweetIcon = (ImageView) findViewById(R.id.textview_retweet_icon);
		mTextViewDeleteIcon = (ImageView) findViewById(R.id.textview_delete_icon);

		webView = (WebView) findViewById(R.id.webview);
		// Both WebViews use MyWebviewClient, so links inside the entry and inside its parent are
		// routed the same way.
		webView.setWebViewClient(new MyWebviewClient());

		mScrollViewDailyView = (ScrollView) findViewById(R.id.scrollview_daily_view);
		mTextViewRetweetParent = (TextView) findViewById(R.id.textview_retweet_parent);
		mTextViewCommentParent = (TextView) findViewById(R.id.textview_comment_parent);
		mTextViewTimeParent = (TextView) findViewById(R.id.textview_diary_time_parent);
		mLinearLayoutPictureParent = (LinearLayout) findViewById(R.id.linearlayout_pic_parent);

		webViewParent = (WebView) findViewById(R.id.webview_parent);
		mTextViewNameAndTopicParent = (TextView) findViewById(R.id.textview_name_and_topic_parent);
		mLinearLayoutDailyParent = (LinearLayout) findViewById(R.id.linearlayout_daily_parent);

		webViewParent.setWebViewClient(new MyWebviewClient());
		mTextViewBack.setOnClickListener(this);
		mTextViewReloadIcon.setOnClickListener(this);
		mTextViewFavoriteIcon.setOnClickListener(this);
		mTextViewCommentIcon.setOnClickListener(this);
		mTextViewRetweetIcon.setOnClickListener(this);
		mTextViewDeleteIcon.setOnClickListener(this);

		mImageViewComment.setOnClickListener(this);
		mTextViewNameAndTopic.setOnClickListener(this);
		mImageViewFavorite.setOnClickListener(this);
		mImageViewRetweet.setOnClickListener(this);

		mTextViewNameAndTopicParent.setOnClickListener(this);
		// These parent controls are looked up again by id; the listener is the same activity as
		// for the rest.
		findViewById(R.id.textview_retweet_parent).setOnClickListener(this);
		findViewById(R.id.textview_comment_parent).setOnClickListener(this);

		// pop界面
		View diaryMoreChooseView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.daily_view_delete_choose_dialog, null);
		mTextViewDialogDelete = (TextView) diaryMoreChooseView
				.findViewById(R.id.textview_dialog_delete);
		mTextViewDialogCancel = (TextView) diaryMoreChooseView
				.findViewById(R.id.textview_dialog_cancel);
		// Popup holding the delete and cancel choices. It takes focus and is dismissed on outside
		// touch; the empty BitmapDrawable background is what lets PopupWindow detect outside
		// touches and back presses.
		mPopupWindowDialog = new PopupWindow(diaryMoreChooseView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowDialog.setOutsideTouchable(true);
		mTextViewDialogDelete.setOnClickListener(this);
		mTextViewDialogCancel.setOnClickListener(this);

		// Fake bold is applied through the paint, so the author and channel line renders bold
		// without changing its typeface.
		TextPaint tp = mTextViewNameAndTopic.getPaint();
		tp.setFakeBoldText(true);
		mTextViewNameAndTopicParent.getPaint().setFakeBoldText(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent();
			switch (v.getId()) {
			// Each case builds its own intent from the shared empty Intent. Any exception, such as
			// a null parent bean on the parent name tap, is caught and printed.
			case R.id.textview_back:
				finish();
				break;
			case R.id.textview_name_and_topic:
				intent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID,
						dailyBean.getUserId());
				intent.setClass(DailyViewActivity.this,
						PersonMainActivity.class);
				startActivity(intent);
				break;
			case R.id.textview_name_and_topic_parent:
				intent.setClass(DailyViewActivity.this,
						PersonMainActivity.class);
				intent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID,
						dailyBean.getParentDailyBean().getUserId());
				startActivity(intent);
				break;
			case R.id.textview_retweet_parent:
				intent.putExtra(ReplyDailyActivity.INTENT_KEY_MESSAGE_ID,
						parentmessageId);
				intent.setClass(DailyViewActivity.this,
						RetweetDiaryActivity.class);
				startActivity(intent);
				break;
			case R.id.textview_comment_parent:
				intent.putExtra(ReplyListActivity.INTENT_KEY_MESSAGE_ID,
						parentmessageId);
				intent.setClass(DailyViewActivity.this, ReplyListActivity.class);
				startActivity(intent);
				break;
			case R.id.imageview_retweet:
			case R.id.textview_retweet_icon:
				intent.putExtra(ReplyDailyActivity.INTENT_KEY_MESSAGE_ID, messageId);
				intent.setClass(DailyViewActivity.this,
						RetweetDiaryActivity.class);
				startActivity(intent);
				break;
			case R.id.imageview_comment:
			case R.id.textview_comment:
				intent.putExtra(ReplyListActivity.INTENT_KEY_MESSAGE_ID,
						messageId);
				intent.setClass(DailyViewActivity.this, ReplyListActivity.class);
				startActivity(intent);
				break;
			case R.id.imageview_favorite:
			case R.id.textview_favorite_icon:
				// Liked entries ask for confirmation before the unlike runs. Unliked ones start
				// the like request at once, with no prompt.
				if ("1".equals(dailyBean.getReaderLikeStatus())) {
					TextViewAlertDialog mTextViewAlertDialog = new TextViewAlertDialog(
							DailyViewActivity.this,
							"提示",
							"确定取消喜欢吗？",dialogEventRemoveFavorite);
					mTextViewAlertDialog.show();
				} else {
					new AddFavoriteThread().start();
				}
				break;
			case R.id.textview_refresh_icon:
				new GetMessageDetailThread().start();
				break;
			// Started for a result so that onActivityResult can refetch once a reply is posted.
			case R.id.textview_comment_icon:
				intent.putExtra(ReplyDailyActivity.INTENT_KEY_MESSAGE_ID,
						messageId);
				intent.setClass(DailyViewActivity.this, ReplyDailyActivity.class);
				startActivityForResult(intent, REQUEST_CODE_REPLY_DAILY);
				break;
			// Anchors the choice popup at the bottom of the screen, centered horizontally; the
			// anchor view only supplies the window token.
			case R.id.textview_delete_icon:
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(
							(View) findViewById(R.id.textview_delete_icon),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				break;
			case R.id.textview_dialog_delete:
				// The delete request is started before the popup closes; the popup only needs
				// closing when it is showing.
				new DeleteDailyThread().start();
				if (mPopupWindowDialog != null) {
					if (mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}
				break;
			case R.id.textview_dialog_cancel:
				if (mPopupWindowDialog != null) {
					if (mPopupWindowDialog.isShowing()) {
						mPopupWindowDialog.dismiss();
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply, with RESULT_OK and the reply request code, triggers a refetch;
		// other results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_REPLY_DAILY:
				try {
					new GetMessageDetailThread().start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Description:获取指定日记详细信息
	 */
	private class GetMessageDetailThread extends Thread {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			super.run();

			// Raises the progress dialog through the handler before the network call, because this
			// code runs off the main thread.
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "日记获取中...";
			myHandler.sendMessage(msg);

			JSONObject jsonObject = null;
			JSONObject infoJsonObject = null;

			try {
				String result = WrapperInterFace.getMessageDetail(
						DailyViewActivity.this, messageId);
				// A null or empty response skips parsing, and dailyBean keeps its previous values
				// for the refresh sent below.
				if (result != null && !"".equals(result)) {
					jsonObject = new JSONObject(result);
					// The entry fields sit under the "result" object. A missing key makes
					// getString throw, which stops the remaining setters, leaves the bean partly
					// updated and shows the network toast.
					infoJsonObject = (JSONObject) jsonObject.get("result");
					dailyBean.setId(infoJsonObject.getString("id"));
					dailyBean.setDel(infoJsonObject.getString("del"));
					dailyBean.setLevel(infoJsonObject.getString("level"));
					dailyBean.setParentId(infoJsonObject
							.getString("parent_id"));
					dailyBean.setCremark(infoJsonObject.getString("cremark"));
					dailyBean.setCretweet(infoJsonObject.getString("cretweet"));
					dailyBean.setClike(infoJsonObject.getString("clike"));
					dailyBean.setReaderLikeStatus(infoJsonObject
							.getString("reader_like_status"));
					dailyBean.setMsgAt(infoJsonObject.getString("msg_at"));
					dailyBean.setContent(infoJsonObject.getString("content"));
					dailyBean.setUserId(infoJsonObject.getString("user_id"));
					dailyBean.setUserName(infoJsonObject.getString("user_name"));
					dailyBean.setUserFace(infoJsonObject.getString("user_face"));
					dailyBean.setChannelId(infoJsonObject
							.getString("channel_id"));
					dailyBean.setChannelName(infoJsonObject
							.getString("channel_name"));
					try {
						// The optional parent block has its own try, so a bad parent only drops
						// the parent and keeps the fields already copied for this entry.
						if (infoJsonObject.has("parent")) {
							DailyBean parentDailyBean = new DailyBean();
							jsonObject = (JSONObject) infoJsonObject
									.get("parent");
							parentDailyBean.setId(jsonObject.getString("id"));
							// Saved separately so the parent's retweet and comment taps know which
							// message to open.
							parentmessageId = jsonObject.getString("id");
							parentDailyBean
									.setDel(jsonObject.getString("del"));
							parentDailyBean.setLevel(jsonObject
									.getString("level"));
							parentDailyBean.setParentId(jsonObject
									.getString("parent_id"));
							parentDailyBean.setCremark(jsonObject
									.getString("cremark"));
							parentDailyBean.setCretweet(jsonObject
									.getString("cretweet"));
							parentDailyBean.setClike(jsonObject
									.getString("clike"));
							parentDailyBean.setReaderLikeStatus(jsonObject
									.getString("reader_like_status"));
							parentDailyBean.setMsgAt(jsonObject
									.getString("msg_at"));
							parentDailyBean.setContent(jsonObject
									.getString("content"));
							parentDailyBean.setUserId(jsonObject
									.getString("user_id"));
							parentDailyBean.setUserName(jsonObject
									.getString("user_name"));
							parentDailyBean.setUserFace(jsonObject
									.getString("user_face"));
							parentDailyBean.setChannelId(jsonObject
									.getString("channel_id"));
							parentDailyBean.setChannelName(jsonObject
									.getString("channel_name"));
							dailyBean.setParentDailyBean(parentDailyBean);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Parse or network failures show the toast, and the code still falls through to
				// the refresh and dismiss below.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(DailyViewActivity.this, "网络不给力哦!");
					}
				});
			}

			// Sent even after a failure, so the views redraw from whatever dailyBean holds and the
			// dialog always closes.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * Description:加我喜欢
	 */
	private class AddFavoriteThread extends Thread {
		@Override
		public void run() {
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "标记喜欢中...";
			myHandler.sendMessage(msg);

			// Failure is the default state: unless the server returns result "true", the toast
			// shows msgString.
			isSuccessful = false;
			String msgString = "网络不给力哦!";
			JSONObject jsonObject = null;
			try {
				String result = WrapperInterFace.favoriteMessage(
						DailyViewActivity.this, messageId);
				if (result != null && !"".equals(result)) {
					jsonObject = new JSONObject(result);
					// Responses are read in priority order. {"result":"true"} is a success. A
					// response without "result" but with "normal" shows that text. Anything else
					// keeps the default error text.
					if (jsonObject.has("result")) {
						String flag = jsonObject.getString("result");
						if ("true".equalsIgnoreCase(flag)) {
							isSuccessful = true;
						}
					} else if (jsonObject.has("normal")) {
						msgString = jsonObject.getString("normal");
						// Removes every "::" from the server message; for example, "a::b" is shown
						// as "ab".
						msgString = msgString.replace("::", "");
					}

					// 如果解析出错,表示添加此时失败
				}
			} catch (Exception e) {
				e.printStackTrace();
				msgString = "网络不给力哦!";
			}

			// The dialog is dismissed before the outcome toast, so the two do not overlap.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

			if (isSuccessful) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(DailyViewActivity.this, "标记喜欢成功");
					}
				});
				// A fresh fetch on success updates the like count and swaps the icon to red.
				new GetMessageDetailThread().start();
			} else {
				final String error = msgString;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(DailyViewActivity.this, error);
					}
				});
			}
		}
	}

	/**
	 * Description:删除日记
	 */
	private class DeleteDailyThread extends Thread {
		@Override
		public void run() {
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "删除日记中...";
			myHandler.sendMessage(msg);

			// The success flag is cleared before the call, so an exception or a missing "result"
			// key counts as failure.
			isSuccessful = false;
			JSONObject jsonObject = null;

			try {
				String result = WrapperInterFace.deleteDaily(
						DailyViewActivity.this, messageId);
				if (result != null && !"".equals(result)) {
					jsonObject = new JSONObject(result);
					String flag = jsonObject.getString("result");
					// Both "1" and "0" count as success; any other value, or a missing key, shows
					// the network toast.
					if ("1".equalsIgnoreCase(flag)
							|| ("0".equalsIgnoreCase(flag))) {
						isSuccessful = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

			if (isSuccessful) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(DailyViewActivity.this, "删除成功");
						// The deleted id is recorded on HomeMainActivity before this screen
						// finishes.
						HomeMainActivity.deleteMessageId = messageId;
						finish();
					}
				});
				new GetMessageDetailThread().start();
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(DailyViewActivity.this, "网络不给力哦!");
					}
				});
			}
		}
	}

	/**
	 * Description:取消喜欢
	 */
	private class RemoveFavoriteThread extends Thread {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "取消喜欢中...";
			myHandler.sendMessage(msg);

			isSuccessful = false;
			JSONObject jsonObject = null;

			try {
				String result = WrapperInterFace.unfavoriteMessage(
						DailyViewActivity.this, messageId);
				if (result != null && !"".equals(result)) {
					jsonObject = new JSONObject(result);
					// Only a "result" value of "true", in any case, counts as success; the refetch
					// then turns the icon gray.
					String flag = jsonObject.getString("result");
					if ("true".equalsIgnoreCase(flag)) {
						isSuccessful = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

			if (isSuccessful) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(DailyViewActivity.this, "取消喜欢成功");
					}

				});
				new GetMessageDetailThread().start();
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showTost(DailyViewActivity.this, "网络不给力哦!");
					}
				});
			}

		}
	}

	private class MyWebviewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			System.out.println("***********webview client onPageStarted()");
			System.out.println("url:=" + url);
			// "image:" URLs skip the default onPageStarted and only reset the cookie sync.
			if (url.startsWith("image:")) {
				System.out.println("****onPageStarted start with image:");
				CookieSyncManager.getInstance().resetSync();
			} else {
				System.out.println("****onPageStarted not start with image:");
				super.onPageStarted(view, url, favicon);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try {
				System.out
						.println("****should Override Url Loading url=" + url);
				// Entry HTML uses custom link schemes. For example, "image:pic.jpg" passes
				// "pic.jpg" to the image viewer, since the text after the first colon is taken.
				if (url.startsWith("image:")) {
					System.out
							.println("****shouldOverrideUrlLoading start with image:");
					CookieSyncManager.getInstance().resetSync();

					Intent intent = new Intent();

					intent.setClass(DailyViewActivity.this,
							ImageViewerActivity.class);
					intent.putExtra(ImageViewerActivity.INTENT_KEY_PICTURE_NAME,
							url.substring(url.indexOf(":") + 1));
					startActivity(intent);

				} else if (url.startsWith("at:")) {
					System.out
							.println("****shouldOverrideUrlLoading start with at:");
					CookieSyncManager.getInstance().resetSync();

					Intent intent = new Intent();

					intent.setClass(DailyViewActivity.this,
							PersonMainByNameActivity.class);
					// Cuts the text after the first "at:"; for example, "at:alice" opens the
					// profile lookup for "alice".
					intent.putExtra(
							PersonMainByNameActivity.INTENT_KEY_USER_NAME,
							url.substring(url.indexOf("at:")+3));
					startActivity(intent);

				} else {
					System.out
							.println("****shouldOverrideUrlLoading not start with image:");
					// Any other URL goes to whichever app handles ACTION_VIEW. If none can, the
					// exception is caught and printed.
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Always returning true keeps every link out of the embedded WebView, whichever branch
			// ran.
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
}
