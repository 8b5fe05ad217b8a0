/*
 * Robolectric tests that drive the My topics list reached from the More screen, the create-topic
 * screen, and the detail screen of one of the user's own topics, checking list rows, toasts and
 * texts. Every test calls loginDemo first, opens the list through openMyTopics, and waits in
 * topicList for an exact row count before it touches any row. Tests that expect the list to change
 * pause and resume the same ActivityController and then wait for the new count, which is why
 * openMyTopics returns the controller rather than the activity. Topic detail screens are reached
 * by tapping a row, and their texts are awaited because they fill in after launch.
 */
package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My topics (from More), creating one, and one of mine: rename, public or private, tags, delete. */
public class MyTopicsTest extends MoreScreensTestCase {

	/**
	 * Taps the topic manager entry on the More screen and starts the activity that the tap asked
	 * for. It returns the controller so a test can pause and resume that activity later.
	 */
	private ActivityController<TopicManagerActivity> openMyTopics() throws Exception {
		MoreActivity more = openMore();
		more.findViewById(R.id.linearlayout_topic_manager).performClick();
		return start(nextStarted(more));
	}

	/**
	 * The count works as an assertion: the wait ends only once the list has an adapter holding
	 * exactly count rows.
	 */
	private static ListView topicList(TopicManagerActivity manager, final int count) throws Exception {
		final ListView list = (ListView) manager.findViewById(R.id.listview_topic);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	/** Opens the topic at the position of My topics, as a tap on its row does. */
	private static TopicInformationActivity openTopic(TopicManagerActivity manager, ListView list, int position) throws Exception {
		// Passes the row view, the position and an id, as a real tap would; the id is the position
		// here.
		list.performItemClick(row(list, position), position, position);
		final TopicInformationActivity topic = launch(nextStarted(manager));
		// Waits for both the TOPICID extra and a non-empty name, so callers can read the detail
		// screen's texts and the topic id straight away.
		waitFor(() -> topic.getIntent().getStringExtra("TOPICID") != null && !"".equals(text(topic.getWindow().getDecorView(), R.id.textview_topic_name)));
		return topic;
	}

	/**
	 * Only types the name and taps OK. The caller checks the outcome: a toast, and whether the
	 * screen finishes.
	 */
	private static void createTopic(CreateNewTopicActivity create, String name) {
		((EditText) create.findViewById(R.id.edittext_topic_name)).setText(name);
		create.findViewById(R.id.textview_ok).performClick();
	}

	@Test
	public void listsCreatesAndOpensMyTopics() throws Exception {
		loginDemo();
		ActivityController<TopicManagerActivity> controller = openMyTopics();
		TopicManagerActivity manager = controller.get();
		ListView list = topicList(manager, 1);
		assertEquals("Daily life", text(row(list, 0), R.id.textview_item_topic_name));

		final CreateNewTopicActivity create = clickAndLaunch(manager, R.id.textview_create_new_topic, CreateNewTopicActivity.class);
		// Toggling the private icon before OK makes the new topic private. The row's private icon
		// and the detail screen's button later reflect this.
		create.findViewById(R.id.imageview_is_private_topic).performClick();
		createTopic(create, "Secret plans");
		// The toast is awaited because creation answers later. On success the create screen
		// finishes.
		waitForToast("主题创建成功!");
		assertTrue(create.isFinishing());

		// After pause and resume the list is expected to show the new topic as the second row,
		// after Daily life.
		controller.pause().resume();
		assertListToldOfItsData(list);
		list = topicList(manager, 2);
		View row = row(list, 1);
		assertEquals("Secret plans", text(row, R.id.textview_item_topic_name));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageview_private).getVisibility());
		// The seeded topic is public, so its private icon is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.imageview_private).getVisibility());

		TopicInformationActivity topic = openTopic(manager, list, 1);
		View screen = topic.getWindow().getDecorView();
		assertEquals("Secret plans", text(screen, R.id.textview_topic_name));
		// A private topic's button offers 设为公开, which means make public.
		assertEquals("设为公开", text(screen, R.id.textview_public_private_change));
	}

	@Test
	public void createRefusesBadNames() throws Exception {
		loginDemo();
		TopicManagerActivity manager = openMyTopics().get();
		topicList(manager, 1);
		CreateNewTopicActivity create = clickAndLaunch(manager, R.id.textview_create_new_topic, CreateNewTopicActivity.class);

		// The blank, too-long and slash names are checked with lastToast at once. The duplicate
		// name is awaited with waitForToast, because that answer arrives later.
		createTopic(create, "   ");
		assertEquals("主题名不能为空", lastToast());
		// Fifteen Latin letters, one more than the 14 the message allows.
		createTopic(create, "abcdefghijklmno");
		assertEquals("主题名不能超过7个中文或14个英文", lastToast());
		createTopic(create, "a/b");
		assertEquals("主题名不符合要求", lastToast());
		createTopic(create, "Daily life");
		waitForToast("已经有同名的主题了");
		// After a refusal the create screen stays open.
		assertFalse(create.isFinishing());
	}

	@Test
	public void renamesMakesPrivateAndTagsMyTopic() throws Exception {
		loginDemo();
		TopicManagerActivity manager = openMyTopics().get();
		final TopicInformationActivity topic = openTopic(manager, topicList(manager, 1), 0);
		final View screen = topic.getWindow().getDecorView();
		// The seeded topic Daily life carries the tag life and is public, so the button offers
		// 设为隐私, which means make private.
		assertEquals("life", text(screen, R.id.textview_topic_tags));
		assertEquals("设为隐私", text(screen, R.id.textview_public_private_change));

		topic.findViewById(R.id.textview_update_topic_name).performClick();
		Dialog rename = latestDialog();
		((EditText) rename.findViewById(R.id.edittext_message)).setText("Every day");
		rename.findViewById(R.id.textview_ok).performClick();
		waitForText(screen, R.id.textview_topic_name, "Every day");

		topic.findViewById(R.id.linearlayout_pulbic_private_change).performClick();
		// Confirming the dialog makes the topic private, so the button text turns to make public.
		latestDialog().findViewById(R.id.textview_ok).performClick();
		waitForText(screen, R.id.textview_public_private_change, "设为公开");

		topic.findViewById(R.id.linearlayout_topic_tags).performClick();
		// Tags are edited on an input screen started from the topic. Its result is handed back to
		// the topic screen, which then shows the new tag.
		Intent tagsIntent = nextStarted(topic);
		InputActivity tags = input(tagsIntent, "walks");
		returnResult(topic, tagsIntent, tags);
		waitForText(screen, R.id.textview_topic_tags, "walks");

		// an update with nothing to change sends an empty form and is answered
		assertTrue(WrapperInterFace.updateTopicInfo(caller(), topic.getIntent().getStringExtra("TOPICID"), null, null, null).contains("result"));
	}

	@Test
	public void myTopicRefusesBadInputAndFailedChanges() throws Exception {
		loginDemo();
		// Adding Travel gives the list two rows. It also makes renaming Daily life to Travel hit
		// the duplicate-name check.
		myTopic("Travel", "0");
		TopicManagerActivity manager = openMyTopics().get();
		// Row 0 is Daily life, the name the screen keeps after the refused rename.
		final TopicInformationActivity topic = openTopic(manager, topicList(manager, 2), 0);
		View screen = topic.getWindow().getDecorView();

		// Each pair holds a name and the toast its rename must give. The rename dialog's wording
		// differs from the create screen's.
		String[][] refused = { { "  ", "主题名称不能为空!" }, { "abcdefghijklmno", "主题字数超出范围!" } };
		for (String[] name : refused) {
			topic.findViewById(R.id.textview_update_topic_name).performClick();
			Dialog rename = latestDialog();
			((EditText) rename.findViewById(R.id.edittext_message)).setText(name[0]);
			rename.findViewById(R.id.textview_ok).performClick();
			assertEquals(name[1], lastToast());
		}
		topic.findViewById(R.id.textview_update_topic_name).performClick();
		Dialog rename = latestDialog();
		((EditText) rename.findViewById(R.id.edittext_message)).setText("Travel");
		rename.findViewById(R.id.textview_ok).performClick();
		// The duplicate check answers later, and the shown name stays Daily life.
		waitForToast("已经有同名的主题了");
		assertEquals("Daily life", text(screen, R.id.textview_topic_name));

		topic.findViewById(R.id.linearlayout_topic_tags).performClick();
		// The comma and the space fall outside the allowed characters, so the input screen refuses
		// the text and stays open.
		InputActivity tags = input(nextStarted(topic), "walks, parks");
		assertEquals("只能输入中英文、数字和-_~", lastToast());
		assertFalse(tags.isFinishing());

		IBoolooApplication.mCookieStore = null; // the session has ended: the delete is refused
		topic.findViewById(R.id.textview_delete_topic).performClick();
		latestDialog().findViewById(R.id.textview_ok).performClick();
		// The delete shows a progress dialog. Once it is no longer showing, the request has ended;
		// the topic screen not finishing shows that the delete failed.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(topic.isFinishing());
	}

	@Test
	public void deletesMyTopic() throws Exception {
		loginDemo();
		myTopic("Travel", "0");
		ActivityController<TopicManagerActivity> controller = openMyTopics();
		TopicManagerActivity manager = controller.get();
		// Row 1 is Travel, the topic added for this test, so deleting it leaves only Daily life.
		final TopicInformationActivity topic = openTopic(manager, topicList(manager, 2), 1);

		topic.findViewById(R.id.textview_delete_topic).performClick();
		latestDialog().findViewById(R.id.textview_ok).performClick();
		// A successful delete finishes the topic screen.
		waitFor(() -> topic.isFinishing());

		// After resuming, the list is expected to hold one row.
		controller.pause().resume();
		ListView list = topicList(manager, 1);
		assertEquals("Daily life", text(row(list, 0), R.id.textview_item_topic_name));
	}
}
