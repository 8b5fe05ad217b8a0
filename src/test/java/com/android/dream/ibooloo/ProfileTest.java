/*
 * Robolectric tests of profile screens: the user's own profile (reached from the More screen),
 * another user's profile (reached through that user's home), and the follower and following lists
 * that the profile's counts open. They also cover the edit screen, where each text row is changed
 * through `InputActivity` and the avatar comes from the gallery or the camera. Each screen is
 * launched by hand from the intent the previous screen started. Results travel back through
 * `receiveResult` or `returnResult`, and only then does the calling screen refresh. Test pictures
 * are plain PNG files written with ImageIO, since only their size matters.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Profiles (mine and another user's) and editing mine, with the avatar. */
public class ProfileTest extends MoreScreensTestCase {

	/**
	 * Waiting for the logged-in user's name means the profile's asynchronous load has finished
	 * before any count is read.
	 */
	private static PersonalInformationActivity openMyProfile() throws Exception {
		MoreActivity more = openMore();
		final PersonalInformationActivity profile = clickAndLaunch(more, R.id.linearlayout_personal_info, PersonalInformationActivity.class);
		waitForText(view(profile), R.id.textview_user_name, IBoolooApplication.mUserBean.getName());
		return profile;
	}

	/**
	 * The decor view lets `text` and `waitForText` search the whole window of the activity.
	 */
	private static View view(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** Opens the list of people the profile's follower or following count leads to, and waits for its first page. */
	private static SubscriptionMePersonActivity openPeople(Activity profile, int countId, boolean followings, String userId) throws Exception {
		profile.findViewById(countId).performClick();
		Intent intent = nextStarted(profile);
		// The default passed to `getBooleanExtra` is the opposite of the expected value, so a
		// missing extra fails the check instead of passing by default.
		assertEquals(followings, intent.getBooleanExtra(SubscriptionMePersonActivity.FOLLOWINGS, !followings));
		assertEquals(userId, intent.getStringExtra(SubscriptionMePersonActivity.USER_ID));
		return launch(intent);
	}

	/** Waits until the people list shows a row with the name. */
	private static void waitForPerson(SubscriptionMePersonActivity people, final String name) throws Exception {
		// The people screen reuses the list id `listview_my_diary`.
		final PullToRefreshListView list = (PullToRefreshListView) people.findViewById(R.id.listview_my_diary);
		waitFor(() -> {
			ListAdapter adapter = list.getRefreshableView().getAdapter();
			// The adapter stays null until the first page arrives. Rows are built through
			// `getView` because the list is never laid out on screen.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list.getRefreshableView());
				View nameView = row.findViewById(R.id.textview_item_subscription_fenshiname);
				// Rows without the name view are skipped rather than read.
				if (nameView != null && name.equals(text(row, R.id.textview_item_subscription_fenshiname))) {
					return true;
				}
			}
			return false;
		});
	}

	/** A picture file, w x h pixels. */
	private static File picture(File file, int w, int h) throws Exception {
		// The folder is created first because the camera test writes to an output path whose
		// folder may not exist yet.
		file.getParentFile().mkdirs();
		// The picture is an all-black RGB PNG; only its width and height are checked later.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Waits until the image view shows a picture of that size, loaded from the image host. */
	private static void waitForPicture(final ImageView image, final int w, final int h) throws Exception {
		waitFor(() -> {
			Drawable d = image.getDrawable();
			// Until the loaded picture arrives, the view holds no drawable or a drawable of
			// another kind, so the check keeps waiting.
			if (!(d instanceof BitmapDrawable)) {
				return false;
			}
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			// The avatar is shown square, cut to its shorter side: a 60 x 40 pick shows as 40 x
			// 40, and a 30 x 50 photo as 30 x 30.
			return b.getWidth() == w && b.getHeight() == h;
		});
	}

	/**
	 * `started` is an out-parameter: slot 0 receives the edit intent, so the caller can later
	 * return the edit screen's result to the profile.
	 */
	private static EditPersonalInformationActivity openEdit(PersonalInformationActivity profile, Intent[] started) throws Exception {
		profile.findViewById(R.id.textview_edit_personal_info).performClick();
		started[0] = nextStarted(profile);
		EditPersonalInformationActivity edit = launch(started[0]);
		// The e-mail row is filled only after the edit screen's own load, so waiting for it avoids
		// reading stale rows.
		waitForText(view(edit), R.id.textview_user_email, IBoolooApplication.mUserBean.getEmail());
		return edit;
	}

	/** Edits the row through InputActivity and hands the text back; gives the input screen. */
	private static InputActivity editRow(Activity edit, int rowId, String text) throws Exception {
		edit.findViewById(rowId).performClick();
		Intent started = nextStarted(edit);
		InputActivity input = input(started, text);
		// Only input that is accepted finishes `InputActivity`. Refused input leaves it open and
		// delivers no result, so the edit row keeps its old text.
		if (input.isFinishing()) {
			returnResult(edit, started, input);
		}
		return input;
	}

	/** Opens the picture chooser of the edit screen and taps the entry. */
	private static Intent chooseFace(EditPersonalInformationActivity edit, int entryId) throws Exception {
		edit.findViewById(R.id.linearlayout_change_face).performClick();
		// The chooser is a popup window rather than an activity, so it is fetched from the
		// application's shadow.
		PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(chooser.isShowing());
		chooser.getContentView().findViewById(entryId).performClick();
		// Tapping an entry closes the chooser before the picker or camera intent is started.
		assertFalse(chooser.isShowing());
		return nextStarted(edit);
	}

	@Test
	public void showsMyProfileWithItsCountsAndPeople() throws Exception {
		loginDemo();
		// Bob subscribes to the demo user here; the login switches that follow add the
		// subscription in the other direction.
		String[] bob = otherUser("bob@example.com", "Walks");
		subscribe(bob[1], "2");
		logIn("bob@example.com", "pass1");
		subscribe("2", bob[1]);
		loginDemo();

		PersonalInformationActivity profile = openMyProfile();
		View screen = view(profile);
		assertEquals("Writes a diary every day.", text(screen, R.id.textview_personal_introduction));
		assertEquals("diary,life", text(screen, R.id.textview_personal_label));
		// The two subscriptions give the demo user one follower and one following, and both are
		// bob.
		assertEquals("1", text(screen, R.id.textview_subscription_me_total));
		assertEquals("1", text(screen, R.id.textview_my_subscription_total));
		assertEquals("1", text(screen, R.id.textview_topic_total));
		assertEquals("3", text(screen, R.id.textview_diary_total));
		assertEquals("1", text(screen, R.id.textview_topic_subscription_total));
		// Only the user's own profile shows the edit button, and it hides the private-message
		// button.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.textview_edit_personal_info).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.textview_send_private_message).getVisibility());

		// User id "1" is the logged-in demo user. The follower list is opened with `followings`
		// false, the following list with true.
		waitForPerson(openPeople(profile, R.id.linearlayout_subscription_me_total, false, "1"), "bob");
		waitForPerson(openPeople(profile, R.id.linearlayout_my_subscription_total, true, "1"), "bob");
	}

	@Test
	public void showsAnotherUsersProfileAndLeadsToAPrivateMessage() throws Exception {
		loginDemo();
		String[] bob = otherUser("bob@example.com", "Walks");
		subscribe(bob[1], "2");

		PersonMainActivity person = openPerson(bob[0]);
		waitForText(view(person), R.id.textview_title, "Walks");
		final PersonalInformationActivity profile = clickAndLaunch(person, R.id.textview_user_name, PersonalInformationActivity.class);
		View screen = view(profile);
		waitForText(screen, R.id.textview_user_name, "bob");
		assertEquals("1", text(screen, R.id.textview_subscription_me_total));
		// Bob follows nobody, since only the demo user subscribed, so his following count is 0.
		assertEquals("0", text(screen, R.id.textview_my_subscription_total));
		assertEquals("1", text(screen, R.id.textview_topic_total));
		assertEquals(View.GONE, profile.findViewById(R.id.textview_edit_personal_info).getVisibility());

		waitForPerson(openPeople(profile, R.id.linearlayout_subscription_me_total, false, bob[0]), "demo");
		SendPrivateMessageActivity message = clickAndLaunch(profile, R.id.textview_send_private_message, SendPrivateMessageActivity.class);
		assertEquals(bob[0], message.getIntent().getStringExtra(SendPrivateMessageActivity.INTENT_KEY_USER_ID));
		assertEquals("bob", text(view(message), R.id.textview_title));
	}

	@Test
	public void editsProfileWithAPickedAvatar() throws Exception {
		loginDemo();
		PersonalInformationActivity profile = openMyProfile();
		Intent[] started = new Intent[1];
		final EditPersonalInformationActivity edit = openEdit(profile, started);
		// Each row is edited in its own input screen and returned at once, so the edit screen
		// shows the new text before saving.
		editRow(edit, R.id.linearlayout_user_name, "dora");
		editRow(edit, R.id.linearlayout_user_email, "dora@example.com");
		editRow(edit, R.id.linearlayout_personal_introduction, "Walks a lot.");
		editRow(edit, R.id.linearlayout_personal_label, "walking");
		assertEquals("dora", text(view(edit), R.id.textview_user_name));

		Intent gallery = chooseFace(edit, R.id.textview_dialog_album);
		File photo = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png"), 60, 40);
		// The gallery answer carries a file Uri of a 60 x 40 picture, which the screen loads,
		// uploads and shows cut to 40 x 40.
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitForPicture((ImageView) edit.findViewById(R.id.imageview_face), 40, 40);

		edit.findViewById(R.id.textview_save).performClick();
		waitFor(() -> edit.isFinishing());
		// The saved edit screen's result goes back to the profile by hand, and that result is what
		// makes the profile reload.
		returnResult(profile, started[0], edit);
		View screen = view(profile);
		waitForText(screen, R.id.textview_user_name, "dora");
		assertEquals("Walks a lot.", text(screen, R.id.textview_personal_introduction));
		assertEquals("walking", text(screen, R.id.textview_personal_label));
		waitForPicture((ImageView) profile.findViewById(R.id.imageview_face), 40, 40);

		// The profile does not show the e-mail, so the saved address is checked by opening the
		// edit screen again.
		assertEquals("dora@example.com", text(view(openEdit(profile, started)), R.id.textview_user_email));
	}

	@Test
	public void takesTheAvatarWithTheCamera() throws Exception {
		loginDemo();
		EditPersonalInformationActivity edit = openEdit(openMyProfile(), new Intent[1]);
		Intent camera = chooseFace(edit, R.id.textview_dialog_take_picture);
		// The camera intent asks for `ACTION_IMAGE_CAPTURE` and gives the file to write in
		// `EXTRA_OUTPUT`.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the photo to that path itself, as a camera app would, and returns no
		// data.
		picture(new File(output.getPath()), 30, 50);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		waitForPicture((ImageView) edit.findViewById(R.id.imageview_face), 30, 30);
	}

	@Test
	public void inputRefusesBadEmailAndTags() throws Exception {
		loginDemo();
		EditPersonalInformationActivity edit = openEdit(openMyProfile(), new Intent[1]);
		// "dora@example" has no dot after the domain, so the e-mail check refuses it.
		InputActivity input = editRow(edit, R.id.linearlayout_user_email, "dora@example");
		assertEquals("邮箱格式错误", lastToast());
		assertFalse(input.isFinishing());
		// The comma and space are outside the allowed set of Chinese and English letters, digits
		// and -_~.
		input = editRow(edit, R.id.linearlayout_personal_label, "walks, parks");
		assertEquals("只能输入中英文、数字和-_~", lastToast());
		assertFalse(input.isFinishing());
		// Both refusals left their input screens open with no result returned, so the stored
		// e-mail is unchanged.
		assertEquals("demo@example.com", text(view(edit), R.id.textview_user_email));
	}

	@Test
	public void refusedSaveAndUnreadablePictureAreTold() throws Exception {
		loginDemo();
		// Bob's account exists only so that his name is already taken when the save is tried.
		otherUser("bob@example.com");
		EditPersonalInformationActivity edit = openEdit(openMyProfile(), new Intent[1]);

		Intent gallery = chooseFace(edit, R.id.textview_dialog_album);
		File notAPicture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(notAPicture)) {
			out.write("not a picture".getBytes("UTF-8"));
		}
		// Robolectric accepts any bytes as an image by default; turning that off makes the text
		// file fail to decode, as it would on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a device does
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
		waitForToast("头像上传失败");

		// The name check is done by the server on save, so the screen stays open after the
		// refusal.
		editRow(edit, R.id.linearlayout_user_name, "bob");
		edit.findViewById(R.id.textview_save).performClick();
		waitForToast("这个名字已经有人用了");
		assertFalse(edit.isFinishing());
	}
}
