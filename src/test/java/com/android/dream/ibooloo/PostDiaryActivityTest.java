/*
 * Robolectric tests of the post-diary screen opened from the main tab. They cover choosing a
 * topic, inserting an emoticon at the cursor, adding pictures from the gallery and the camera, and
 * posting. They also cover the refusals for a missing topic, blank text or a lost session. Results
 * of the screens the post screen starts are fed back with receiveResult, so its result handling
 * runs as if the other screen had finished. To check what was stored, the tests read the newest
 * diary of topic 2 from the backend over HTTP. The home timeline is polled through its adapter
 * until the new row appears.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

public class PostDiaryActivityTest extends LoggedInTestCase {

	@Test
	public void postsTextEmoticonAndPicturesAndHomeShowsTheDiary() throws Exception {
		MainTabActivity main = logInToMainScreen();
		// The home screen is the tab activity the local activity manager holds under the id "one".
		final HomeMainActivity home = (HomeMainActivity) main.getLocalActivityManager().getActivity("one");
		idleFor(600);
		// Waits until the seeded newest diary heads the timeline, so the later wait can tell the
		// new post apart from it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(home, 0) != null && "Third day of writing, still going.".equals(rowText(row(home, 0)));
			}
		});
		PostDiaryActivity post = openPostScreen(main);
		EditText text = (EditText) post.findViewById(R.id.edittext_post_message);

		click(post.getWindow().getDecorView(), R.id.textview_choose_topic);
		// Picks the first item, Daily life, in the topic dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Daily life", ((TextView) post.findViewById(R.id.textview_choose_topic)).getText().toString());

		text.setText("Hello world");
		// The cursor goes to index 5, right after Hello, so the emoticon lands before the space.
		text.setSelection(5);
		click(post.getWindow().getDecorView(), R.id.textview_post_face);
		IntentForResult face = nextStartedForResult(post);
		EmoticonActivity emoticon = launch(face.intent);
		GridView grid = (GridView) emoticon.findViewById(R.id.gridview_emoticon);
		// A null view is passed. Position 0 is the first emoticon, whose text the later check
		// shows as (^_^).
		grid.performItemClick(null, 0, 0);
		assertTrue(emoticon.isFinishing());
		// Hands the emoticon screen's result to the post screen, which inserts the code at the
		// cursor: Hello + (^_^) + " world".
		shadowOf(post).receiveResult(face.intent, shadowOf(emoticon).getResultCode(), shadowOf(emoticon).getResultIntent());
		assertEquals("Hello(^_^) world", text.getText().toString());

		// a picture from the gallery, put in at the end of the text
		text.setSelection(text.length());
		// A 64x40 picture is written where the gallery result will point.
		File album = writePicture(new File(Environment.getExternalStorageDirectory(), "DCIM/album.jpg"), 64, 40);
		click(post.getWindow().getDecorView(), R.id.textview_post_camera);
		clickInPopup(R.id.textview_dialog_album);
		IntentForResult pick = nextStartedForResult(post);
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		// The gallery result carries the file's URI as its data.
		shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));

		// a picture taken with the camera, which writes it where the post screen asked
		click(post.getWindow().getDecorView(), R.id.textview_post_camera);
		clickInPopup(R.id.textview_dialog_take_picture);
		IntentForResult take = nextStartedForResult(post);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		// EXTRA_OUTPUT holds where the post screen expects the photo. The test writes a 30x50
		// picture there, then returns RESULT_OK with an empty intent.
		Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(output.getPath()), 30, 50);
		shadowOf(post).receiveResult(take.intent, Activity.RESULT_OK, new Intent());

		click(post.getWindow().getDecorView(), R.id.textview_post);
		// Posting shows a progress dialog with 正在发布 (publishing). Afterwards come the success
		// toast and the finish of the screen.
		waitForProgress("正在发布...");
		assertEquals("发布成功", lastToast());
		assertTrue(post.isFinishing());

		// the home timeline refreshes and shows the new diary at the top, with its first picture
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(home, 0) != null && "Hello(^_^) world".equals(rowText(row(home, 0)));
			}
		});
		// The new row shows a picture, the diary's first one.
		assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.imageview_item_picture).getVisibility());

		// the diary holds the two uploaded pictures, in the order they were put in
		Matcher pictures = Pattern.compile("image:(\\w+)").matcher(newestDiaryOfTopic2());
		assertTrue(pictures.find());
		assertEquals("64x40", pictureSize(pictures.group(1)));
		assertTrue(pictures.find());
		assertEquals("30x50", pictureSize(pictures.group(1)));
		assertFalse(pictures.find());
	}

	@Test
	public void aDiaryNeedsATopicAndSomeText() throws Exception {
		PostDiaryActivity post = openPostScreen(logInToMainScreen());
		EditText text = (EditText) post.findViewById(R.id.edittext_post_message);

		text.setText("Hi");
		click(post.getWindow().getDecorView(), R.id.textview_post);
		// Text without a topic is refused before anything else.
		assertEquals("请选择一个主题再发布日记吧", lastToast());

		click(post.getWindow().getDecorView(), R.id.textview_choose_topic);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Text made only of spaces and a newline counts as empty.
		text.setText("  \n ");
		click(post.getWindow().getDecorView(), R.id.textview_post);
		assertEquals("日记内容不能为空", lastToast());

		idleFor(500);
		assertFalse(post.isFinishing());
		// The screen is still open and the backend's newest diary is still the seeded one, so
		// nothing was posted.
		assertEquals("Third day of writing, still going.", newestDiaryOfTopic2());
	}

	@Test
	public void aPostTheBackendRefusesKeepsTheScreenAndText() throws Exception {
		PostDiaryActivity post = openPostScreen(logInToMainScreen());
		EditText text = (EditText) post.findViewById(R.id.edittext_post_message);
		click(post.getWindow().getDecorView(), R.id.textview_choose_topic);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		text.setText("Lost session");

		Backend.reset(); // the backend forgets every session
		click(post.getWindow().getDecorView(), R.id.textview_post);
		waitForProgress("正在发布...");

		// A failed post keeps the screen open and the typed text in place.
		assertEquals("发布失败", lastToast());
		assertFalse(post.isFinishing());
		assertEquals("Lost session", text.getText().toString());
	}

	@Test
	public void aCancelledCameraAddsNoPicture() throws Exception {
		PostDiaryActivity post = openPostScreen(logInToMainScreen());
		EditText text = (EditText) post.findViewById(R.id.edittext_post_message);
		text.setText("No photo");

		click(post.getWindow().getDecorView(), R.id.textview_post_camera);
		clickInPopup(R.id.textview_dialog_take_picture);
		IntentForResult take = nextStartedForResult(post);
		// A cancelled capture comes back with no intent, and the text stays unchanged.
		shadowOf(post).receiveResult(take.intent, Activity.RESULT_CANCELED, null);

		assertEquals("No photo", text.getText().toString());
	}

	@Test
	public void aCroppedPictureIsUploadedAndItsNameAddedToTheText() throws Exception {
		PostDiaryActivity post = openPostScreen(logInToMainScreen());
		EditText text = (EditText) post.findViewById(R.id.edittext_post_message);
		text.setText("Cropped");

		// A crop screen hands back the picture itself, which the post screen gives UploadPictureActivity.
		// Nothing in the app asks for a crop now (doPickPhotoFromGallery and doTakePhoto are never
		// called), so its result is handed to the post screen directly.
		Bitmap cropped = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF88AA22);
		shadowOf(post).callOnActivityResult(3021, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Intent upload = nextStarted(post);
		// These are the bytes the post screen put in the upload intent. The test later compares
		// them with what the backend stored.
		byte[] sent = upload.getByteArrayExtra(UploadPictureActivity.INTENT_KEY_PICTURE_DATA);
		final UploadPictureActivity uploading = launch(upload);
		// The upload screen finishes once its upload has ended.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return uploading.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(uploading).getResultCode());
		// The result carries the name under which the backend stored the picture.
		String name = shadowOf(uploading).getResultIntent().getStringExtra(UploadPictureActivity.INTENT_KEY_PICTURE_ID);
		assertArrayEquals(sent, pictureBytes(name));
		// the older upload call sends the bytes it is given too
		Matcher uploaded = Pattern.compile("'(.+)'").matcher(WrapperInterFace.uploadPicture(post, sent));
		assertTrue(uploaded.find());
		assertArrayEquals(sent, pictureBytes(uploaded.group(1)));

		shadowOf(post).receiveResult(upload, Activity.RESULT_OK, shadowOf(uploading).getResultIntent());
		// The name is added on a new line as /'name'/ followed by a newline, giving
		// "Cropped\n/'name'/\n".
		assertEquals("Cropped\n/'" + name + "'/\n", text.getText().toString());
	}

	/** Row of the home timeline, as its list draws it; null while the list is shorter. */
	private static View row(HomeMainActivity home, int row) {
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Header views come before the data rows, so the row index is shifted by their count.
		int position = list.getHeaderViewsCount() + row;
		// Returns null while the adapter is missing or short, so the waits can poll without an
		// exception.
		if (list.getAdapter() == null || list.getAdapter().getCount() <= position) {
			return null;
		}
		// Asks the adapter for a fresh view rather than a laid-out child, so the row is built even
		// when it is not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(View row) {
		return ((TextView) row.findViewById(R.id.textview_item_diary_content)).getText().toString();
	}

	/** The content the backend now holds for the newest diary of the topic "Daily life". */
	private static String newestDiaryOfTopic2() throws Exception {
		// Asks the backend directly for one diary, at offset 0, from channel 2 in sender timeline
		// order. The newest diary's text is result.tweets[0].content.
		InputStream in = new URL("http://app.service.example/channels/tweets/2?offset=0&limit=1&timeline=sender&is_user=false").openStream();
		try {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("result")
					.getJSONArray("tweets").getJSONObject(0).getString("content");
		} finally {
			// Closed in finally, so a failed read or parse does not leave the stream open.
			in.close();
		}
	}
}
