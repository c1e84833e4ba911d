/*
 * Exercises the user finder, a user's page, the heroes list and the top-user lists against the
 * server through ServiceLocator. Accounts get nanoTime-based names, so searches and rankings match
 * only this run's users. The weights and diary helpers push measurements and diary entries through
 * the same sync calls a device uses. Each screen is built with Robolectric and polled with
 * StandIn.await until its asynchronous load lands. The rank, value and ranking helpers tolerate a
 * missing adapter, so they can be polled before a list is filled.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.inmemory.UserItem;
import mobi.melvivex.calorix.model.bo.inmemory.UserScore;
import mobi.melvivex.calorix.model.bo.inmemory.UserValue;
import mobi.melvivex.calorix.ui.activity.motivators.HeroesActivity;
import mobi.melvivex.calorix.ui.activity.motivators.HeroesAndRatingActivity;
import mobi.melvivex.calorix.ui.activity.motivators.SelectUserActivity;
import mobi.melvivex.calorix.ui.activity.motivators.TopUserListActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Finding users on the stand-in server, handing one back to the screen that asked, and following one. */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {

	@Test
	public void userFoundByNameIsHandedBack() throws Exception {
		String name = "zoe" + System.nanoTime();
		StandIn.signIn("searcher" + System.nanoTime() + "@x.test", 0);
		Session zoe = ServiceLocator.getService().signUp(name + "@x.test", "secret", "en");
		SelectUserActivity activity = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
		UserFinderFragment fragment = StandIn.shown(UserFinderFragment.class, activity.getSupportFragmentManager().getFragments());
		// before a search the list holds one blank row, its own even when a second finder opens
		ListView blank = fragment.getListView();
		// The blank row appears asynchronously, so the test waits for it before opening a second
		// finder.
		StandIn.await(() -> blank.getChildCount() == 1);
		SelectUserActivity second = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
		ListView secondList = StandIn.shown(UserFinderFragment.class, second.getSupportFragmentManager().getFragments()).getListView();
		StandIn.await(() -> secondList.getChildCount() == 1);
		// After the second finder fills its own list, the first list must still be the parent of
		// its row, which shows the two finders hold separate row views.
		assertSame(blank, blank.getChildAt(0).getParent());

		// one letter is refused
		((EditText) fragment.getView().findViewById(R.id.search_src_text)).setText("z");
		// A one-character query produces the too-few-characters toast.
		fragment.getView().findViewById(R.id.btn_search).performClick();
		assertEquals(activity.getString(R.string.search_too_few_characters), ShadowToast.getTextOfLatestToast());

		((EditText) fragment.getView().findViewById(R.id.search_src_text)).setText(name);
		fragment.getView().findViewById(R.id.btn_search).performClick();
		ListView list = fragment.getListView();
		// The full unique name must match exactly one user, the account created above. The type
		// check keeps waiting while the adapter still holds the blank row.
		StandIn.await(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) instanceof UserItem
				&& ((UserItem) list.getAdapter().getItem(0)).getId() == Integer.parseInt(zoe.getUserId()));
		// Picking the result ends the selection with RESULT_OK and puts the chosen id under
		// "userid". This is the extra the find-and-invite screen reads in MotivatorsTest.
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		assertEquals(Integer.parseInt(zoe.getUserId()), Shadows.shadowOf(activity).getResultIntent().getIntExtra("userid", 0));
	}

	@Test
	public void spokenNameIsSearched() throws Exception {
		String name = "yuri" + System.nanoTime();
		StandIn.signIn("listener" + System.nanoTime() + "@x.test", 0);
		ServiceLocator.getService().signUp(name + "@x.test", "secret", "en");
		// A ResolveInfo registered for the speech-recognition action lets the screen find a
		// recognizer in the shadow package manager.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech";
		recognizer.activityInfo.name = "Recognizer";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		SelectUserActivity activity = Robolectric.buildActivity(SelectUserActivity.class).setup().get();
		UserFinderFragment fragment = StandIn.shown(UserFinderFragment.class, activity.getSupportFragmentManager().getFragments());

		fragment.getView().findViewById(R.id.btn_search_voice).performClick();
		Intent listening = Shadows.shadowOf(activity).getNextStartedActivity();
		// The recognizer's answer arrives as a one-element EXTRA_RESULTS list. The finder offers
		// the phrases in a dialog, and picking the first one runs the search.
		Shadows.shadowOf(activity).receiveResult(listening, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(name))));
		AlertDialog offered = (AlertDialog) ShadowDialog.getLatestDialog();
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
		// The page is opened for the star by passing their id under UserActivity.USERID. The test
		// waits until the loaded username is shown.
		Intent intent = new Intent().putExtra(UserActivity.USERID, Integer.parseInt(star.getUserId()));
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		StandIn.await(() -> name.equals(String.valueOf(((TextView) activity.findViewById(R.id.username)).getText())));

		UserFragment page = (UserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The fragment's options menu is inflated into a PopupMenu's menu, so its items can be
		// fired by id without an action bar.
		Menu menu = new PopupMenu(activity, page.getView()).getMenu();
		page.onCreateOptionsMenu(menu, activity.getMenuInflater());
		menu.performIdentifierAction(R.id.menu_follow, 0);
		// Following is checked from both sides: the star gains one follower, and the first entry
		// in my following list carries the star's id.
		StandIn.await(() -> ServiceLocator.getService().getFollowers(star.getUserId(), me.getKey()).length() == 1);
		assertEquals(Integer.parseInt(star.getUserId()),
				ServiceLocator.getService().getFollowing(me.getUserId(), me.getKey()).getJSONObject(0).getInt("id"));

		// The same menu object is reused to unfollow, and the star's follower count must drop back
		// to zero.
		menu.performIdentifierAction(R.id.menu_unfollow, 0);
		StandIn.await(() -> ServiceLocator.getService().getFollowers(star.getUserId(), me.getKey()).length() == 0);
	}

	/** Weights a user's device synced, one a day from the first. */
	private static void weights(Session user, float... kilograms) throws Exception {
		List<BodyMeasurement> history = new ArrayList<>();
		// The start is n days back, and a day is added before each use, so the values land on the
		// n days ending now. With three values they fall two days ago, one day ago and now.
		long day = System.currentTimeMillis() - kilograms.length * 86400000L;
		for (float kg : kilograms) {
			BodyMeasurement m = new BodyMeasurement();
			m.setDate(day += 86400000L);
			m.setType((byte) 11);
			m.setValue(kg);
			history.add(m);
		}
		// The whole history goes up in one syncStatLogs call under that user's key.
		ServiceLocator.getService().syncStatLogs(history, 0, System.currentTimeMillis(), user.getKey(), 0);
	}

	@Test
	public void heroesAreRankedByTheWeightTheyLost() throws Exception {
		StandIn.url();
		Session small = ServiceLocator.getService().signUp("small" + System.nanoTime() + "@x.test", "secret", "en");
		Session big = ServiceLocator.getService().signUp("big" + System.nanoTime() + "@x.test", "secret", "en");
		// Weight lost is first minus last. Small loses 70 - 69 = 1 and big loses 95 - 90 = 5, so
		// big must rank above small and show a value of 5.
		weights(small, 70f, 69.5f, 69f);
		weights(big, 95f, 92f, 90f);
		// The viewer signs in only after both users have synced, so the rankings are read from a
		// third account.
		StandIn.signIn("viewer" + System.nanoTime() + "@x.test", 0);

		HeroesActivity activity =
				Robolectric.buildActivity(HeroesActivity.class).setup().get();
		HeroesFragment heroes = (HeroesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// rank returns -1 while big is missing, so this wait also covers the list still loading. A
		// larger index means a lower place.
		StandIn.await(() -> rank(heroes, big) >= 0 && rank(heroes, small) > rank(heroes, big));
		assertEquals(5f, value(heroes, big), 0.01f);
		// a hero's long-press menu opens their page
		heroes.onContextItemSelected(StandIn.rowMenuItem(0, rank(heroes, big)));
		assertEquals(Integer.parseInt(big.getUserId()),
				Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("userid", 0));

		// the heroes strip of the heroes-and-rating screen
		Activity rating = Robolectric.buildActivity(
				HeroesAndRatingActivity.class).setup().get();
		HorizontalListView strip = rating.findViewById(R.id.heroes_horizontal);
		// The strip fills asynchronously, so it is read only once it has rows and is visible. Big
		// must appear somewhere among them.
		StandIn.await(() -> strip.getAdapter() != null && strip.getAdapter().getCount() > 0
				&& strip.getVisibility() == View.VISIBLE);
		boolean shown = false;
		for (int i = 0; i < strip.getAdapter().getCount(); i++) {
			shown |= ((UserValue) strip.getAdapter().getItem(i)).getUser() == Integer.parseInt(big.getUserId());
		}
		assertTrue(shown);
	}

	/**
	 * Returns the user's row index in the heroes list, matched by numeric id. It returns -1 if the
	 * adapter is unset or the user is absent, and rows that are not UserValue are skipped.
	 */
	private static int rank(HeroesFragment heroes, Session user) {
		for (int i = 0; heroes.getListAdapter() != null && i < heroes.getListAdapter().getCount(); i++) {
			Object row = heroes.getListAdapter().getItem(i);
			if (row instanceof UserValue && ((UserValue) row).getUser() == Integer.parseInt(user.getUserId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads the value shown for the user. It expects the user to be listed, which rank has already
	 * confirmed in the calling test.
	 */
	private static float value(HeroesFragment heroes, Session user) {
		return ((UserValue) heroes.getListAdapter().getItem(rank(heroes, user))).getValue();
	}

	/** Diary entries a user's device synced: count of them, days ago. */
	private static void diary(Session user, int count, int daysAgo) throws Exception {
		List<DiaryEntry> entries = new ArrayList<>();
		// Entries are spaced one second apart from the chosen day, so each timestamp is distinct.
		// The created time is set equal to the entry's date.
		for (int i = 0; i < count; i++) {
			DiaryEntry e = StandIn.meal("Meal " + i, "Lunch", 0f, System.currentTimeMillis() - daysAgo * 86400000L + i * 1000L);
			e.setCreated(e.getDate());
			entries.add(e);
		}
		ServiceLocator.getService().syncLogs(entries, 0, System.currentTimeMillis(), user.getKey(), 0);
	}

	/**
	 * Returns usernames in list order, keeping only UserScore rows that carry a name. indexOf on
	 * the result gives a user's place, or -1 if they are not listed.
	 */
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
		// Steady has 20 entries from one day ago. Veteran has 10 from one day ago plus 30 from 60
		// days ago, 40 in all.
		diary(steady, 20, 1);
		diary(veteran, 10, 1);
		diary(veteran, 30, 60);
		StandIn.signIn("viewer" + System.nanoTime() + "@x.test", 0);

		Activity rating = Robolectric.buildActivity(
				HeroesAndRatingActivity.class).setup().get();
		// The first top button opens the top-user list. Its intent is replayed into a fresh
		// activity so the extras it carries reach that screen.
		rating.findViewById(R.id.btn_top_0).performClick();
		Intent top = Shadows.shadowOf(rating).getNextStartedActivity();
		assertEquals(TopUserListActivity.class.getName(), top.getComponent().getClassName());
		FragmentActivity activity = Robolectric.buildActivity(
				TopUserListActivity.class, top).setup().get();
		Fragment topUsers = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ViewPager pager = topUsers.getView().findViewById(R.id.pager);
		pager.setCurrentItem(2);
		FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
		// Tab 0 must place steady (20) above veteran (10), so it counts only the recent entries.
		// Tab 2 must place veteran (40) above steady (20), so it also counts the old ones.
		TopUserListFragment w = (TopUserListFragment) tabs.getItem(0), a = (TopUserListFragment) tabs.getItem(2);
		String s = steady.getName().split("@")[0], v = veteran.getName().split("@")[0];
		// Both rankings load asynchronously. Requiring the higher-placed user's index to be >= 0,
		// with the other's index larger, means both users are listed before their order is
		// trusted.
		StandIn.await(() -> ranking(w).indexOf(v) > ranking(w).indexOf(s) && ranking(w).indexOf(s) >= 0
				&& ranking(a).indexOf(s) > ranking(a).indexOf(v) && ranking(a).indexOf(v) >= 0);
	}
}
