/*
 * Screen for writing a diary entry made of text, inline pictures, emoticons and @mentions, which
 * the user posts to a chosen topic or saves as a local draft. onResume starts GetTopicsThread,
 * which fills the parallel topic lists and, when a draft id is pending, loads that draft's HTML
 * into the static message field for display. Worker threads never touch dialogs directly: they
 * post SHOW_PROGRESS_DIALOG, DISMISS_PROGRESS_DIALOG, SHOW_RESULT, FINISH, REFRESH_VIEW or
 * OPEN_SELECT_BOX to myHandler, which acts on the UI thread. Pictures sit in the editor as img
 * spans whose src is a file path; on posting, PostDailyThread uploads each one and swaps its tag
 * for a /'id'/ marker before sending the text as JSON.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dream.ibooloo.database.Store;
import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.TopicBean;
import com.android.dream.ibooloo.utils.UploadImageUtils;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.EditTextAlertDialog;
import com.android.dream.ibooloo.view.IDialogEvent;
import com.android.dream.ibooloo.view.WheelOptionMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button and popup row, choosing the action by view id, and
 * as the text watcher that switches the save icon between enabled and disabled.
 */
public class PostDiaryActivity extends RootActivity implements
		View.OnClickListener, TextWatcher {

	/**
	 * -1 means no topic has been chosen, and posting is refused while it holds that value;
	 * otherwise it indexes mListTopics, which lines up with mListTopicName because both lists are
	 * filled together in one loop.
	 */
	private int chooseTopicPosition = -1;

	private TextView mTextViewBack = null;

	private TextView mTextViewPostDaily = null;

	private TextView mTextViewChooseTopic = null;

	private EditText mEditTextPostMessage = null;

	private TextView mTextViewPostHideKeyboard = null;

	private TextView mTextViewPostSave = null;
	
	private TextView mTextViewPostCamera = null;
	
	private TextView mTextViewPostFace = null;
	
	private TextView mTextViewPostAt = null;

	// 相册
	private TextView mTextViewDialogAlbum = null;

	// 拍照
	private TextView mTextViewDialogTakePicture = null;

	// 取消
	private TextView mTextViewDialogCancel = null;
	
	
	// 保存草稿
	private TextView mTextViewDialogSaveDraft = null;

	// 不保存
	private TextView mTextViewDialogNotSave = null;

	// 保存时取消
	private TextView mTextViewDialogCancelBack = null;

	// @用户的提示框
	private EditTextAlertDialog mEditTextAlertDialog = null;

	/**
	 * Picture-source sheet (camera, album, cancel), built once in initViews and reused on every
	 * show.
	 */
	private PopupWindow mPopupWindowDialog = null;

	/**
	 * Sheet shown on back when the editor holds text, offering save draft, discard or cancel.
	 */
	private PopupWindow mPopupWindowDialogSave = null;
	
	private InputMethodManager inputMethodManager;
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Reset and then set by PostDailyThread before it sends SHOW_RESULT, so the handler reads the
	 * outcome of the post it is reporting.
	 */
	private boolean isSuccessful = false;
	
	/**
	 * Id of a draft row waiting to be loaded; it comes from the launch intent or the drafts
	 * broadcast and may be null, and it is set to "" once the load has run.
	 */
	private String messageId = "";

	private List<TopicBean> mListTopics = new ArrayList<TopicBean>();

	private List<String> mListTopicName = new ArrayList<String>();

	/**
	 * Handler message codes handled by myHandler; they are separate from the activity request
	 * codes below even where the numbers match.
	 */
	private static final int REFRESH_VIEW = 1;
	
	private static final int SHOW_PROGRESS_DIALOG = 2;
	
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	
	private static final int SHOW_RESULT = 4;
	
	private static final int FINISH = 5;

	private static final int OPEN_SELECT_BOX = 6;
	
	/**
	 * One key serves both the launch intent extra and the drafts broadcast extra.
	 */
	public static String INTENT_KEY_MESSAGE_ID = "message_id";
	
	public static String BROADCAST_ACTION_FROM_DRAFTS = "com.android.dream.ibooloo.from_drafts";
	
	public static String BROADCAST_ACTION_POST_SUCCESS = "com.android.dream.ibooloo.post_success";
	
	// 传递过来的日记消息
	public static String message = "";
	
	/**
	 * Kept as a field so onDestroy can close the draft query cursor.
	 */
	private Cursor cursor = null;

	private final int REFERESH_CONTACT_PHONE = 1;

	private ContentResolver contentResolver;

	/**
	 * Bitmap returned in the "data" extra by the crop and pick-with-crop flows.
	 */
	private Bitmap picture = null;

	/**
	 * Output path given to the camera; the IMAGE_CAPTURE result reads the path from this field,
	 * not from the returned intent.
	 */
	private String picturePath = "";

	/**
	 * Request code shared by pick-with-crop and by crop, since both return the bitmap in the
	 * "data" extra.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021; // 拍摄的照片进行裁剪

	/**
	 * Request code for a capture made by doTakePhoto; its result leads on to cropping.
	 */
	private static final int CAMERA_WITH_DATA = 3023;

	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	/**
	 * Set by doTakePhoto and read when CAMERA_WITH_DATA returns, to crop the same file.
	 */
	private File mCurrentPhotoFile;

	/**
	 * Request codes for the flows that insert a picture straight into the text as an inline image.
	 */
	private static final int IMAGE_PICK = 11;
	private static final int IMAGE_CAPTURE = 12;

	/**
	 * Request code for UploadPictureActivity; it shares the value 2 with SHOW_PROGRESS_DIALOG, but
	 * request codes and handler codes never meet.
	 */
	private static final int UPLOAD_PICTURE = 2;

	/**
	 * Builds the views (which renders any static message) and reads the draft id, but leaves the
	 * topic fetch and the draft load to onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.post_diary_activity);

		contentResolver = getContentResolver();

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


		initViews();

		messageId = getIntent().getStringExtra(INTENT_KEY_MESSAGE_ID);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_ACTION_FROM_DRAFTS);
		// Registered here and unregistered in onDestroy, so a drafts broadcast can reload content
		// for as long as the activity lives.
		registerReceiver(mBroadcastReceiverPulling, intentFilter);
	}

	/**
	 * Runs on every resume, returning from camera, gallery or emoticon screens included, so topics
	 * are fetched again each time; the draft is only loaded while messageId is non-empty.
	 */
	protected void onResume() {
		super.onResume();

		new GetTopicsThread().start();
	}

	protected void onDestroy() {
		super.onDestroy();

		if (mBroadcastReceiverPulling != null) {
			unregisterReceiver(mBroadcastReceiverPulling);
		}
		
		// Closes whichever draft cursor was last stored in the field.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initViews() {
		mTextViewBack = (TextView) findViewById(R.id.textview_back);

		mTextViewPostDaily = (TextView) findViewById(R.id.textview_post);

		mTextViewChooseTopic = (TextView) findViewById(R.id.textview_choose_topic);

		mEditTextPostMessage = (EditText) findViewById(R.id.edittext_post_message);

		mTextViewPostHideKeyboard = (TextView) findViewById(R.id.textview_post_hide_keyboard);

		mTextViewPostSave = (TextView) findViewById(R.id.textview_post_save);
		
		mTextViewPostCamera = (TextView) findViewById(R.id.textview_post_camera);
		
		mTextViewPostFace = (TextView) findViewById(R.id.textview_post_face);
		
		mTextViewPostAt = (TextView) findViewById(R.id.textview_post_at);

		// Both popup sheets are inflated once here and shown or dismissed later from onClick.
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(
				R.layout.post_daily_picture_choose_dialog, null);
		mTextViewDialogTakePicture = (TextView) view
				.findViewById(R.id.textview_dialog_take_picture);
		mTextViewDialogAlbum = (TextView) view
				.findViewById(R.id.textview_dialog_album);
		mTextViewDialogCancel = (TextView) view
				.findViewById(R.id.textview_dialog_cancel);

		mPopupWindowDialog = new PopupWindow(view, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		// A non-null background is set together with setOutsideTouchable so that touching outside
		// the popup dismisses it.
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowDialog.setOutsideTouchable(true);

		mTextViewDialogTakePicture.setOnClickListener(this);
		mTextViewDialogAlbum.setOnClickListener(this);
		mTextViewDialogCancel.setOnClickListener(this);

		View viewSave = mLayoutInflater.inflate(
				R.layout.post_daily_save_choose_dialog, null);
		mTextViewDialogSaveDraft = (TextView) viewSave
				.findViewById(R.id.textview_dialog_save_draft);
		mTextViewDialogNotSave = (TextView) viewSave
				.findViewById(R.id.textview_dialog_not_save);
		mTextViewDialogCancelBack = (TextView) viewSave
				.findViewById(R.id.textview_dialog_cancel);

		mPopupWindowDialogSave = new PopupWindow(viewSave,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindowDialogSave.setFocusable(true);
		mPopupWindowDialogSave.update();
		mPopupWindowDialogSave.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowDialogSave.setOutsideTouchable(true);

		mTextViewDialogSaveDraft.setOnClickListener(this);
		mTextViewDialogNotSave.setOnClickListener(this);
		mTextViewDialogCancelBack.setOnClickListener(this);

		mTextViewBack.setOnClickListener(this);
		mTextViewPostDaily.setOnClickListener(this);
		mTextViewChooseTopic.setOnClickListener(this);
		mTextViewPostHideKeyboard.setOnClickListener(this);
		mTextViewPostSave.setOnClickListener(this);
		mTextViewPostCamera.setOnClickListener(this);
		mTextViewPostFace.setOnClickListener(this);
		mTextViewPostAt.setOnClickListener(this);
		
		// The watcher is attached before message is appended, so afterTextChanged runs and the
		// save icon matches any restored text.
		mEditTextPostMessage.addTextChangedListener(this);
		
		try {
			// img tags in the HTML are turned into thumbnails by imageGetterFilePath, which treats
			// src as a file path; any exception is caught so that view setup still completes.
			mEditTextPostMessage.append(Html.fromHtml(message, imageGetterFilePath, null));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One Intent is made up front; cases either reuse it or replace it, and the outer catch keeps
	 * any failure from reaching the framework.
	 */
	public void onClick(View v) {

		try {

			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.textview_back:
				inputMethodManager.hideSoftInputFromWindow(
						mTextViewPostHideKeyboard.getWindowToken(),
						0);
				
				// Because of the trim, text made only of whitespace counts as empty: the activity
				// closes without asking and clears message.
				String messageBack = mEditTextPostMessage.getText().toString().trim();
				if (messageBack != null && !"".equals(messageBack)) { 
					if (mPopupWindowDialogSave != null)
						mPopupWindowDialogSave.showAtLocation((View) findViewById(R.id.textview_back), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}else {
					message = "";
					finish();
				}
				break;
				
			case R.id.textview_choose_topic:
				inputMethodManager
						.hideSoftInputFromWindow(
								mTextViewPostHideKeyboard.getWindowToken(), 0);

				// Opens the topic list, or a retry dialog when no topics have been loaded yet.
				showOptionPicker(this, mListTopicName, v, 1);
				break;

			case R.id.textview_post:
				// The topic check comes first, so with no topic and no text only the topic prompt
				// is shown.
				if (chooseTopicPosition == -1) {
					Utils
							.showTost(this, "请选择一个主题再发布日记吧");
					break;
				}

				// 处理日记内容

				String message = mEditTextPostMessage.getText().toString()
						.trim();
				// This local message hides the static field and is used only for the empty check;
				// PostDailyThread reads the EditText again itself.
				if (message == null || "".equals(message)) {
					Utils
							.showTost(this, "日记内容不能为空");
					break;
				}

				new PostDailyThread().start();
				break;

			case R.id.textview_post_hide_keyboard:
				inputMethodManager
						.hideSoftInputFromWindow(
								mTextViewPostHideKeyboard.getWindowToken(), 0);
				mTextViewPostHideKeyboard.setVisibility(View.INVISIBLE);

				break;

			case R.id.textview_post_save:
				// Unlike back and post, there is no trim here, so text made only of whitespace can
				// still be saved as a draft.
				String str = mEditTextPostMessage.getText().toString();
				if (str == null || "".equals(str)) {
					break;
				}

				// false keeps the activity open after the save.
				new SaveDailyDraftThread(false).start();
				break;

			case R.id.textview_post_camera:
				inputMethodManager
				.hideSoftInputFromWindow(
						mTextViewPostHideKeyboard.getWindowToken(), 0);

				if (mPopupWindowDialog != null)
					mPopupWindowDialog.showAtLocation((View) findViewById(R.id.textview_post_camera), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;

			case R.id.textview_post_face:
				intent.setClass(this, EmoticonActivity.class);
				startActivityForResult(intent, EmoticonActivity.EMOTICON_REQUEST_CODE);
				break;

			case R.id.textview_post_at:
				// Any earlier mention dialog is dismissed and dropped, so only one exists; the
				// name the user enters reaches dialogEvent.
				if (mEditTextAlertDialog != null) {
					if (mEditTextAlertDialog.isShowing())
						mEditTextAlertDialog.dismiss();

					mEditTextAlertDialog = null;
				}
				
				mEditTextAlertDialog = new EditTextAlertDialog(this,
						"请输入提到人的名字", "", dialogEvent);
				mEditTextAlertDialog.show();
				break;

			case R.id.textview_dialog_take_picture:// 拍照
				try {
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Creates the folder, then names the file IMG_<current millis>.jpg so that
                    // each capture gets a new path, which the IMAGE_CAPTURE result inserts.
                    File file = new File(Environment.getExternalStorageDirectory() + "/ibooloo_pic");
                    file.mkdirs();
                    
                    picturePath = Environment.getExternalStorageDirectory() + "/ibooloo_pic/IMG_"+ System.currentTimeMillis() +".jpg";
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(picturePath)));
                    
                    startActivityForResult(intent, IMAGE_CAPTURE);
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				// The sheet is dismissed whether or not the camera launched, because the inner
				// catch swallows launch errors.
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing())
					mPopupWindowDialog.dismiss();
				break;

			case R.id.textview_dialog_album:// 相册选取
				
				try {
					// Picks from the external images collection through a chooser; the result
					// arrives as IMAGE_PICK with a content uri.
					intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "选择相册"), IMAGE_PICK);

				}catch(Exception e) {
					e.printStackTrace();
				}
				

				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing())
					mPopupWindowDialog.dismiss();
				break;

			case R.id.textview_dialog_save_draft:// 保存草稿
				// true makes the thread send FINISH after saving, which closes the activity.
				new SaveDailyDraftThread(true).start();

				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing())
					mPopupWindowDialog.dismiss();

				break;

			// Both sheets use this id for their cancel row, so one case closes whichever sheet is
			// showing.
			case R.id.textview_dialog_cancel:
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing())
					mPopupWindowDialog.dismiss();
				if (mPopupWindowDialogSave != null && mPopupWindowDialogSave.isShowing())
					mPopupWindowDialogSave.dismiss();
				break;

			// Clears the static text so that the next time the screen opens it starts empty.
			case R.id.textview_dialog_not_save:// 不保存
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing())
					mPopupWindowDialog.dismiss();
				PostDiaryActivity.message = "";
				finish();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	IDialogEvent dialogEvent = new IDialogEvent() {

		public void doEvent(String[] value) {
			try {
				int cursor = mEditTextPostMessage.getSelectionStart();
				Editable editable = mEditTextPostMessage.getEditableText();
				if (cursor >= 0 && cursor < editable.length()) {
					editable.insert(cursor, " @" + value[0] + " ");	
				} else {
					mEditTextPostMessage.append(" @" + value[0] + " ");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void doCancelEvent() {
		}

	};

	/**
	 * Each case either inserts content into the editor or starts the next step of a picture flow.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {

			// Cancelled or failed results are ignored for every request code.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				
				switch (requestCode) {

				case PHOTO_PICKED_WITH_DATA: // 调用Gallery返回的
					// The crop result is a small bitmap (96x96 is requested); it is encoded as PNG
					// bytes for UploadPictureActivity, whose returned id comes back as
					// UPLOAD_PICTURE.
					picture = data.getParcelableExtra("data");
					if (picture != null) {
						intent.setClass(this, UploadPictureActivity.class);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();   
						picture.compress(Bitmap.CompressFormat.PNG, 100, baos); 
						byte[] ba = baos.toByteArray();
						intent.putExtra(UploadPictureActivity.INTENT_KEY_PICTURE_DATA, ba);
						
						startActivityForResult(intent, UPLOAD_PICTURE);
						
					}
					break;

				case CAMERA_WITH_DATA: // 照相机程序返回的,再次调用图片剪辑程序去修剪图片
					// The capture has finished writing mCurrentPhotoFile, so that file is handed
					// to the cropper.
					doCropPhoto(mCurrentPhotoFile);
					break;
					
				case IMAGE_PICK:
					Uri selectedImage = data.getData();
					
					Cursor cursor = null;
					try{
						cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					} catch (Exception e) {
					}
					
					String filePath;
					if (cursor != null) {
						try {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							filePath = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}
					}else {
						filePath = data.getDataString();
						if (filePath != null && filePath.startsWith("file://"))
							filePath = filePath.replace("file://", "");
					}
					
					System.out.println("*****picture path="+filePath);
					
					// The path goes into an img span at the caret; Html.toHtml later writes it
					// back out as an img src, which PostDailyThread finds and uploads.
					int cursor1 = mEditTextPostMessage.getSelectionStart();
					Editable editable = mEditTextPostMessage.getEditableText();
					if (cursor1 >= 0 && cursor1 < editable.length()) {
						editable.insert(cursor1, Html.fromHtml("<img src='"
								+ filePath + "'/>", imageGetterFilePath, null));	
					} else {
						mEditTextPostMessage.append(Html.fromHtml("<img src='" + filePath + "'/>", imageGetterFilePath, null));
					}
					
					System.out.println("***edite text="+Html.toHtml(mEditTextPostMessage.getText()));
                    
					break;
					
				case  IMAGE_CAPTURE:
					// Uses the path chosen before launch, since the camera wrote its output there.
					System.out.println("*****capture path="+picturePath);
					
					int cursor2 = mEditTextPostMessage.getSelectionStart();
					Editable editable2 = mEditTextPostMessage.getEditableText();
					if (cursor2 >= 0 && cursor2 < editable2.length()) {
						editable2.insert(cursor2, Html.fromHtml("<img src='"
								+ picturePath + "'/>", imageGetterFilePath, null));	
					} else {
						mEditTextPostMessage.append(Html.fromHtml("<img src='" + picturePath + "'/>", imageGetterFilePath, null));
					}
					
					System.out.println("***edite text="+Html.toHtml(mEditTextPostMessage.getText()));
					break;
					
				case UPLOAD_PICTURE:
					// Appends the id as a /'id'/ marker on its own line, the same form
					// PostDailyThread puts in place of uploaded images; e.g. "abc" with id 42
					// becomes "abc\n/'42'/\n".
					String pictureId = data.getStringExtra(UploadPictureActivity.INTENT_KEY_PICTURE_ID);

					String dataString = mEditTextPostMessage.getText().toString();
					mEditTextPostMessage.setText(dataString + "\n" + "/'" + pictureId + "'/" + "\n");
					
					break;
					
				case EmoticonActivity.EMOTICON_REQUEST_CODE:
					// The emoticon string follows the same caret rule as mentions: insert inside
					// the text, otherwise append.
					String emoticon = data.getStringExtra(EmoticonActivity.EMOTICON_KEY);
					int cursor3 = mEditTextPostMessage.getSelectionStart();
					Editable editable3 = mEditTextPostMessage.getEditableText();
					if (cursor3 >= 0 && cursor3 < editable3.length()) {
						editable3.insert(cursor3, emoticon);	
					} else {
						mEditTextPostMessage.append(emoticon);
					}
					
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Choosing row `which` sets chooseTopicPosition and shows the name at that index in
	 * mListTopics. With an empty list, the retry button starts GetTopicsThread(true), which opens
	 * this picker again through OPEN_SELECT_BOX when the fetch ends.
	 */
	public void showOptionPicker(Activity context,
			final List<String> selected, View v, int type) {

		if (selected.size() > 0) {
			new AlertDialog.Builder(this).setTitle("选择发布到的主题")
					.setItems(selected.toArray(new String[] {}),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									try {
										chooseTopicPosition = which;
										mTextViewChooseTopic.setText(mListTopics.get(chooseTopicPosition).getName());
									} catch (Exception e) {
										e.printStackTrace();
									}
									dialog.dismiss();
								}
							}).show();
		}else {
			Dialog alertDialog = new AlertDialog.Builder(this).
            setTitle("主题获取失败").
            setMessage("请检查网络并重试").
            setPositiveButton("重试", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	new GetTopicsThread(true).start();
                }
            }).
            setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            }).
            create();
			
			alertDialog.show();
		}
	}

	/**
	 * Wheel-style topic picker in a popup 260 pixels high; WheelOptionMain fills it from selected,
	 * and the confirm button copies its chosen position into chooseTopicPosition and shows the
	 * matching topic name.
	 */
	public void showWheelOptionPicker(Activity context,
			final List<String> selected, View v, int type) {

		final PopupWindow dialog = new PopupWindow(context
				.findViewById(R.id.textview_post), LayoutParams.FILL_PARENT, 260);

		LayoutInflater mLayoutInflater = (LayoutInflater) context
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.wheel_option_layout, null);

		final WheelOptionMain main = new WheelOptionMain(dialog, view);
		main.showOptionPicker(context, v, selected);

		Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);

		btn_sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String choose = main.getChosenOption();
					chooseTopicPosition = main.getChoosePosition();

					System.out.println("***daily name=" + choose + ",position="
							+ chooseTopicPosition);
					mTextViewChooseTopic.setText(mListTopics.get(
							chooseTopicPosition).getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * Captures into PHOTO_DIR under a timestamped name; the CAMERA_WITH_DATA result goes on to
	 * crop, and a missing camera app shows a toast.
	 */
	protected void doTakePhoto() {
		try {
			PHOTO_DIR.mkdirs();// 创建照片的存储目录
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Utils.showTost(this, "没有照相机。");
		}
	}

	// 用当前时间给取得的图片命名
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quotes make IMG a literal, so names look like IMG_yyyyMMdd_HHmmss.jpg with date and
		// time digits.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	// 照相获取图片
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * Opens a picker that crops; the bitmap comes back under PHOTO_PICKED_WITH_DATA and is sent to
	 * UploadPictureActivity.
	 */
	protected void doPickPhotoFromGallery() {
		try {
			final Intent intent = getPhotoPickIntent();
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);// 调用"剪切"功能
		} catch (ActivityNotFoundException e) {
			Utils.showTost(this, "没有图片浏览程序。");
		}
	}

	// 封装请求Gallery的intent
	public static Intent getPhotoPickIntent() {
		// The crop extras ask for a 1:1 crop at 96x96 with the bitmap returned inline
		// (return-data) rather than as a file; the receiving app reads them.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		
		intent.putExtra("outputX", 96);
		intent.putExtra("outputY", 96);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * The file is scanned into the media store before the cropper opens it; any failure, a missing
	 * crop app included, shows a toast.
	 */
	protected void doCropPhoto(File f) {
		try {
			MediaScannerConnection.scanFile(this, new String[] { f
					.getAbsolutePath() }, new String[1], null);

			// 启动gallery去剪辑这个照片
			final Intent intent = getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Utils.showTost(this, "裁剪图片失败。");
		}
	}

	// 封装裁剪图片的intent
	public static Intent getCropImageIntent(Uri photoUri) {
		// Uses the same extras as getPhotoPickIntent, so its result is handled by the same
		// PHOTO_PICKED_WITH_DATA case.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 96);
		intent.putExtra("outputY", 96);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Reads src as an integer drawable resource id; a src that is not numeric throws
	 * NumberFormatException.
	 */
	Html.ImageGetter imageGetter=new Html.ImageGetter(){
        public Drawable getDrawable(String param){
        	int id=Integer.parseInt(param);
        	Drawable d=getResources().getDrawable(id);
        	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
        }
    };

    /**
     * Loads the file with Utils.read_pic and scales the bounds so that the longer side is at most
     * 100dp, keeping the aspect ratio. Example: 400x300 with 100dp = 200px gives 200x150, and
     * smaller images keep their own size.
     */
    Html.ImageGetter imageGetterFilePath=new Html.ImageGetter(){
        public Drawable getDrawable(String path){
        	Bitmap bitmap = Utils.read_pic(path, 10);
        	Drawable d = new BitmapDrawable(bitmap);
        	int w = d.getIntrinsicWidth();
        	int h = d.getIntrinsicHeight();
        	System.out.println("----- "+w+"x"+h);
			int wh_mx = Math.max(w, h);
			int mx = Utils.dp2px(100, PostDiaryActivity.this);
			if (wh_mx > mx) {
				w = w * mx / wh_mx;
				h = h * mx / wh_mx;
			}
        	d.setBounds(0, 0, w, h);
			return d;
        }
    };

	/**
	 * Removes every tag whose name does not begin with br or img, closing tags included, then
	 * trims; e.g. "<p>hi<br><img src='a'/></p>" becomes "hi<br><img src='a'/>".
	 */
	public static String FilterHtml(String str) {
		return str.replaceAll("<(?!br|img)[^>]+>", "").trim();
	}

	/**
	 * Converts the editor text to HTML, uploads each image, turns the rest into plain text and
	 * posts it under the chosen topic id; SHOW_RESULT then DISMISS_PROGRESS_DIALOG report the
	 * outcome in that order.
	 */
	private class PostDailyThread extends Thread {

		public void run() {
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "正在发布...";
			myHandler.sendMessage(msg);

			// Reset before the work so that an earlier success can't be reported for this post.
			isSuccessful = false;
			
			String postData = "";
			try {
				postData = Html.toHtml(mEditTextPostMessage.getText());
				System.out.println("*****old post data="+postData);
				
				// Group 1 is the quoted src path. Each tag is uploaded and every identical tag is
				// replaced with /'id'/, then the matcher restarts on the changed string. Example:
				// <img src="/sdcard/a.jpg"> with id 7 becomes /'7'/; a failed upload returns ""
				// and gives /''/.
				Pattern regex = Pattern.compile("<img[^>]+src=['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher mat = regex.matcher(postData);
				while (mat.find()) {
					String filePath = mat.group(1);
					if (filePath != null && filePath.length() > 0) {
						System.out.println("****post file path="+filePath);
						String pictureId = uploadPicture(filePath);
						postData  = postData.replace(mat.group(0), "/'" + pictureId + "'/");
						
						mat = regex.matcher(postData);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Html.fromHtml(...).toString() drops the remaining markup and decodes entities,
				// which leaves the markers as plain text; the replaceAll then removes any <p> or
				// </p> text still left.
				postData = Html.fromHtml(postData.trim()).toString();
				
				JSONObject daily = new JSONObject();
				
				postData = postData.replaceAll("</?p[^>]*>", "");
				System.out.println("***end post data="+postData);

				// Re-decodes the bytes as UTF-8; where the default charset is UTF-8, as on
				// Android, the string stays the same.
				daily.put("content", new String( postData.getBytes(), "UTF-8"));
				String result = WrapperInterFace
						.postDaily(
								PostDiaryActivity.this,
								mListTopics.get(chooseTopicPosition).getId(),
								daily);

				// Success means the response JSON has "result" equal to "true" in any case; an
				// empty response or a parse error leaves isSuccessful false.
				if (result != null && !"".equals(result)) {

					JSONObject jsonObject = new JSONObject(result);
					String flag = jsonObject.getString("result");
					if ("true".equalsIgnoreCase(flag)) {
						isSuccessful = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}

	}

	/**
	 * Re-encodes the file as JPEG at quality 80, uploads it and returns the text between the first
	 * and last single quote of the response, e.g. x'123'y gives 123. A response with fewer than
	 * two quotes makes substring throw, and "" is returned.
	 */
	private String uploadPicture(String filePath) {

		try {
			Bitmap bitmap = Utils.read_pic(filePath);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);

			byte[] data = baos.toByteArray();
			String result = UploadImageUtils.uploadFile(data,UploadImageUtils.UPLOAD_FILE_URL);

			if (result != null && !"".equals(result)){
				System.out.println("****upload picute result="+result);
				return result.substring(result.indexOf("'") + 1, result.lastIndexOf("'"));
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Inserts the editor's HTML, the save time in milliseconds and the user id as a draft row,
	 * then shows a toast on the UI thread; isExit chooses whether FINISH follows.
	 */
	private class SaveDailyDraftThread extends Thread {

		private boolean isExit = false;

		private SaveDailyDraftThread(boolean isExit) {
			this.isExit = isExit;
		}

		public void run() {
			super.run();
			
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "数据保存中...";
			myHandler.sendMessage(msg);

			isSuccessful = false;
			try {

				ContentValues values = new ContentValues();
				values.put("dairy_content",
						Html.toHtml(mEditTextPostMessage.getText()));
				values.put("save_time", System
						.currentTimeMillis());
				values.put("user_id", IBoolooApplication.mUserBean.getId());

				Uri uri = contentResolver.insert(
						Store.DairyDraftsColumns.CONTENT_URI, values);
				long ret = -1;
				// The new row id is read from the second path segment of the returned uri, e.g.
				// /x/15 gives 15; a null uri throws, the catch swallows it, and no toast is shown.
				List<String> segments = uri.getPathSegments();
				ret = Long.parseLong(segments.get(1));
				
				if (ret > -1) {
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.showTost(PostDiaryActivity.this,"保存草稿成功");
							
						}
		 			});
				
				}else {
					runOnUiThread(new Runnable() {
						public void run() {
							Utils.showTost(PostDiaryActivity.this,"保存草稿失败");
						}
		 			});
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// FINISH is queued before DISMISS_PROGRESS_DIALOG, so the handler clears message and
			// finishes first.
			if (isExit) {
				myHandler.sendEmptyMessage(FINISH);
			}
			
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	/**
	 * In default mode it fetches topics and then loads any pending draft; with auto_select_box it
	 * fetches topics and then reopens the picker, skipping the draft load.
	 */
	private class GetTopicsThread extends Thread {
		
		boolean auto_select_box = false;
		
		public GetTopicsThread() {
			
		}
		
		public GetTopicsThread(boolean auto_select_box) {
			this.auto_select_box = auto_select_box;
		}

		public void run() {
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "主题获取中...";
			myHandler.sendMessage(msg);

			try {
				// 加载发布日记的主题
				String result = WrapperInterFace.getTopics(
						PostDiaryActivity.this,
						IBoolooApplication.mUserBean.getId());
				if (result != null && !"".equals(result)) {

					JSONObject jsonObject = new JSONObject(result);
					// Both lists are cleared and then refilled in one loop so that their indices
					// match; an object missing a key stops the loop, and the lists keep the topics
					// parsed before it.
					JSONArray jsonArray = (JSONArray) jsonObject.get("result");

					mListTopics.clear();
					mListTopicName.clear();

					for (int i = 0; i < jsonArray.length(); i++) {
						TopicBean topicBean = new TopicBean();
						JSONObject jsonObjectTopic = (JSONObject) jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));

						mListTopics.add(topicBean);
						mListTopicName.add(jsonObjectTopic.getString("name"));
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (auto_select_box) {
				myHandler.sendEmptyMessage(OPEN_SELECT_BOX);
			}else {
				try {
					// 加载发布草稿日记内容
					if(null != messageId && !"".equals(messageId)) {
						
						// The draft is looked up by _id; its dairy_content is the HTML written by
						// SaveDailyDraftThread, copied into the static message for REFRESH_VIEW to
						// render.
						cursor = contentResolver.query(
								Store.DairyDraftsColumns.CONTENT_URI,
								null,
								"_id = ? ",
								new String[] { messageId },
								null);
						
						if(cursor != null && cursor.moveToFirst()) {// 查询数据
			
							message = cursor.getString(cursor.getColumnIndex("dairy_content"));
						}

						// Sent even when no row matched, in which case message keeps its previous
						// value and that value is rendered.
						myHandler.sendEmptyMessage(REFRESH_VIEW);
						// Loaded once: a later resume must not put the saved text back over the edits.
						messageId = "";
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}

	}

	/**
	 * Started by the drafts broadcast; it does the same topic fetch and draft load as
	 * GetTopicsThread's default mode, using the id the broadcast delivered.
	 */
	private class GetDraftsMessageThread extends Thread {

		public void run() {
			super.run();

			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "数据获取中...";
			myHandler.sendMessage(msg);

			try {
				// 加载发布日记的主题
				String result = WrapperInterFace.getTopics(
						PostDiaryActivity.this,
						IBoolooApplication.mUserBean.getId());
				if (result != null && !"".equals(result)) {

					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = (JSONArray) jsonObject.get("result");

					mListTopics.clear();
					mListTopicName.clear();

					for (int i = 0; i < jsonArray.length(); i++) {
						TopicBean topicBean = new TopicBean();
						JSONObject jsonObjectTopic = (JSONObject) jsonArray.get(i);
						topicBean.setLevel(jsonObjectTopic.getString("level"));
						topicBean.setName(jsonObjectTopic.getString("name"));
						topicBean.setId(jsonObjectTopic.getString("id"));
						topicBean.setFid(jsonObjectTopic.getString("fid"));

						mListTopics.add(topicBean);
						mListTopicName.add(jsonObjectTopic.getString("name"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// 加载发布草稿日记内容
				if(null != messageId && !"".equals(messageId)) {
					
					cursor = contentResolver.query(
							Store.DairyDraftsColumns.CONTENT_URI,
							null,
							"_id = ? ",
							new String[] { messageId },
							null);
					
					if(cursor != null && cursor.moveToFirst()) {// 查询数据
		
						message = cursor.getString(cursor.getColumnIndex("dairy_content"));
					}

					myHandler.sendEmptyMessage(REFRESH_VIEW);
					// Loaded once, as in GetTopicsThread.
					messageId = "";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}

	}

	/**
	 * Created during field setup on the UI thread, so handleMessage runs there; this is the only
	 * place the worker threads' results touch views and dialogs.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				
				try {
					// setText replaces all current content with the draft, whereas initViews
					// appends.
					mEditTextPostMessage.setText(Html.fromHtml(message, imageGetterFilePath, null));
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			case SHOW_PROGRESS_DIALOG:
				try {

					// Any dialog still open is closed first, so back-to-back threads leave only
					// one; setCancelable(false) keeps back from closing it while work runs.
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					
					mProgressDialog = new ProgressDialog(
							PostDiaryActivity.this);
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
					
					if (mProgressDialog != null
							&& mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case SHOW_RESULT:
				try {
					
					// On success it clears the static text, broadcasts
					// BROADCAST_ACTION_POST_SUCCESS and closes; on failure the text stays for
					// another try.
					if (isSuccessful) {
						Utils.showTost(PostDiaryActivity.this, "发布成功");
						
						message = "";
						
						Intent intent = new Intent();
				        intent.setAction(BROADCAST_ACTION_POST_SUCCESS);
				        sendBroadcast(intent);
				        
				        finish();
					} else {
						Utils.showTost(PostDiaryActivity.this, "发布失败");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case FINISH:
				try {
					message = "";
					PostDiaryActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			// Reached after a retry fetch; if the list is still empty, showOptionPicker offers the
			// retry dialog again.
			case OPEN_SELECT_BOX:
				try {
					showOptionPicker(
							PostDiaryActivity.this,
							mListTopicName, null, 1);
				}catch (Exception e) {
				}
				
				break;

			default:
				break;
			}

		}
	};

	private BroadcastReceiver mBroadcastReceiverPulling = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			try {

				if (BROADCAST_ACTION_FROM_DRAFTS.equals(intent.getAction())) {
					System.out.println("****receive action=" + BROADCAST_ACTION_FROM_DRAFTS);

					try {
						// Overwrites any pending id, so the thread started below loads the draft
						// this broadcast names.
						messageId = intent.getStringExtra(INTENT_KEY_MESSAGE_ID);
						System.out.println("******daily draft id=" + messageId);
					} catch (Exception e) {
						e.printStackTrace();
					}

					new GetDraftsMessageThread().start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	
	/**
	 * The icon is enabled only when the trimmed text is non-empty; the click handler for save uses
	 * its own untrimmed check.
	 */
	public void afterTextChanged(Editable s) {
		try {
			if (s.toString().trim().length() > 0) {
				mTextViewPostSave.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.post_icon_save),
						null, null, null);
			}else {
				mTextViewPostSave.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.post_icon_save_disable),
						null, null, null);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
}
