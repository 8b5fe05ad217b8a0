package com.android.dream.ibooloo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;


import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/**
 * The posting and drafts tests: a session logged in as LoginActivity does it, the main screen,
 * and the small lookups those screens need.
 */
public abstract class LoggedInTestCase extends AppTestCase {

	/** Logs the seed user in through the app's own calls, as LoginActivity does, and opens the main screen. */
	protected static MainTabActivity logInToMainScreen() throws Exception {
		logIn(EMAIL, PASSWORD);
		return Robolectric.buildActivity(MainTabActivity.class).setup().get();
	}

	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	/** Starts the activity that the intent names, as the system would, and keeps it for destroyFinished. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** The controller of an opened screen, to pause and resume it as the system does around another screen. */
	protected ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (ActivityController<? extends Activity> controller : opened) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new IllegalArgumentException("not opened: " + activity);
	}

	/** Idles the main looper for half a second of real time, while the app's worker threads run. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Destroys the opened screens that have finished, as the system does once they are gone. */
	protected void destroyFinished() {
		for (ActivityController<? extends Activity> controller : opened) {
			if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/** Taps the main screen's post button and opens the post screen it starts. */
	protected PostDiaryActivity openPostScreen(MainTabActivity main) throws Exception {
		destroyFinished();
		MainTabActivity.mRadioButtonPost.performClick();
		PostDiaryActivity post = open(nextStarted(main));
		waitForProgress("主题获取中...");
		return post;
	}

	/** The activity the screen started for a result; taken off the list of all started activities too. */
	protected static IntentForResult nextStartedForResult(Activity activity) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		return started;
	}

	/** Waits until a progress dialog with this message has been shown and closed again. */
	protected static void waitForProgress(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				boolean seen = false;
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog instanceof ProgressDialog
							&& message.equals(((ShadowProgressDialog) shadowOf(dialog)).getMessage())) {
						if (dialog.isShowing()) {
							return false;
						}
						seen = true;
					}
				}
				return seen;
			}
		});
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/** Taps a view in the popup window the screen showed last. */
	protected static void clickInPopup(int id) {
		latestPopup().getContentView().findViewById(id).performClick();
	}

	protected static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Writes a real JPEG picture of the given size, as a gallery or camera would hold it. */
	protected static File writePicture(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The bytes the picture host serves for an uploaded picture name. */
	protected static byte[] pictureBytes(String name) throws Exception {
		InputStream in = new URL("http://img.app.example/pic/get/" + name + ".XL").openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** The size of the picture the picture host serves under this name, as "WxH". */
	protected static String pictureSize(String name) throws Exception {
		byte[] bytes = pictureBytes(name);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}
}
