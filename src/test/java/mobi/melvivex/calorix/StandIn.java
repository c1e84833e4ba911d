package mobi.melvivex.calorix;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;

import calorixserver.StandInServer;

import com.android.internal.view.menu.MenuItemImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The stand-in server for the tests: one per test JVM, on a free loopback port the app is pointed at. */
public final class StandIn {

	private static StandInServer server;

	public static synchronized String url() throws Exception {
		if (System.getProperty("calorix.service.url") == null) {
			server = new StandInServer(0);
			System.setProperty("calorix.service.url", server.getUrl());
		}
		return System.getProperty("calorix.service.url");
	}

	public static StandInServer server() throws Exception {
		url();
		return server;
	}

	/** Lets background work and the UI thread run until the condition holds (10 s at most). */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The titles of the menu's visible items that ask for room in the action bar. */
	public static List<String> actionBar(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && ((MenuItemImpl) menu.getItem(i)).requestsActionButton()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	/** The first shown fragment of the type among these or the fragments they hold. */
	public static <T extends Fragment> T shown(Class<T> type, List<Fragment> fragments) {
		for (Fragment f : fragments) {
			if (type.isInstance(f) && f.isVisible()) {
				return type.cast(f);
			}
			T inner = f.isAdded() ? shown(type, f.getChildFragmentManager().getFragments()) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** A diary entry for a meal eaten at the given time, not stored yet. */
	public static DiaryEntry meal(String name, String meal, float calories, long date) {
		DiaryEntry entry = new DiaryEntry();
		entry.setName(name);
		entry.setMeal(meal);
		entry.setCalories(calories);
		entry.setDate(date);
		return entry;
	}

	/** Keeps a meal eaten now in the diary, as the diary's editor stores it. */
	public static DiaryEntry logMeal(String name, String meal, float calories) {
		return CalorixApplication.getInstance().getLogStore().createLog(meal(name, meal, calories, System.currentTimeMillis()));
	}

	/** A long-press menu's item for the list row at position, as a fragment's onContextItemSelected gets it. */
	public static MenuItem rowMenuItem(int action, int position) {
		final ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(
				null, position, position);
		return new RoboMenuItem(action) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return row;
			}
		};
	}

	/**
	 * Drops the profile singleton: it outlives a test's application under Robolectric and would
	 * keep the settings of an earlier one.
	 */
	public static void freshProfile() throws Exception {
		Field profile = UserProfile.class.getDeclaredField("instance");
		profile.setAccessible(true);
		profile.set(null, null);
	}

	/**
	 * Signs a new user up and keeps the session and account as the sign-in screen does, on a
	 * fresh profile.
	 */
	public static Session signIn(String email, int firstSyncType) throws Exception {
		url();
		freshProfile();
		Session session = ServiceLocator.getService().signUp(email, "secret", "en");
		Context ctx = CalorixApplication.getInstance().getContext();
		UserProfile.getInstance().setFirstTimeSyncType(firstSyncType);
		UserProfile.getInstance().resetLastTimeSync();
		AccountAuthenticatorService.sendAddAccountResult(ctx, session.getName(), session.getKey(), null);
		ctx.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE).edit()
				.putString("p_user", session.getName()).putString("p_user_id", session.getUserId())
				.putString("p_session_key", session.getKey()).commit();
		CalorixApplication.getInstance().session = session;
		return session;
	}
}
