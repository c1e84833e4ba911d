/*
 * Every top-level screen extends this activity, which gives it a title, a side menu built from two
 * parallel arrays, and a home button that slides that menu in and out. A subclass passes its title
 * resource to the constructor. onCreate applies that title unless the subclass already set one,
 * then puts the menu behind the content. Tapping a menu entry closes the menu and starts the
 * matching screen, unless the current activity is already of that class.
 */
package mobi.melvivex.calorix.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.activity.blog.BlogsHomeActivity;
import mobi.melvivex.calorix.ui.activity.chat.ChatListActivity;
import mobi.melvivex.calorix.ui.activity.db.DBViewActivity;
import mobi.melvivex.calorix.ui.activity.log.JournalActivity;
import mobi.melvivex.calorix.ui.activity.mission.MissionListActivity;
import mobi.melvivex.calorix.ui.activity.motivators.HeroesAndRatingActivity;
import mobi.melvivex.calorix.ui.activity.motivators.MotivatorsActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileDCNActivity;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchActivity;
import mobi.melvivex.calorix.ui.activity.stats.StatsActivity;

/**
 * The base of every screen: a support FragmentActivity with the native action bar, its title
 * from the constructor, and the side menu that starts the top-level screens. The home button
 * opens and closes the menu.
 */
public class BaseActivity extends SlidingFragmentActivity {

	/** The side menu's entries: a title and the screen it starts. */
	static final int[] MENU_TITLES = { R.string.journal_title, R.string.search_title, R.string.title_dbs,
			R.string.title_stats, R.string.profile_title, R.string.profile_dcn_label, R.string.blog_list_title, R.string.title_chat_list, R.string.missions_title,
			R.string.motivators_title, R.string.heroes_and_rating_title, R.string.signin_title };
	/**
	 * Index-aligned with MENU_TITLES: the list row at position i shows title i and starts screen
	 * i, so both arrays must keep the same length and order (twelve entries each now).
	 */
	static final Class<?>[] MENU_SCREENS = { JournalActivity.class, FoodSearchActivity.class, DBViewActivity.class,
			StatsActivity.class, ProfileActivity.class, ProfileDCNActivity.class, BlogsHomeActivity.class, ChatListActivity.class, MissionListActivity.class,
			MotivatorsActivity.class, HeroesAndRatingActivity.class, SigninActivity.class };

	private final int titleRes;
	/**
	 * True once either setTitle override has run, including the call that onCreate itself makes.
	 */
	private boolean titleSet;

	/**
	 * Android creates activities through a no-argument constructor, so each subclass needs one
	 * that passes its title resource here.
	 */
	public BaseActivity(int titleRes) {
		this.titleRes = titleRes;
	}

	@Override
	public void setTitle(CharSequence title) {
		titleSet = true;
		super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		titleSet = true;
		super.setTitle(titleId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A title a screen set before this call stays.
		if (!titleSet) {
			setTitle(titleRes);
		}
		setBehindContentView(createMenu());
		// The action bar can be absent, for instance under a theme without one. When present,
		// home-as-up makes the home button deliver android.R.id.home to onOptionsItemSelected.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	private ListView createMenu() {
		String[] titles = new String[MENU_TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(MENU_TITLES[i]);
		}
		ListView menu = new ListView(this);
		menu.setId(R.id.side_menu);
		menu.setBackgroundColor(getResources().getColor(R.color.background_1));
		menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu is closed first, so tapping the entry of the current screen just hides
				// the menu.
				showContent();
				// isInstance also matches subclasses of the target screen, so a second copy of the
				// open screen is not started.
				if (!MENU_SCREENS[position].isInstance(BaseActivity.this)) {
					startActivity(new Intent(BaseActivity.this, MENU_SCREENS[position]));
				}
			}
		});
		return menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
