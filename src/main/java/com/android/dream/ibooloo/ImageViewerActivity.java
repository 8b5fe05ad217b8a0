/*
 * Shows one picture, named by the picture_name extra, scaled to the screen, and lets the user save
 * it to the system image store. onCreate records the screen size and starts GetPictureThread. That
 * thread downloads HEAD_URL + name + ".XL" into DownloadThread.IMAGES_PATH only when that file is
 * missing, then asks myHandler to display the file and dismiss the progress dialog. The handler
 * sets imageDownloaded once it finds the file, and onSaveButtonClick refuses to save until then.
 * Tapping the surrounding layout closes the screen.
 */
package com.android.dream.ibooloo;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.dream.ibooloo.utils.DownloadThread;
import com.android.dream.ibooloo.utils.Utils;

import java.io.File;

public class ImageViewerActivity extends RootActivity implements View.OnClickListener{

	private static final int REFRESH_VIEW = 1;
	private static final int SHOW_PROGRESS_DIALOG = 2;
	private static final int DISMISS_PROGRESS_DIALOG = 3;
	private ProgressDialog mProgressDialog;

	public static String INTENT_KEY_PICTURE_NAME = "picture_name";
	private ImageView mImageViewPicture;
	private RelativeLayout relativeLayout;
	private String pictureName = "";

	private int screenHeight = 0;
	private int screenWidth = 0;
	private Button  saveBtn;
	/**
	 * Set only by the handler after the cached file is found; the save action checks it.
	 */
	public boolean imageDownloaded=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity);

		pictureName = getIntent().getStringExtra(INTENT_KEY_PICTURE_NAME);

		Display display = getWindowManager().getDefaultDisplay();
		// Display size in pixels, used as the bounds when scaling the picture in REFRESH_VIEW.
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		mImageViewPicture = (ImageView) findViewById(R.id.imageview_picture);
		relativeLayout = (RelativeLayout) findViewById(R.id.relativelayout_picture);
		saveBtn=(Button)findViewById(R.id.button1);
		relativeLayout.setOnClickListener(this);
		new GetPictureThread().start();
	}
	
	
	/**
	 * The View parameter is unused; the save works from the cached file on disk.
	 */
	public void onSaveButtonClick(View v)
	{
		if(!imageDownloaded)
		{
			Toast.makeText(this, "请等待图片下载完成!", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Decodes the cached full file again instead of reading back the ImageView.
			Bitmap  bmp=BitmapFactory.decodeFile(DownloadThread.IMAGES_PATH+pictureName+".XL");
			ContentResolver cr=this.getContentResolver();
			// insertImage copies the bitmap into the system image store and returns a content URI
			// string, or null; a null makes Uri.parse throw, which the catch reports as a failed
			// save.
			String url=MediaStore.Images.Media.insertImage(cr, bmp, pictureName, "");
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.parse(url);
			intent.setData(uri);
			// Asks the media scanner to index the newly inserted image.
			this.sendBroadcast(intent);
			Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "保存失败!", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
	}

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_VIEW:
				try {
					File f = new File(DownloadThread.IMAGES_PATH + pictureName
							+ ".XL");
					// If the download failed and no file exists, the view stays empty and saving
					// stays blocked.
					if (f.exists()) {
						imageDownloaded =true;
						// The decoded bitmap is scaled by Utils against screenWidth and
						// screenHeight before it is shown.
						mImageViewPicture.setImageDrawable(Utils
								.zoomDrawableNotCompress(new BitmapDrawable(
										BitmapFactory
												.decodeFile(DownloadThread.IMAGES_PATH
														+ pictureName
														+ ".XL")), screenWidth,
										screenHeight));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOW_PROGRESS_DIALOG:
				try {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					mProgressDialog = new ProgressDialog(
							ImageViewerActivity.this);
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
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private class GetPictureThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg = new Message();
			msg.what = SHOW_PROGRESS_DIALOG;
			msg.obj = "图片下载中...";
			myHandler.sendMessage(msg);
			try {
				File f = new File(DownloadThread.IMAGES_PATH + pictureName
						+ ".XL");
				// A cached file is reused, so a repeat view of the same picture makes no network
				// call.
				if (!f.exists()) {
					System.out.println("*****download picture url="
							+ DownloadThread.HEAD_URL + pictureName + ".XL");
					DownloadThread.donwloadPicture(ImageViewerActivity.this,
							DownloadThread.HEAD_URL + pictureName + ".XL",
							pictureName + ".XL");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The toast is posted to the UI thread because this code runs on the worker.
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.showTost(ImageViewerActivity.this, "网络不给力哦");
					}
				});
			}
			// Sent on every path, success or failure, so the view is refreshed first and then the
			// progress dialog is dismissed.
			myHandler.sendEmptyMessage(REFRESH_VIEW);
			myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the picture area closes the viewer.
		case R.id.relativelayout_picture:
			finish();
			break;
		}
	}
}
