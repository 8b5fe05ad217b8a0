/*
 * Lets the signed-in user view and edit their profile: name, email, introduction, tags and face
 * picture. On start a worker thread fetches the profile into the shared
 * IBoolooApplication.mUserBean, and myHandler copies it into the views on the main thread. Each
 * text row opens InputActivity, and its result is written back into that row's text view. The face
 * row opens a popup offering the camera or the gallery; the chosen image is cropped, uploaded, and
 * the returned name is kept in face. Save sends the text views to the server, and sends the face
 * only when the text update succeeded and an upload produced a face.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.UploadImageUtils;
import com.android.dream.ibooloo.utils.Utils;
import com.loopj.android.image.SmartImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class EditPersonalInformationActivity extends RootActivity implements View.OnClickListener {
	/**
	 * Message codes for myHandler; worker threads post these so all dialog, toast and view work
	 * happens on the main thread.
	 */
	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private static final int SHOW_RESULT = 4;
	/**
	 * Request codes for the InputActivity launches; onActivityResult writes each returned text
	 * into the matching view. They do not overlap with IMAGE_PICK (11) or IMAGE_CAPTURE (12).
	 */
	private static final int REQUEST_CODE_CHANGE_NAME = 1;
	private static final int REQUEST_CODE_CHANGE_EMAIL = 2;
	private static final int REQUEST_CODE_CHANGE_INTRODUCTION = 3;
	private static final int REQUEST_CODE_CHANGE_TAGS = 4;
	private TextView mTextViewCancel;
	private TextView mTextViewSave;
	private TextView mTextViewChangeFace;
	private TextView mTextViewUsername;
	private TextView mTextViewUserEmail;
	private TextView mTextViewIntroduction;
	private TextView mTextViewTags;
	private SmartImageView mImageViewFace;
	
	private TextView mTextViewDialogTakePicture;
	private TextView mTextViewDialogAlbum;
	private TextView mTextViewDialogCancel;
	private TextView mTextViewUsernameLabel;
	private TextView mTextViewUserEmailLabel;
	private TextView mTextViewIntroductionLabel;
	private TextView mTextViewTagsLabel;
	private LinearLayout mLinearLayoutChangeFace;
	private LinearLayout mLinearLayoutUsername;
	private LinearLayout mLinearLayoutUserEmail;
	private LinearLayout mLinearLayoutIntroduction;
	private LinearLayout mLinearLayoutTags;
	private PopupWindow mPopupWindowDialog;
	/**
	 * The camera result carries no path, so the path is chosen before the camera starts and read
	 * back here; a gallery pick also stores its resolved path here.
	 */
	private String picturePath = "";//照片路径

	private ProgressDialog mProgressDialog;
	private static final int IMAGE_PICK = 11;
	private static final int IMAGE_CAPTURE = 12;
	/**
	 * Written by EditUserInfoThread and read by the SHOW_RESULT case on the main thread.
	 */
	private boolean isSuccessful = false;
	/**
	 * True only after an upload returned a face name; it decides whether Save also sends the face.
	 */
	private boolean isUpdateFace = false;
	/**
	 * Face name cut from the upload response and sent by updateUserInfoFace on Save.
	 */
	private String face = "";
	/**
	 * Server message shown when Save fails; it stays empty unless the response has a "normal" key.
	 */
	private String noticeMessage = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_personal_information_activity);
		initViews();
		// The camera may outlive this screen; the path it writes to is kept for the new one.
		if (savedInstanceState != null) {
			picturePath = savedInstanceState.getString("picturePath");
		}
		// The network call runs off the main thread; the views are filled when REFRESH_VIEW
		// arrives.
		new GetUserInfoThread().start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picturePath", picturePath);
	}

	private void initViews() {
		mTextViewCancel = (TextView) findViewById(R.id.textview_cancel);
		mTextViewSave = (TextView) findViewById(R.id.textview_save);
		mTextViewChangeFace = (TextView) findViewById(R.id.textview_change_face);
		mTextViewUsername = (TextView) findViewById(R.id.textview_user_name);
		mTextViewUserEmail = (TextView) findViewById(R.id.textview_user_email);
		mTextViewIntroduction = (TextView) findViewById(R.id.textview_personal_introduction);
		mTextViewTags = (TextView) findViewById(R.id.textview_personal_label);
		mImageViewFace = (SmartImageView) findViewById(R.id.imageview_face);
		mTextViewUsernameLabel = (TextView) findViewById(R.id.textview_user_name_label);
		mTextViewUserEmailLabel = (TextView) findViewById(R.id.textview_user_email_label);
		mTextViewIntroductionLabel = (TextView) findViewById(R.id.textview_personal_introduction_label);
		mTextViewTagsLabel = (TextView) findViewById(R.id.textview_personal_label_label);
		
		mLinearLayoutChangeFace = (LinearLayout) findViewById(R.id.linearlayout_change_face);
		mLinearLayoutUsername = (LinearLayout) findViewById(R.id.linearlayout_user_name);
		mLinearLayoutUserEmail = (LinearLayout) findViewById(R.id.linearlayout_user_email);
		mLinearLayoutIntroduction = (LinearLayout) findViewById(R.id.linearlayout_personal_introduction);
		mLinearLayoutTags = (LinearLayout) findViewById(R.id.linearlayout_personal_label);
		
		mTextViewCancel.setOnClickListener(this);
		mTextViewSave.setOnClickListener(this);
		mLinearLayoutChangeFace.setOnClickListener(this);
		mLinearLayoutUsername.setOnClickListener(this);
		mLinearLayoutUserEmail.setOnClickListener(this);
		mLinearLayoutIntroduction.setOnClickListener(this);
		mLinearLayoutTags.setOnClickListener(this);
		
		// The camera/gallery chooser is inflated once and reused each time the face row is tapped.
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.post_daily_picture_choose_dialog, null);
		mTextViewDialogTakePicture = (TextView) view.findViewById(R.id.textview_dialog_take_picture);
		mTextViewDialogAlbum = (TextView) view.findViewById(R.id.textview_dialog_album);
		mTextViewDialogCancel = (TextView) view.findViewById(R.id.textview_dialog_cancel);
	
		mPopupWindowDialog = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		// PopupWindow only handles outside touches and Back when it has a background, so an empty
		// drawable is set.
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindowDialog.setOutsideTouchable(true);

		mTextViewDialogTakePicture.setOnClickListener(this);
		mTextViewDialogAlbum.setOnClickListener(this);
		mTextViewDialogCancel.setOnClickListener(this);
		
		TextPaint ts = mTextViewUsernameLabel.getPaint();
		ts.setFakeBoldText(true);
		ts = mTextViewUserEmailLabel.getPaint();
		ts.setFakeBoldText(true);
		ts = mTextViewIntroductionLabel.getPaint();
		ts.setFakeBoldText(true);
		ts = mTextViewTagsLabel.getPaint();
		ts.setFakeBoldText(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Cancelled results are ignored, and an exception, such as a null data intent, is
			// caught and printed.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case REQUEST_CODE_CHANGE_NAME:
					String name = data.getStringExtra(InputActivity.MESSAGE);
					mTextViewUsername.setText(name);
					break;
					
				case REQUEST_CODE_CHANGE_EMAIL:
					String email = data.getStringExtra(InputActivity.MESSAGE);
					mTextViewUserEmail.setText(email);
					break;
					
				case REQUEST_CODE_CHANGE_INTRODUCTION:
					String introduction = data.getStringExtra(InputActivity.MESSAGE);
					mTextViewIntroduction.setText(introduction);
					break;
					
				case REQUEST_CODE_CHANGE_TAGS:
					String tags = data.getStringExtra(InputActivity.MESSAGE);
					mTextViewTags.setText(tags);
					break;
					
				case IMAGE_PICK:
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = null;
					try {
						cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					} catch (Exception e) {}
					
					if (cursor != null) {
						try {
							cursor.moveToFirst();
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							picturePath = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}
					} else {
						picturePath = data.getDataString();
						if (picturePath != null && picturePath.startsWith("file://")) {
							picturePath = picturePath.replace("file://", "");
						}
					}
					
					// UploadPictureThread resets this to false and sets it again only if the
					// upload returns a face name.
					isUpdateFace = true;
					System.out.println("*****picture path=" + picturePath);
					new UploadPictureThread(null, picturePath).start();
					break;
					
				// The camera wrote to the picturePath fixed in onClick through EXTRA_OUTPUT, so
				// the data intent is not read.
				case IMAGE_CAPTURE:
					isUpdateFace = true;
					System.out.println("*****capture path=" + picturePath);
					new UploadPictureThread(null, picturePath).start();
					break;
					
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Also runs after a failed fetch, so the views then show whatever the shared bean
			// already held.
			case REFRESH_VIEW: try {
				System.out.println("******face=" + IBoolooApplication.mUserBean.getFace());
				mTextViewUsername.setText(IBoolooApplication.mUserBean.getName());
				mTextViewIntroduction.setText(IBoolooApplication.mUserBean.getIntro());
				mTextViewTags.setText(IBoolooApplication.mUserBean.getTags());
				mTextViewUserEmail.setText(IBoolooApplication.mUserBean.getEmail());
				Utils.load_face(mImageViewFace, IBoolooApplication.mUserBean.getFace());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
			// Any existing dialog is dismissed and replaced; the text comes from msg.obj, and the
			// user cannot cancel it.
			case SHOW_PROGRESS_DIALOG: try {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;
				}

				mProgressDialog = new ProgressDialog(EditPersonalInformationActivity.this);
				mProgressDialog.setIndeterminate(true);

				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage((String) msg.obj);
				mProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
			case DISMISS_PROGRESS_DIALOG: try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
			// On success the caller gets RESULT_OK and the screen closes; otherwise noticeMessage
			// is toasted, which may be empty or left over from an earlier attempt.
			case SHOW_RESULT: try {
				if (isSuccessful) {
					setResult(RESULT_OK);
					EditPersonalInformationActivity.this.finish();
				} else {
					Utils.showTost(EditPersonalInformationActivity.this, noticeMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Shared by the InputActivity cases; the camera and album cases replace it with their own
		// intent.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.textview_cancel:
			finish();
			break;
			
		case R.id.textview_save:
			// Save sends the current text of the views, not the bean, so edits returned from
			// InputActivity are included.
			new EditUserInfoThread().start();
			break;
			
		case R.id.linearlayout_change_face:
			if (mPopupWindowDialog != null) {
				mPopupWindowDialog.showAtLocation((View) findViewById(R.id.textview_change_face), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
			
		case R.id.textview_dialog_cancel:
			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}
			break;
			
		case R.id.linearlayout_user_name:
			intent.setClass(this, InputActivity.class);
			intent.putExtra(InputActivity.MESSAGE, IBoolooApplication.mUserBean.getName());
			startActivityForResult(intent, REQUEST_CODE_CHANGE_NAME);
			break;
			
		case R.id.linearlayout_user_email:
			intent.setClass(this, InputActivity.class);
			intent.putExtra(InputActivity.MESSAGE, IBoolooApplication.mUserBean.getEmail());
			// Email and tags ask InputActivity to verify the input, and email also flags email
			// mode; the checks themselves live in InputActivity.
			intent.putExtra(InputActivity.INTENT_KEY_IS_VERIFY, true);
			intent.putExtra(InputActivity.INTENT_KEY_IS_EMAIL, true);
			startActivityForResult(intent, REQUEST_CODE_CHANGE_EMAIL);
			break;
			
		case R.id.linearlayout_personal_introduction:
			intent.setClass(this, InputActivity.class);
			intent.putExtra(InputActivity.MESSAGE, IBoolooApplication.mUserBean.getIntro());
			startActivityForResult(intent, REQUEST_CODE_CHANGE_INTRODUCTION);
			break;
			
		case R.id.linearlayout_personal_label:
			intent.setClass(this, InputActivity.class);
			intent.putExtra(InputActivity.MESSAGE, IBoolooApplication.mUserBean.getTags());
			intent.putExtra(InputActivity.INTENT_KEY_IS_VERIFY, true);
			startActivityForResult(intent, REQUEST_CODE_CHANGE_TAGS);
			break;
		
		case R.id.textview_dialog_take_picture:
			try {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Each photo gets a unique timestamped file in an ibooloo_pic folder on external
				// storage, e.g. IMG_<millis>.jpg.
				File file = new File(Environment.getExternalStorageDirectory() + "/ibooloo_pic");
				file.mkdirs();

				picturePath = Environment.getExternalStorageDirectory() + "/ibooloo_pic/IMG_" + System.currentTimeMillis() + ".jpg";
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picturePath)));
				startActivityForResult(intent, IMAGE_CAPTURE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The chooser is closed whether or not the camera launch threw.
			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}
			break;

		case R.id.textview_dialog_album:
			try {
				intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "选择相册"), IMAGE_PICK);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
				mPopupWindowDialog.dismiss();
			}
			break;
		}
	}

	/**
	 * Uploads one picture off the main thread; run replaces the data argument with the JPEG bytes
	 * of the cropped image.
	 */
	private class UploadPictureThread extends Thread {
		private byte[] data;
		private String fileName;
		
		private UploadPictureThread(byte[] data, String fileName) {
			this.data = data;
			this.fileName = fileName;
		}
		
		@Override
		public void run() {
			super.run();
			android.os.Message msg = new android.os.Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "头像上传中...";
			myHandler.sendMessage(msg);
			
			// Cleared first so that any failure below leaves no face to send on Save.
			isUpdateFace = false;
			try {
				// The image is cropped to a centred square and encoded as JPEG at quality 100. If
				// that gives no bytes, the original file is uploaded instead.
				Bitmap bit = ImageCrop(Utils.read_pic(fileName));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bit.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				data = baos.toByteArray();

				String result = null;
				// 上传裁切后的图片
				if (data != null && data.length > 0) {
					result = UploadImageUtils.uploadFile(data, UploadImageUtils.UPLOAD_FILE_URL);
				} else {
					result = UploadImageUtils.uploadFile(new File(fileName), UploadImageUtils.UPLOAD_FILE_URL);
				}
				
				// Success means the response contains "<script>"; the face name is the text
				// between the first and last single quote, so "<script>cb('abc.jpg')</script>"
				// gives "abc.jpg".
				if (result != null && !"".equals(result)) {
					if (result.contains("<script>")) {
						System.out.println("****upload picute result=" + result);
						face = result.substring(result.indexOf("'") + 1, result.lastIndexOf("'"));
						isUpdateFace = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A new thread is created for each upload, so prepare runs once per thread.
			Looper.prepare();
			if (isUpdateFace) {
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.load_face(mImageViewFace, face);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showTost(EditPersonalInformationActivity.this, "头像上传失败");
					}
				});
			}
			// Posted after the runOnUiThread calls, so the dialog is dismissed once the upload
			// attempt has ended, successful or not.
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	/**
	 * 从图片中间裁出一个正方形.
	 */
	public static Bitmap ImageCrop(Bitmap bitmap) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int wh = w > h ? h : w;  // 正方形边长取宽高中较小者
        // The square is centred on the longer axis: for 400x300 the side is 300, retX is
        // (400-300)/2 = 50 and retY is 0; for 300x400, retX is 0 and retY is 50.
        int retX = w > h ? (w - h) / 2 : 0;
        int retY = w > h ? 0 : (h - w) / 2;
        return Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);
    }
	
	/**
	 * Loads the profile into the shared bean. Every key read below is required: getString throws
	 * when one is missing, which shows the network toast and keeps the fields already set.
	 */
	private class GetUserInfoThread extends Thread {
		@Override
		public void run() {
			super.run();
			android.os.Message msg = new android.os.Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "数据获取中...";
			myHandler.sendMessage(msg);
			
			try {
				String result = WrapperInterFace.getUserInfo(EditPersonalInformationActivity.this, null);
				if (result != null && !"".equals(result)) {
					JSONObject obj = new JSONObject(result);
					JSONObject json = (JSONObject) obj.get("result");
					IBoolooApplication.mUserBean.setFace(json.getString("face"));
					IBoolooApplication.mUserBean.setName(json.getString("name"));
					IBoolooApplication.mUserBean.setTimelineSenderCount(json.getString("timeline_sender_count"));
					IBoolooApplication.mUserBean.setId(json.getString("id"));
					IBoolooApplication.mUserBean.setChannelCount(json.getString("channel_count"));
					IBoolooApplication.mUserBean.setFollowCount(json.getString("follower_count"));
					IBoolooApplication.mUserBean.setTags(json.getString("tags"));
					IBoolooApplication.mUserBean.setUserFollowerCount(json.getString("user_follower_count"));
					IBoolooApplication.mUserBean.setUserFollowingCount(json.getString("user_following_count"));
					IBoolooApplication.mUserBean.setIntro(json.getString("intro"));
					IBoolooApplication.mUserBean.setEmail(json.getString("email"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(EditPersonalInformationActivity.this, "网络不给力哦!");
					}
				});
			}
			
			// Sent even after a failure; the handler applies the refresh before the dismissal
			// because messages are handled in order.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
	
	/**
	 * Saves the edited profile. The text fields are read from the views on this worker thread.
	 */
	private class EditUserInfoThread extends Thread {
		@Override
		public void run() {
			super.run();
			android.os.Message msg = new android.os.Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "数据获取中...";
			myHandler.sendMessage(msg);
			
			isSuccessful = false;
			try {
				String result = WrapperInterFace.updateUserInfo(EditPersonalInformationActivity.this, mTextViewUsername.getText().toString().trim(), mTextViewUserEmail.getText().toString().trim(), mTextViewIntroduction.getText().toString().trim(), mTextViewTags.getText().toString().trim());
				if (result != null && !"".equals(result)) {
					JSONObject obj = new JSONObject(result);
					// A "result" key means the reply was understood, and success needs the exact
					// string "true". Otherwise a "normal" message is re-decoded as UTF-8 and has
					// "::" removed for the toast.
					if (obj.has("result")) {
						result = obj.getString("result");
						if ("true".equals(result)) {
							isSuccessful = true;
						}
					} else {
						if (obj.has("normal")) {
							noticeMessage = new String(obj.getString("normal").getBytes(), "UTF-8").replace("::", "");
						}
					}
				}

				// The face is sent only after the text update succeeded. A failed face update
				// leaves isSuccessful true, so the screen still closes with RESULT_OK, but the
				// bean keeps its old face.
				if (isUpdateFace && isSuccessful) {
					result = WrapperInterFace.updateUserInfoFace(EditPersonalInformationActivity.this, face);
					System.out.println("******update user face result-" + result);
					
					if (result != null && !"".equals(result)) {
						JSONObject obj = new JSONObject(result);
						result = obj.getString("result");
						if ("true".equals(result)) {
							isSuccessful = true;
							IBoolooApplication.mUserBean.setFace(face);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showTost(EditPersonalInformationActivity.this, "网络不给力哦!");
					}
				});
			}
			
			System.out.println("*****end user face=" + IBoolooApplication.mUserBean.getFace());
			// SHOW_RESULT is queued before DISMISS_PROGRESS_DIALOG, so on success the finish call
			// is made before the dialog is dismissed.
			myHandler.sendEmptyMessage(SHOW_RESULT);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}
}
