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
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Finding a user on the stand-in server and handing them back to the screen that asked. */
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
}
