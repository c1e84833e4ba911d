package mobi.melvivex.calorix.ui.fragment.motivators;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.inmemory.UserItem;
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
}
