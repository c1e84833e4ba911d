/*
 * Hosts a preference hierarchy inflated from an XML resource inside a support ListFragment.
 * setActivity and setXmlId must be called first. onCreateView then builds the list, creates a
 * PreferenceManager through its hidden constructor, inflates the screen, binds it to the list, and
 * tells the activity if it implements OnPreferenceAttachedListener. Hidden PreferenceManager
 * methods are reached by reflection through invoke. The fragment's activity-result, stop and
 * destroy callbacks are forwarded to the manager.
 */
package mobi.melvivex.calorix.ui.fragment.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Shows the preference screen inflated from an XML resource in a support ListFragment. The
 * framework's PreferenceManager is made for the activity (its constructor and the dispatch calls
 * are hidden, so they are reached by reflection) and writes the app's default preferences. The
 * activity hears of each inflated screen through OnPreferenceAttachedListener.
 */
public class PreferenceListFragment extends ListFragment {

	public interface OnPreferenceAttachedListener {
		void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	/**
	 * Passed as the int argument of the hidden PreferenceManager constructor.
	 */
	private static final int FIRST_REQUEST_CODE = 100;

	private Activity activity;
	private int xmlId;
	private PreferenceManager preferenceManager;
	private ListView list;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setXmlId(int xmlId) {
		this.xmlId = xmlId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ListFragment finds its list by the android.R.id.list id.
		list = new ListView(activity);
		list.setId(android.R.id.list);
		preferenceManager = createPreferenceManager();
		// The manager's current screen, null on the first pass, is given as the root to inflate
		// into.
		PreferenceScreen screen = inflateFromResource(xmlId);
		setPreferenceScreen(screen);
		if (activity instanceof OnPreferenceAttachedListener) {
			((OnPreferenceAttachedListener) activity).onPreferenceAttached(screen, xmlId);
		}
		return list;
	}

	public PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
	}

	public void setPreferenceScreen(PreferenceScreen screen) {
		// Nothing happens before onCreateView has made the manager, or for a null screen.
		if (preferenceManager == null || screen == null) {
			return;
		}
		invoke("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen);
		if (list != null) {
			// Binding fills the list with the screen's rows. Before the list exists, the screen is
			// only stored in the manager.
			screen.bind(list);
		}
	}

	/** The support ListFragment takes the list's clicks: hand a tapped row on to its preference. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		getPreferenceScreen().onItemClick(l, v, position, id);
	}

	public Preference findPreference(CharSequence key) {
		return preferenceManager == null ? null : preferenceManager.findPreference(key);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so that a preference which started an activity receives its result.
		invoke("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode,
				resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		invoke("dispatchActivityStop", new Class<?>[0]);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		invoke("dispatchActivityDestroy", new Class<?>[0]);
	}

	private PreferenceManager createPreferenceManager() {
		try {
			// The constructor taking an Activity and a request code is hidden, hence
			// getDeclaredConstructor with setAccessible. Any failure surfaces as
			// IllegalStateException.
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			return c.newInstance(activity, FIRST_REQUEST_CODE);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the preference manager", e);
		}
	}

	private PreferenceScreen inflateFromResource(int resId) {
		return (PreferenceScreen) invoke("inflateFromResource",
				new Class<?>[] { android.content.Context.class, int.class, PreferenceScreen.class }, activity, resId,
				getPreferenceScreen());
	}

	private Object invoke(String name, Class<?>[] types, Object... args) {
		// Before the manager exists every call returns null, so getPreferenceScreen returns null
		// then too.
		if (preferenceManager == null) {
			return null;
		}
		try {
			// The parameter types must match the hidden method's signature exactly. A missing
			// method or a throwing call is rethrown as IllegalStateException naming the method.
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(preferenceManager, args);
		} catch (Exception e) {
			throw new IllegalStateException("PreferenceManager." + name + " failed", e);
		}
	}
}
