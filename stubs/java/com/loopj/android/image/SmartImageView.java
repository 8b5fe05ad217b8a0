// Stand-in for SmartImageView (com.loopj.android.image), which no registry serves: an ImageView
// that fetches an image URL on a worker thread and shows it on the UI thread. Written from the
// app's calls only.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SmartImageView extends ImageView {

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	// The last URL asked for; a list row reused for another item ignores an older download.
	private String mUrl;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(final String url) {
		mUrl = url;
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.w("SmartImageView", "cannot load " + url + ": " + e);
				}
				if (bitmap == null) {
					return;
				}
				final Bitmap result = bitmap;
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mUrl)) {
							setImageBitmap(result);
						}
					}
				});
			}
		}.start();
	}
}
