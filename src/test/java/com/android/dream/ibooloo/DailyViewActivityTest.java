/*
 * Drives the diary screen under Robolectric against the test backend. Each test logs in, opens a
 * diary through the TimelineTestCase helpers, acts on it and checks its views, toasts or next
 * intent; a tapped screen is read with nextStarted and brought up with launch, and waitFor lets
 * workers and the main looper run until a result shows. One test instead serves a local HTTP error
 * to DownloadThread.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.utils.DownloadThread;
import com.android.dream.ibooloo.view.TextViewAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class DailyViewActivityTest extends TimelineTestCase {

	@Test
	public void showsTheDiaryWhosePictureOpensInTheViewerThatSavesIt() throws Exception {
		logIn();
		DailyViewActivity diary = openDiary(home(startMain()), 2);
		assertEquals("demo | Daily life", text(diary, R.id.textview_name_and_topic));
		assertEquals("2024-05-02 09:30:00", text(diary, R.id.textview_diary_time));
		WebView body = (WebView) diary.findViewById(R.id.webview);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(body).getLastLoadDataWithBaseURL();
		assertEquals("http://img.sample-diary.example/pic/get/", page.baseUrl);
		// The body goes to the WebView through loadDataWithBaseURL, with the picture wrapped in an
		// image: link that the tap below follows.
		assertTrue(page.data.contains("A walk in the park today.<br/><div><a href=\"image:park\"><img src=\"http://img.app.example/pic/get/park.M\" /></a></div>"));
		assertFalse(diary.findViewById(R.id.linearlayout_daily_parent).isShown());
		// On the user's own diary the delete control is enabled; on another user's diary, checked
		// further down, it is disabled.
		assertTrue(diary.findViewById(R.id.textview_delete_icon).isEnabled());

		// a tap on the picture
		assertTrue(tapLink(diary, "image:park"));
		Intent view = nextStarted(diary);
		assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
		final ImageViewerActivity viewer = launch(view);
		// The picture is loaded off the main thread, so the save is clicked only once the image
		// view holds a drawable.
		waitFor(() -> ((ImageView) viewer.findViewById(R.id.imageview_picture)).getDrawable() != null);
		viewer.findViewById(R.id.button1).performClick();
		assertEquals("保存成功!", lastToast());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Besides the toast, the save is shown by the last broadcast being a media scan request.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void aPictureTheServerAnswersWithNotFoundIsNotSavedAndIsAskedForAgain() throws Exception {
		// Port 0 lets the system pick a free port, read back below for the URL, and the handler
		// answers every path with 404 and a nine-byte body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("img.app.example"), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(404, 9);
			ex.getResponseBody().write("not found".getBytes());
			ex.close();
		});
		server.start();
		try {
			String url = "http://img.app.example:" + server.getAddress().getPort() + "/pic/get/gone";
			// Both download paths are tried: the static call for the XL picture, and run() called
			// on the test thread for the S one, so there is no thread to wait for.
			DownloadThread.donwloadPicture(caller(), url + ".XL", "gone.XL");
			new DownloadThread(caller(), url + ".S", "gone.S").run();
			assertFalse(new File(DownloadThread.IMAGES_PATH + "gone.XL").exists());
			assertFalse(new File(DownloadThread.IMAGES_PATH + "gone.S").exists());
			// The failed XL download does not stay listed in mListDownloadUrls either.
			assertFalse(DownloadThread.mListDownloadUrls.contains(url + ".XL"));
		} finally {
			// In finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void likingAndUnlikingMoveTheHeartAndTheCount() throws Exception {
		logIn();
		final DailyViewActivity diary = openDiary(home(startMain()), 1);
		assertEquals(R.drawable.favorite_button_gray, heart(diary));

		diary.findViewById(R.id.imageview_favorite).performClick();
		// The count changes only once the server has replied, so it is polled before the toast and
		// heart are checked.
		waitFor(() -> "1".equals(text(diary, R.id.textview_favorite)));
		assertEquals("标记喜欢成功", lastToast());
		assertEquals(R.drawable.favorite_button_red, heart(diary));

		// a liked heart asks first
		diary.findViewById(R.id.imageview_favorite).performClick();
		TextViewAlertDialog ask = null;
		// The confirmation is taken as the last TextViewAlertDialog still showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof TextViewAlertDialog && dialog.isShowing()) {
				ask = (TextViewAlertDialog) dialog;
			}
		}
		ask.findViewById(R.id.textview_ok).performClick();
		waitFor(() -> "0".equals(text(diary, R.id.textview_favorite)));
		assertEquals("取消喜欢成功", lastToast());
		assertEquals(R.drawable.favorite_button_gray, heart(diary));

		// liked meanwhile elsewhere: the server's refusal is shown
		WrapperInterFace.favoriteMessage(caller(), "5");
		diary.findViewById(R.id.imageview_favorite).performClick();
		waitFor(() -> "已经喜欢过这篇日记了".equals(lastToast()));
	}

	private static int heart(Activity diary) {
		// Drawables are compared by the resource id their shadow records them as created from.
		return shadowOf(((ImageView) diary.findViewById(R.id.imageview_favorite)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void deletingMyDiaryTakesItOffTheHomeList() throws Exception {
		logIn();
		final HomeMainActivity home = home(startMain());
		final DailyViewActivity diary = openDiary(home, 1);
		diary.findViewById(R.id.textview_delete_icon).performClick();
		popupView(R.id.textview_dialog_delete).performClick();
		waitFor(() -> diary.isFinishing());
		assertEquals("删除成功", lastToast());

		// After a pull the home list holds two rows, the park walk diary first.
		pull(home, R.id.listview_my_diary, true);
		waitFor(() -> count(home) == 2);
		assertTrue(rows(home).get(0).startsWith("demo | Daily life: A walk in the park today."));
	}

	@Test
	public void theAuthorAndAnAtNameOpenTheirPagesWhoseDiariesOpen() throws Exception {
		logIn();
		// The second user posts in a new topic, then demo posts a diary naming @other.
		asOther();
		post(createTopic("Other days"), "Other's first day");
		asDemo();
		post("2", "Dinner with @other");
		DailyViewActivity mine = openDiary(home(startMain()), 1);

		// a tap on @other in the text
		assertTrue(tapLink(mine, "at:other"));
		Intent byName = nextStarted(mine);
		assertEquals(PersonMainByNameActivity.class.getName(), byName.getComponent().getClassName());
		final Activity otherByName = launch(byName);
		waitFor(() -> count(otherByName) == 1);
		DailyViewActivity theirs = openDiary(otherByName, 2);
		assertEquals("other | Other days", text(theirs, R.id.textview_name_and_topic));
		assertFalse(theirs.findViewById(R.id.textview_delete_icon).isEnabled());

		// a tap on the author
		theirs.findViewById(R.id.textview_name_and_topic).performClick();
		Intent author = nextStarted(theirs);
		assertEquals(PersonMainActivity.class.getName(), author.getComponent().getClassName());
		final Activity otherPage = launch(author);
		waitFor(() -> count(otherPage) == 1);
		assertEquals("other | Other days", text(openDiary(otherPage, 2), R.id.textview_name_and_topic));
	}
}
