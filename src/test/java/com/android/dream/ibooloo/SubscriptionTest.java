package com.android.dream.ibooloo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SubscriptionTest extends MessagesTestCase {

	private static void follow(final Account account, final String topic) throws Exception {
		// subscriptionTopic takes the topic to subscribe to, then the subscriber's own topic, so
		// here the account's topic subscribes to the given topic, run as that account.
		as(account, a -> WrapperInterFace.subscriptionTopic(a, topic, account.topic));
	}

	/** Opens my profile from the main screen's "more" tab. */
	private static PersonalInformationActivity openMyProfile() throws Exception {
		MainTabActivity main = open(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		main.findViewById(R.id.radio_button4).performClick();
		// Lets the work started by the tab switch finish before the embedded "five" activity is
		// looked up and clicked.
		workersDone();
		Activity more = main.getLocalActivityManager().getActivity("five");
		more.findViewById(R.id.linearlayout_personal_info).performClick();
		return open(next(more));
	}

	/** Opens the people list behind one of the profile's two counts. */
	private static SubscriptionMePersonActivity openPeople(PersonalInformationActivity profile, int count) throws Exception {
		// count is the view id of one of the profile's two counts, which decides whether the
		// opened list shows subscribers or followings.
		profile.findViewById(count).performClick();
		SubscriptionMePersonActivity people = open(next(profile), true);
		waitLoaded(list(people));
		return people;
	}

	@Test
	public void whoSubscribedToMyTopicsAndATapOpensTheirPage() throws Exception {
		Account bob = register("bob@example.com");
		follow(bob, "2");
		logIn(EMAIL, PASSWORD);

		SubscriptionMeActivity followers = openFromMessageTab(R.id.linearlayout_subscription_me);
		waitLoaded(list(followers));
		// Each row joins the follower's name with the name of their subscribing topic, and the
		// second column names which of my topics they subscribe to.
		assertEquals(Arrays.asList("bob | Days of bob"), rows(list(followers), R.id.textview_item_subscription_fenshiname_and_fenshitopic));
		assertEquals(Arrays.asList("Daily life"), rows(list(followers), R.id.textview_item_subscription_mytopic));

		tapRow(list(followers), 0);
		Intent page = next(followers);
		assertEquals(PersonMainActivity.class.getName(), page.getComponent().getClassName());
		// The opened page must carry bob's id, so a tap opens the tapped person's page and not the
		// viewer's own.
		assertEquals(bob.id, page.getStringExtra(PersonMainActivity.INTENT_KEY_USER_ID));
	}

	@Test
	public void subscribersPullDownBringsNewOnesToTheTop() throws Exception {
		Account bob = register("bob@example.com");
		Account carol = register("carol@example.com");
		logIn(EMAIL, PASSWORD);
		SubscriptionMeActivity followers = openFromMessageTab(R.id.linearlayout_subscription_me);
		waitLoaded(list(followers));
		// With no subscribers yet the empty view is shown, so the later rows come only from the
		// pull-down refresh.
		assertEquals(View.VISIBLE, emptyView(followers).getVisibility());

		follow(bob, "2");
		pullDown(list(followers));
		assertEquals(Arrays.asList("bob | Days of bob"), rows(list(followers), R.id.textview_item_subscription_fenshiname_and_fenshitopic));

		follow(carol, "2");
		pullDown(list(followers));
		// carol subscribed after bob and appears first, since the backend lists the newest
		// subscription first and the refresh puts new rows at the top.
		assertEquals(Arrays.asList("carol | Days of carol", "bob | Days of bob"),
				rows(list(followers), R.id.textview_item_subscription_fenshiname_and_fenshitopic));
	}

	@Test
	public void aUsersSubscribersAndFollowingsListPeopleWhoseTapOpensTheirPage() throws Exception {
		Account bob = register("bob@example.com");
		Account carol = register("carol@example.com");
		follow(bob, "2");
		logIn(EMAIL, PASSWORD);
		// The argument order is the reverse of follow(): the demo user's topic "2" subscribes to
		// carol's topic, which makes carol one of the demo user's followings.
		WrapperInterFace.subscriptionTopic(caller(), carol.topic, "2");
		PersonalInformationActivity profile = openMyProfile();

		SubscriptionMePersonActivity subscribers = openPeople(profile, R.id.linearlayout_subscription_me_total);
		// The title text is compared literally with the string the app sets for this list.
		assertEquals("订阅我的人", text(subscribers, R.id.textview_title));
		assertEquals(Arrays.asList("bob"), rows(list(subscribers), R.id.textview_item_subscription_fenshiname));
		tapRow(list(subscribers), 0);
		Intent page = next(subscribers);
		assertEquals(PersonMainActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(bob.id, page.getStringExtra(PersonMainActivity.INTENT_KEY_USER_ID));

		SubscriptionMePersonActivity followings = openPeople(profile, R.id.linearlayout_my_subscription_total);
		assertEquals("我订阅的人", text(followings, R.id.textview_title));
		// Only carol appears among the followings; bob subscribes to the demo user but is not
		// subscribed to, so he is absent here.
		assertEquals(Arrays.asList("carol"), rows(list(followings), R.id.textview_item_subscription_fenshiname));
	}

	@Test
	public void subscribersOfAUserPullDownBringsNewOnesToTheTop() throws Exception {
		Account bob = register("bob@example.com");
		Account carol = register("carol@example.com");
		logIn(EMAIL, PASSWORD);
		SubscriptionMePersonActivity subscribers = openPeople(openMyProfile(), R.id.linearlayout_subscription_me_total);

		follow(bob, "2");
		pullDown(list(subscribers));
		assertEquals(Arrays.asList("bob"), rows(list(subscribers), R.id.textview_item_subscription_fenshiname));

		follow(carol, "2");
		pullDown(list(subscribers));
		// As in the message tab's list, the later subscriber carol comes ahead of bob after the
		// second pull-down.
		assertEquals(Arrays.asList("carol", "bob"), rows(list(subscribers), R.id.textview_item_subscription_fenshiname));
	}
}
