/*
 * Shows a tabbed ranking screen of users, with one tab per period, plus an about item that
 * explains the current user title. The "userTitle" argument is parsed as soon as arguments are set
 * and is used in two places: the text of the about dialog, and the arguments passed to every tab
 * page. onViewCreated builds three TopUserListFragment pages, places them in a nested pager
 * adapter and links that adapter to a TabPageIndicator. The activity reference comes from onAttach
 * or setActivity and must be present before the menu is used or the view is built.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;

public class TopUsersFragment extends Fragment  {


	protected static final String TAG = "TopUsersFragment";
	private Activity activity;
	/**
	 * Options-menu callbacks only fire after this call, so without it the about item would never
	 * be inflated.
	 */
	public TopUsersFragment() {
		setHasOptionsMenu(true);
	}

	protected ViewGroup viewRoot;
	ViewPager pager;
	TabPageIndicator indicator;
	TopUserPeriodFragmentAdapter adapter;
    /**
     * User title index read from the "userTitle" argument, with texts defined for 0 to 5; it stays
     * 0 when no such argument is supplied.
     */
    int userTitle = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity is used for resource lookups, for building the dialog and for
        // getting the input method service.
        this.activity = activity;
    }

	/**
	 * Fragments and titles sit in two parallel lists that add keeps in step, so position i in
	 * getItem and getPageTitle names the same tab. getItem returns the stored instance and does
	 * not create a new one.
	 */
	class TopUserPeriodFragmentAdapter extends FragmentPagerAdapter  {

        List<TopUserListFragment> fragments;
        List<String> titles;

		public TopUserPeriodFragmentAdapter(FragmentManager fm) {
	        super(fm);
	        fragments = new ArrayList<TopUserListFragment>();
	        titles = new ArrayList<String>();
	    }

	    public void add(TopUserListFragment f, String title) {
	        fragments.add(f);
	        titles.add(title);
	    }
	    
	    public int getCount() {
	        return fragments.size();
	    }

	    public Fragment getItem(int position) {
	        return fragments.get(position);
	    }
	    
	    public CharSequence getPageTitle(int position){
	        return titles.get(position);
	    }
			
		
	}

    /**
     * A null bundle or a missing key leaves userTitle unchanged.
     */
    private void parseArguments(Bundle bundle) {
        if ((bundle != null) && bundle.containsKey("userTitle")) {
            userTitle = bundle.getInt("userTitle");
        }
    }
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.top_users_menu_items, menu);

        // This assumes top_users_menu_items contains menu_about; if it does not, findItem returns
        // null and the next line fails.
        MenuItem item = menu.findItem(R.id.menu_about);

        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                String title = "";
                String message = "";
                // Only values 0 to 5 have texts; any other userTitle opens a dialog with an empty
                // title and message.
                switch (userTitle) {
                    case 0:
                        title = activity.getResources().getString(R.string.user_title_0);
                        message = activity.getResources().getString(R.string.user_title_0_description);
                        break;
                    case 1:
                        title = activity.getResources().getString(R.string.user_title_1);
                        message = activity.getResources().getString(R.string.user_title_1_description);
                        break;
                    case 2:
                        title = activity.getResources().getString(R.string.user_title_2);
                        message = activity.getResources().getString(R.string.user_title_2_description);
                        break;
                    case 3:
                        title = activity.getResources().getString(R.string.user_title_3);
                        message = activity.getResources().getString(R.string.user_title_3_description);
                        break;
                    case 4:
                        title = activity.getResources().getString(R.string.user_title_4);
                        message = activity.getResources().getString(R.string.user_title_4_description);
                        break;
                    case 5:
                        title = activity.getResources().getString(R.string.user_title_5);
                        message = activity.getResources().getString(R.string.user_title_5_description);
                        break;
                }
                // The positive button's listener is empty, so tapping the button only dismisses
                // the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(android.R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                    }
                                }).show();
                return true;
            }
        });

	}

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_top_users_view, null);
		viewRoot.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT));
		
		return viewRoot;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		// The child fragment manager is used because the tab pages are nested inside this
		// fragment.
		adapter = new TopUserPeriodFragmentAdapter(getChildFragmentManager());
        // All three tabs are built the same way and differ only in "period": "7", "30" and then
        // "at", in that order, so tab 0 is the "7" list. Each tab copies the current userTitle, so
        // that argument must already be set when the view is created.
        TopUserListFragment f;
		f = new TopUserListFragment();
        f.setActivity(activity);
        Bundle bu = new Bundle();
        bu.putInt("userTitle", userTitle);
        bu.putString("period","7");
        f.setArguments(bu);
		adapter.add(f,getResources().getString(R.string.top_users_period_7));
		f = new TopUserListFragment();
        f.setActivity(activity);
        bu = new Bundle();
        bu.putInt("userTitle", userTitle);
        bu.putString("period","30");
        f.setArguments(bu);
		adapter.add(f, getResources().getString(R.string.top_users_period_30));
		f = new TopUserListFragment();
        f.setActivity(activity);
        bu = new Bundle();
        bu.putInt("userTitle", userTitle);
        bu.putString("period","at");
        f.setArguments(bu);
		adapter.add(f, getResources().getString(R.string.top_users_period_at));
		adapter.notifyDataSetChanged();
		pager = (ViewPager) viewRoot.findViewById(R.id.pager);
		pager.setAdapter(adapter);
		indicator = (TabPageIndicator) viewRoot.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// The screen opens on the first tab, which is the "7" period.
		indicator.setCurrentItem(0);

	    // The service is looked up once here and reused on every scroll callback.
	    inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageScrollStateChanged(int state) {
				
			}
			
			// This runs many times during a single swipe, and the null checks skip hiding the
			// keyboard when no view has focus or the service is unavailable.
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Hide the soft keyboard while swiping between tabs
                View currentFocus = activity.getCurrentFocus();
                if (currentFocus != null) {
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(
                	        currentFocus.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
				
			}
			
			public void onPageSelected(int current) {
				// The selected tab index is kept here; it stays at the field default of 0 until
				// the first page change.
				currentPosition = current;

				
			}
		});
		
	}

    InputMethodManager inputManager;
	int currentPosition;

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // Parsing inside setArguments makes userTitle available as soon as arguments are attached,
        // before onViewCreated copies it into the tabs.
        parseArguments(arguments);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
