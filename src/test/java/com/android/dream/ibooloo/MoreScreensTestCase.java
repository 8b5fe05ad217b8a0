package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;


import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/**
 * Helpers for the tests of the screens reached from the More tab: a logged-in session (as
 * LoginActivity makes it), a second user with a topic of his own, and the More tab itself.
 */
public abstract class MoreScreensTestCase extends AppTestCase {

	protected static void loginDemo() throws Exception {
		logIn(EMAIL, PASSWORD);
	}

	/**
	 * Registers another user (named by the part of the email before '@') who makes public topics
	 * of the given names, then logs in as demo again. Gives the new user's id, then the topics' ids.
	 */
	protected static String[] otherUser(String email, String... topicNames) throws Exception {
		signUp(email, "pass1");
		String[] ids = new String[topicNames.length + 1];
		ids[0] = new JSONObject(WrapperInterFace.getUserInfo(caller(), null)).getJSONObject("result").getString("id");
		for (int i = 0; i < topicNames.length; i++) {
			ids[i + 1] = myTopic(topicNames[i], "0");
		}
		loginDemo();
		return ids;
	}

	/** Subscribes, for the logged-in user, the topic into his own topic, as a set-up step. */
	protected static void subscribe(String topicId, String myTopicId) throws Exception {
		assertEquals("true", new JSONObject(WrapperInterFace.subscriptionTopic(caller(), topicId, myTopicId)).getString("result"));
	}

	/** Opens a user's main page, as a tap on his face in a diary list does. */
	protected static PersonMainActivity openPerson(String userId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonMainActivity.class);
		intent.putExtra(PersonMainActivity.INTENT_KEY_USER_ID, userId);
		return launch(intent);
	}

	/** The id of a topic of the logged-in user, made through the backend for setup. */
	protected static String myTopic(String name, String level) throws Exception {
		return new JSONObject(WrapperInterFace.createTopic(caller(), name, level)).getString("result");
	}

	/** Starts the main tabs and opens the More tab, as its radio button does. */
	protected static MoreActivity openMore() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button4)).setChecked(true);
		MoreActivity more = (MoreActivity) main.getLocalActivityManager().getActivity("five");
		assertNotNull(more);
		return more;
	}

	/** Clicks the view and starts the screen that the click asked for. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T clickAndLaunch(Activity from, int viewId, Class<T> expected) throws Exception {
		from.findViewById(viewId).performClick();
		Intent next = nextStarted(from);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return (T) launch(next);
	}

	/** Starts the activity that the intent names and keeps its controller, for screens that are left and come back. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Hands what the finished screen set as its result back to the screen that started it. */
	protected static void returnResult(Activity caller, Intent started, Activity finished) {
		ShadowActivity result = shadowOf(finished);
		shadowOf(caller).receiveResult(started, result.getResultCode(), result.getResultIntent());
	}

	/** Types into InputActivity (started by the intent) and presses its OK. */
	protected static InputActivity input(Intent started, String text) throws Exception {
		InputActivity input = launch(started);
		((EditText) input.findViewById(R.id.edittext_message)).setText(text);
		input.findViewById(R.id.textview_ok).performClick();
		return input;
	}

	/** The dialog now on top, which must be showing. */
	protected static Dialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The row the list's adapter makes for the position. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(lastToast()));
	}

	protected static void waitForText(final View parent, final int id, final String text) throws Exception {
		waitFor(() -> text.equals(text(parent, id)));
	}
}
