/*
 * Drives the motivators screens under Robolectric against the server reached through
 * ServiceLocator. Each test signs in with StandIn, creates other accounts with nanoTime-based
 * e-mails, builds an activity and polls with StandIn.await until asynchronous loads settle. Follow
 * relationships are either set up through the service and then read back from the list tabs, or
 * made by a click and then checked on the server. The nested Contacts provider serves a shared
 * static cursor as the address book; the address-book test fills it before registering the
 * provider under the contacts authority. Started intents are popped in order from the activity's
 * shadow, so each click is checked before the next one.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.inmemory.UserItem;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.motivators.FindAndInviteMotivatorsActivity;
import mobi.melvivex.calorix.ui.activity.motivators.MotivatorsActivity;
import mobi.melvivex.calorix.ui.activity.motivators.ScanAddressBookActivity;
import mobi.melvivex.calorix.ui.activity.motivators.SearchUserActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.adapters.GoogleFriendListAdapter;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The motivators tabs, and finding motivators on the site and in the address book. */
@RunWith(RobolectricTestRunner.class)
public class MotivatorsTest {

	/**
	 * Collects the usernames shown by a list tab, in adapter order. While the tab has no adapter
	 * yet it returns an empty list instead of failing, so it can be polled inside StandIn.await.
	 */
	private static List<String> names(UserListFragment tab) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; tab.getListAdapter() != null && i < tab.getListAdapter().getCount(); i++) {
			names.add(((UserItem) tab.getListAdapter().getItem(i)).getUsername());
		}
		return names;
	}

	@Test
	public void tabsShowWhomIFollowAndWhoFollowsMe() throws Exception {
		// The nanoTime suffix keeps this run's accounts distinct. The name the lists show is the
		// part of the e-mail before '@', which is what the assertions below compare against.
		Session me = StandIn.signIn("me" + System.nanoTime() + "@x.test", 0);
		Session followed = ServiceLocator.getService().signUp("idol" + System.nanoTime() + "@x.test", "secret", "en");
		Session follower = ServiceLocator.getService().signUp("fan" + System.nanoTime() + "@x.test", "secret", "en");
		ServiceLocator.getService().followUser(Integer.parseInt(followed.getUserId()), me.getKey());
		ServiceLocator.getService().followUser(Integer.parseInt(me.getUserId()), follower.getKey());

		MotivatorsActivity activity = Robolectric.buildActivity(MotivatorsActivity.class).setup().get();
		MotivatorsFragment fragment = (MotivatorsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		List<Fragment> tabs = fragment.getChildFragmentManager().getFragments();
		UserListFragment following = (UserListFragment) tabs.get(0), followers = (UserListFragment) tabs.get(1);
		// Both tabs load asynchronously, so the test waits until each holds its single row before
		// reading names.
		StandIn.await(() -> names(following).size() == 1 && names(followers).size() == 1);
		assertEquals(followed.getName().split("@")[0], names(following).get(0));
		assertEquals(follower.getName().split("@")[0], names(followers).get(0));

		// Clicking the followed user's row opens their page and passes their numeric id under the
		// "userid" extra.
		following.getListView().performItemClick(null, 0, 0);
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Integer.parseInt(followed.getUserId()), started.getIntExtra("userid", 0));
	}

	@Test
	public void userFoundOnTheSiteIsFollowed() throws Exception {
		Session me = StandIn.signIn("finder" + System.nanoTime() + "@x.test", 0);
		Session found = ServiceLocator.getService().signUp("found" + System.nanoTime() + "@x.test", "secret", "en");
		FindAndInviteMotivatorsActivity activity = Robolectric.buildActivity(FindAndInviteMotivatorsActivity.class).setup().get();
		ListView rows = activity.findViewById(android.R.id.list);

		// Row 1 opens the address-book scan and row 0 the site search. getNextStartedActivity
		// removes the intent it returns, so each start is read right after its own click.
		rows.performItemClick(null, 1, 1);
		assertEquals(ScanAddressBookActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		rows.performItemClick(null, 0, 0);
		Intent search = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchUserActivity.class.getName(), search.getComponent().getClassName());

		// Handing a user id back as the search result makes this screen follow that user. The test
		// confirms it by polling my following list on the server until it holds one entry.
		Shadows.shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
				new Intent().putExtra("userid", Integer.parseInt(found.getUserId())));
		StandIn.await(() -> ServiceLocator.getService().getFollowing(me.getUserId(), me.getKey()).length() == 1);
	}

	/** The device's address book: one row of the Data table per e-mail address or phone number. */
	public static class Contacts extends ContentProvider {
		/**
		 * This cursor is static, so it is shared by every provider instance and by the test that
		 * fills it. Rows added by one test stay for the rest of the run.
		 */
		static final MatrixCursor rows = new MatrixCursor(new String[] { ContactsContract.Data.CONTACT_ID,
				ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 });

		@Override
		public boolean onCreate() {
			// Nothing to set up, because the rows live in the static cursor.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The same cursor is returned to every query, so it is rewound to before its first row
			// each time. The uri, projection, selection and order are ignored, and every query
			// gets all rows.
			rows.moveToPosition(-1);
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void addressBookFollowsUsersAndInvitesTheOthers() throws Exception {
		Session me = StandIn.signIn("book" + System.nanoTime() + "@x.test", 0);
		Session friend = ServiceLocator.getService().signUp("friend" + System.nanoTime() + "@x.test", "secret", "en");
		String stranger = "stranger" + System.nanoTime() + "@x.test";
		String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
		// Three contacts: one whose e-mail belongs to a registered account, one e-mail unknown to
		// the server, and one reachable only by phone. The views below expect the rows in this
		// same order.
		Contacts.rows.addRow(new Object[] { 1L, "Friend", email, friend.getName() });
		Contacts.rows.addRow(new Object[] { 2L, "Stranger", email, stranger });
		Contacts.rows.addRow(new Object[] { 3L, "Neighbour", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5550100" });
		// Registering under ContactsContract.AUTHORITY routes the screen's contacts queries to
		// Contacts.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);

		ScanAddressBookActivity activity = Robolectric.buildActivity(ScanAddressBookActivity.class).setup().get();
		ContactsListFragment fragment = (ContactsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		StandIn.await(() -> fragment.getListAdapter().getCount() == 3);
		ListView list = fragment.getListView();
		// The row views are built straight from the adapter rather than read from the ListView's
		// children, so all three exist even if the list has not laid them out. Their buttons are
		// clicked on these views.
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
		}
		// A contact with an account gets the add button, while an unknown address gets the invite
		// button.
		assertEquals(View.VISIBLE, rows[0].findViewById(R.id.btn_add).getVisibility());
		assertEquals(View.VISIBLE, rows[1].findViewById(R.id.btn_invite).getVisibility());

		rows[0].findViewById(R.id.btn_add).performClick();
		StandIn.await(() -> ServiceLocator.getService().getFollowing(me.getUserId(), me.getKey()).length() == 1);

		// Inviting a phone contact starts an smsto: intent to the number. Inviting an e-mail
		// contact starts a mailto: intent and then, once the invite is recorded, shows the sent
		// marker on that row.
		rows[2].findViewById(R.id.btn_invite).performClick();
		assertEquals("smsto:5550100", Shadows.shadowOf(activity).getNextStartedActivity().getData().toString());
		rows[1].findViewById(R.id.btn_invite).performClick();
		Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto:" + stranger, mail.getData().toString());
		StandIn.await(() -> rows[1].findViewById(R.id.btn_sent).getVisibility() == View.VISIBLE);

		// the server remembers the invite
		ScanAddressBookActivity again = Robolectric.buildActivity(ScanAddressBookActivity.class).setup().get();
		// A second activity builds its own rows, so the sent state of row 1 here cannot come from
		// the first screen's views.
		ContactsListFragment second = (ContactsListFragment) again.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		StandIn.await(() -> second.getListAdapter().getCount() == 3);
		View row = second.getListAdapter().getView(1, null, second.getListView());
		assertTrue(row.findViewById(R.id.btn_sent).getVisibility() == View.VISIBLE
				&& row.findViewById(R.id.btn_invite).getVisibility() == View.GONE);
	}

	/** A friend from the Google address book whose status the server can't tell is offered the invite. */
	@Test
	public void friendWhoseStatusIsUnknownIsOfferedTheInvite() throws Exception {
		Session me = StandIn.signIn("pal" + System.nanoTime() + "@x.test", 0);
		// The session keeps the name and user id but gets the key "expired". The test expects the
		// status request to fail, the adapter to fall back to offering the invite, and a
		// server-unavailable toast.
		CalorixApplication.getInstance().session = new Session(me.getName(), "expired", me.getUserId());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GoogleFriendListAdapter adapter = new GoogleFriendListAdapter(activity);
		// A friend is a JSON object with an "id" holding the e-mail and a "name". Row 0 is built
		// for that single friend.
		adapter.add(new JSONObject().put("id", "friend@x.test").put("name", "Friend"));
		View row = adapter.getView(0, null, new ListView(activity));
		StandIn.await(() -> row.findViewById(R.id.btn_invite).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.sync_error_server_unavailable), ShadowToast.getTextOfLatestToast());
	}
}
