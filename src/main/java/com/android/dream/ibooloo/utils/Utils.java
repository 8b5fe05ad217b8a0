package com.android.dream.ibooloo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;

import java.util.List;

/**
 * Small helpers shared by the screens: toasts, input format checks, image loading and scaling,
 * and the text clean-up used when diary HTML is shown in list rows.
 */
public class Utils {

	/**
	 * The folder where downloaded pictures are cached, the same one DownloadThread writes to. Ends
	 * with "/", so file names are appended directly.
	 */
	public static String IMAGES_PATH = DownloadThread.IMAGES_PATH;

	public static void showTost(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showTost(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sent as the User-Agent header of every backend request: the Android release and device
	 * model, then the app's package and version name.
	 */
	public static String getUserAgent(Context context) {
		return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") "
				+ context.getPackageName() + "/" + getAPKVersionName(context);
	}

	/**
	 * The versionName of the installed package, or "" if it cannot be read.
	 */
	public static String getAPKVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Puts what a worker thread filled into the list that the adapter reads and tells the adapter,
	 * both in one step on the UI thread, so the list view never finds its data changed unannounced.
	 */
	public static <T> void showList(Activity activity, final List<T> shown, final List<T> filled, final BaseAdapter adapter) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				shown.clear();
				shown.addAll(filled);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Compares two version names number by number between the dots, so "1.10" is newer than "1.9";
	 * a missing part counts as 0 and a part that is not a number compares as text. Negative, 0 or
	 * positive as a is older than, the same as or newer than b.
	 */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.valueOf(p).compareTo(Long.valueOf(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	public static int dp2px(int dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	public static boolean isEmailAdressFormat(String email) {
		return StringUtils.verifyEmail(email);
	}

	/**
	 * Chinese, English letters, digits and -_~ only.
	 */
	public static boolean isLabelFormat(String label) {
		return StringUtils.verifyLabel(label);
	}

	public static boolean isUserNameFormat(String userName) {
		return StringUtils.verifyUserName(userName);
	}

	public static boolean isTopicNameFormat(String topicName) {
		return StringUtils.verifyTopicTitle(topicName);
	}

	/**
	 * Shows a user's avatar: the small (".S") size of the uploaded face picture.
	 */
	public static void load_face(SmartImageView imageView, String face) {
		imageView.setImageUrl(DownloadThread.HEAD_URL + face + ".S");
	}

	/**
	 * Shows the picture of a diary row; url is the img src taken from the diary content.
	 */
	public static void load_thumb(SmartImageView imageView, String url) {
		imageView.setImageUrl(url);
	}

	/**
	 * Greys out an icon and stops it from taking clicks.
	 */
	public static void disable_image_btn(ImageView imageView) {
		imageView.setEnabled(false);
		imageView.setAlpha(80);
	}

	/**
	 * Decodes a picture file at full size. Gives null if the file cannot be decoded.
	 */
	public static Bitmap read_pic(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes a picture file reduced by sampleSize in each direction (the decoder rounds it down
	 * to a power of two), e.g. 10 turns a 3264x2448 photo into 408x306.
	 */
	public static Bitmap read_pic(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Scales the picture to fit inside width x height, keeping its aspect ratio so it is not
	 * squeezed.
	 */
	public static Drawable zoomDrawableNotCompress(Drawable drawable, int width, int height) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float scale = Math.min((float) width / w, (float) height / h);
		return new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, Math.round(w * scale),
				Math.round(h * scale), true));
	}

	/**
	 * Prepares diary HTML for a list row. List rows show the picture in their own image view, so
	 * the picture block (<div><a href="image:NAME"><img src="..." /></a></div>) and any other img
	 * tag are removed; the text and the @mention links are kept.
	 */
	public static String removePictures(String content) {
		return content.replaceAll("(?i)<div>\\s*<a href=\"image:[^\"]*\">\\s*<img[^>]*>\\s*</a>\\s*</div>", "")
				.replaceAll("(?i)<img[^>]*>", "");
	}

	/**
	 * Keeps the links of the text (their colour) but draws them without an underline.
	 */
	public static Spannable removeUnderlines(Spanned text) {
		Spannable spannable = new SpannableString(text);
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
		return spannable;
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}
