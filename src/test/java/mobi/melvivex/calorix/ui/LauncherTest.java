/*
 * Starts the app as the launcher would and checks today's diary screen and the side menu. launch
 * resolves the one activity the package declares for MAIN with the LAUNCHER category, builds it
 * through Robolectric's full lifecycle and idles the main looper. texts walks the view tree
 * collecting the text of each shown TextView; both helpers are public static so other test classes
 * can reuse them.
 */
package mobi.melvivex.calorix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The app starts as Android starts it: the manifest's launcher activity, today's diary page. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Depth first; a shown TextView adds its text before any children. isShown requires the view
	 * and all its ancestors to be visible, so text in hidden containers is skipped.
	 */
	public static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	public static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("mobi.melvivex.calorix");
		List<ResolveInfo> launchers = CalorixApplication.getInstance().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher activity must resolve, otherwise the test fails here.
		assertEquals(1, launchers.size());
		String name = launchers.get(0).activityInfo.name;
		main.setClassName("mobi.melvivex.calorix", name);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
		// Runs posted main-thread work so the first page is filled before the caller reads its
		// views.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void launcherShowsTodaysEntryAndTotal() throws Exception {
		// Stored before launch so the first diary page already includes it.
		StandIn.logMeal("Grilled cheese", "Lunch", 420f);

		Activity activity = launch();
		List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(shown.toString(), shown.contains("Grilled cheese"));
		TextView balance = activity.findViewById(R.id.calorieBalance);
		assertTrue(balance.getText().toString(), balance.getText().toString().contains("420"));
		// the nutrient rows under the totals: the day's amount and its difference from the target
		assertTrue(shown.toString(), shown.contains("420") && shown.contains("+420"));
	}

	@Test
	public void sideMenuStartsItsScreen() throws Exception {
		Activity activity = launch();
		ListView menu = activity.findViewById(R.id.side_menu);
		// Stays -1 if no row matches the search title; if several match, the last one wins.
		int search = -1;
		for (int i = 0; i < menu.getCount(); i++) {
			if (activity.getString(R.string.search_title).equals(menu.getItemAtPosition(i))) {
				search = i;
			}
		}
		menu.performItemClick(null, search, search);
		// The menu click must start a new activity, and this returns the intent it sent.
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(FoodSearchActivity.class.getName(), started.getComponent().getClassName());
	}
}
