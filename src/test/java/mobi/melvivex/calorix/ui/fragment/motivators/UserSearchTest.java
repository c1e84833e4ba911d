package mobi.melvivex.calorix.ui.fragment.motivators;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.model.bo.inmemory.UserItem;
import mobi.melvivex.calorix.model.bo.inmemory.UserScore;
import mobi.melvivex.calorix.model.bo.inmemory.UserValue;
import mobi.melvivex.calorix.ui.activity.motivators.SelectUserActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Finding users on the stand-in server, handing one back to the screen that asked, and following one. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {

	private static UserFinderFragment finder(java.util.List<Fragment> fragments) {
		for (Fragment f : fragments) {
			if (f instanceof UserFinderFragment) {
				return (UserFinderFragment) f;
			}
			UserFinderFragment inner = f.isAdded() ? finder(f.getChildFragmentManager().getFragments()) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	@Test
	public void userFoundByNameIsHandedBack() throws Exception {
		String name = "zoe" + System.nanoTime();
		StandIn.signIn("searcher" + System.nanoTime() + "@x.test", 0);
		Session zoe = ServiceLocator.getService().signUp(name + "@x.test", "secret", "en");
		SelectUserActivity activity = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
		UserFinderFragment fragment = finder(activity.getSupportFragmentManager().getFragments());

		// one letter is refused
		((EditText) fragment.getView().findViewById(R.id.search_src_text)).setText("z");
		fragment.getView().findViewById(R.id.btn_search).performClick();
		assertEquals(activity.getString(R.string.search_too_few_characters), ShadowToast.getTextOfLatestToast());

		((EditText) fragment.getView().findViewById(R.id.search_src_text)).setText(name);
		fragment.getView().findViewById(R.id.btn_search).performClick();
		ListView list = fragment.getListView();
		StandIn.await(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) instanceof UserItem
				&& ((UserItem) list.getAdapter().getItem(0)).getId() == Integer.parseInt(zoe.getUserId()));
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		assertEquals(Integer.parseInt(zoe.getUserId()), Shadows.shadowOf(activity).getResultIntent().getIntExtra("userid", 0));
	}

	@Test
	public void spokenNameIsSearched() throws Exception {
		String name = "yuri" + System.nanoTime();
		StandIn.signIn("listener" + System.nanoTime() + "@x.test", 0);
		ServiceLocator.getService().signUp(name + "@x.test", "secret", "en");
		android.content.pm.ResolveInfo recognizer = new android.content.pm.ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "speech";
		recognizer.activityInfo.name = "Recognizer";
		Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		SelectUserActivity activity = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
		UserFinderFragment fragment = finder(activity.getSupportFragmentManager().getFragments());

		fragment.getView().findViewById(R.id.btn_search_voice).performClick();
		android.content.Intent listening = Shadows.shadowOf(activity).getNextStartedActivity();
		Shadows.shadowOf(activity).receiveResult(listening, Activity.RESULT_OK, new android.content.Intent()
				.putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(java.util.Arrays.asList(name))));
		android.app.AlertDialog offered = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		offered.getListView().performItemClick(null, 0, 0);
		ListView list = fragment.getListView();
		StandIn.await(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) instanceof UserItem
				&& name.equals(((UserItem) list.getAdapter().getItem(0)).getUsername()));
	}

	@Test
	public void userIsFollowedAndUnfollowedFromTheirPage() throws Exception {
		Session me = StandIn.signIn("fan" + System.nanoTime() + "@x.test", 0);
		String name = "star" + System.nanoTime();
		Session star = ServiceLocator.getService().signUp(name + "@x.test", "secret", "en");
		android.content.Intent intent = new android.content.Intent().putExtra(UserActivity.USERID, Integer.parseInt(star.getUserId()));
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		StandIn.await(() -> name.equals(String.valueOf(((android.widget.TextView) activity.findViewById(R.id.username)).getText())));

		UserFragment page = (UserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		android.view.Menu menu = new android.widget.PopupMenu(activity, page.getView()).getMenu();
		page.onCreateOptionsMenu(menu, activity.getMenuInflater());
		menu.performIdentifierAction(R.id.menu_follow, 0);
		StandIn.await(() -> ServiceLocator.getService().getFollowers(star.getUserId(), me.getKey()).length() == 1);
		assertEquals(Integer.parseInt(star.getUserId()),
				ServiceLocator.getService().getFollowing(me.getUserId(), me.getKey()).getJSONObject(0).getInt("id"));

		menu.performIdentifierAction(R.id.menu_unfollow, 0);
		StandIn.await(() -> ServiceLocator.getService().getFollowers(star.getUserId(), me.getKey()).length() == 0);
	}

	/** Weights a user's device synced, one a day from the first. */
	private static void weights(Session user, float... kilograms) throws Exception {
		java.util.List<mobi.melvivex.calorix.model.bo.BodyMeasurement> history = new java.util.ArrayList<>();
		long day = System.currentTimeMillis() - kilograms.length * 86400000L;
		for (float kg : kilograms) {
			mobi.melvivex.calorix.model.bo.BodyMeasurement m = new mobi.melvivex.calorix.model.bo.BodyMeasurement();
			m.setDate(day += 86400000L);
			m.setType((byte) 11);
			m.setValue(kg);
			history.add(m);
		}
		ServiceLocator.getService().syncStatLogs(history, 0, System.currentTimeMillis(), user.getKey(), 0);
	}

	@Test
	public void heroesAreRankedByTheWeightTheyLost() throws Exception {
		StandIn.url();
		Session small = ServiceLocator.getService().signUp("small" + System.nanoTime() + "@x.test", "secret", "en");
		Session big = ServiceLocator.getService().signUp("big" + System.nanoTime() + "@x.test", "secret", "en");
		weights(small, 70f, 69.5f, 69f);
		weights(big, 95f, 92f, 90f);
		StandIn.signIn("viewer" + System.nanoTime() + "@x.test", 0);

		mobi.melvivex.calorix.ui.activity.motivators.HeroesActivity activity =
				Robolectric.buildActivity(mobi.melvivex.calorix.ui.activity.motivators.HeroesActivity.class).setup().get();
		HeroesFragment heroes = (HeroesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		StandIn.await(() -> rank(heroes, big) >= 0 && rank(heroes, small) > rank(heroes, big));
		assertEquals(5f, value(heroes, big), 0.01f);

		// the heroes strip of the heroes-and-rating screen
		android.app.Activity rating = Robolectric.buildActivity(
				mobi.melvivex.calorix.ui.activity.motivators.HeroesAndRatingActivity.class).setup().get();
		com.meetme.android.horizontallistview.HorizontalListView strip = rating.findViewById(R.id.heroes_horizontal);
		StandIn.await(() -> strip.getAdapter() != null && strip.getAdapter().getCount() > 0
				&& strip.getVisibility() == android.view.View.VISIBLE);
		boolean shown = false;
		for (int i = 0; i < strip.getAdapter().getCount(); i++) {
			shown |= ((UserValue) strip.getAdapter().getItem(i)).getUser() == Integer.parseInt(big.getUserId());
		}
		org.junit.Assert.assertTrue(shown);
	}

	private static int rank(HeroesFragment heroes, Session user) {
		for (int i = 0; heroes.getListAdapter() != null && i < heroes.getListAdapter().getCount(); i++) {
			Object row = heroes.getListAdapter().getItem(i);
			if (row instanceof UserValue && ((UserValue) row).getUser() == Integer.parseInt(user.getUserId())) {
				return i;
			}
		}
		return -1;
	}

	private static float value(HeroesFragment heroes, Session user) {
		return ((UserValue) heroes.getListAdapter().getItem(rank(heroes, user))).getValue();
	}

	/** Diary entries a user's device synced: count of them, days ago. */
	private static void diary(Session user, int count, int daysAgo) throws Exception {
		java.util.List<mobi.melvivex.calorix.model.bo.DiaryEntry> entries = new java.util.ArrayList<>();
		for (int i = 0; i < count; i++) {
			mobi.melvivex.calorix.model.bo.DiaryEntry e = new mobi.melvivex.calorix.model.bo.DiaryEntry();
			e.setName("Meal " + i);
			e.setMeal("Lunch");
			e.setDate(System.currentTimeMillis() - daysAgo * 86400000L + i * 1000L);
			e.setCreated(e.getDate());
			entries.add(e);
		}
		ServiceLocator.getService().syncLogs(entries, 0, System.currentTimeMillis(), user.getKey(), 0);
	}

	private static List<String> ranking(TopUserListFragment tab) {
		List<String> names = new ArrayList<>();
		for (int i = 0; tab.getListAdapter() != null && i < tab.getListAdapter().getCount(); i++) {
			Object row = tab.getListAdapter().getItem(i);
			if (row instanceof UserScore && ((UserScore) row).getUsername() != null) {
				names.add(((UserScore) row).getUsername());
			}
		}
		return names;
	}

	@Test
	public void topListsRankUsersByTheirDiaryInEachPeriod() throws Exception {
		StandIn.url();
		Session steady = ServiceLocator.getService().signUp("steady" + System.nanoTime() + "@x.test", "secret", "en");
		Session veteran = ServiceLocator.getService().signUp("veteran" + System.nanoTime() + "@x.test", "secret", "en");
		diary(steady, 20, 1);
		diary(veteran, 10, 1);
		diary(veteran, 30, 60);
		StandIn.signIn("viewer" + System.nanoTime() + "@x.test", 0);

		android.app.Activity rating = Robolectric.buildActivity(
				mobi.melvivex.calorix.ui.activity.motivators.HeroesAndRatingActivity.class).setup().get();
		rating.findViewById(R.id.btn_top_0).performClick();
		android.content.Intent top = Shadows.shadowOf(rating).getNextStartedActivity();
		assertEquals(mobi.melvivex.calorix.ui.activity.motivators.TopUserListActivity.class.getName(), top.getComponent().getClassName());
		android.support.v4.app.FragmentActivity activity = Robolectric.buildActivity(
				mobi.melvivex.calorix.ui.activity.motivators.TopUserListActivity.class, top).setup().get();
		Fragment topUsers = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		android.support.v4.view.ViewPager pager = topUsers.getView().findViewById(R.id.pager);
		pager.setCurrentItem(2);
		android.support.v4.app.FragmentPagerAdapter tabs = (android.support.v4.app.FragmentPagerAdapter) pager.getAdapter();
		TopUserListFragment w = (TopUserListFragment) tabs.getItem(0), a = (TopUserListFragment) tabs.getItem(2);
		String s = steady.getName().split("@")[0], v = veteran.getName().split("@")[0];
		StandIn.await(() -> ranking(w).indexOf(v) > ranking(w).indexOf(s) && ranking(w).indexOf(s) >= 0
				&& ranking(a).indexOf(s) > ranking(a).indexOf(v) && ranking(a).indexOf(v) >= 0);
	}
}
