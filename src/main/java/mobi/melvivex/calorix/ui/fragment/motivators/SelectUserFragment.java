/*
 * Presents a three-tab user picker: a search page, a motivators list and a motivating list, each a
 * UserListFragment. onViewCreated builds the pages, and the inner adapter's add hands each one the
 * current selectedListener. So setSelectedListener must be called before the view is created for
 * the pages to receive it. doSearch forwards filter text to the search page. The page listener
 * hides the keyboard while scrolling and registers the context menu of whichever page becomes
 * selected.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;

public class SelectUserFragment extends Fragment {

    protected static final String TAG = "FindUserFragment";

    protected ViewGroup viewRoot;

    /**
     * Index of the selected tab; set in onPageSelected and used to find the page whose context
     * menu is registered.
     */
    int currentPosition;

    ViewPager pager;

    TabPageIndicator indicator;

    private Activity activity;

    FindUserFragmentAdapter adapter;

    /**
     * Copied into each page by FindUserFragmentAdapter.add, so changing it later does not reach
     * pages already added.
     */
    UserListFragment.UserSelectedListener selectedListener;

    InputMethodManager inputManager;

    /**
     * Kept separately from the adapter so doSearch can reach the search page; it is null until
     * onViewCreated runs.
     */
    UserFinderFragment userFinderFragment;

    public SelectUserFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // A null parent drops the XML root's layout params, so fill-parent params are set by hand.
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_select_user_view, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new FindUserFragmentAdapter(getChildFragmentManager());

        userFinderFragment = new UserFinderFragment();
        userFinderFragment.setActivity(activity);
        // The search page is added first, so it is tab 0, which the indicator selects below.
        adapter.add(userFinderFragment, getResources().getString(R.string.select_user_fragment_user_finder_title));

        UserListFragment fragment = new UserListMotivatorsFragment();
        fragment.setActivity(activity);

        adapter.add(fragment, getResources().getString(R.string.select_user_fragment_motivators_list_title));

        fragment = new UserListMotivatingFragment();
        fragment.setActivity(activity);

        adapter.add(fragment, getResources().getString(R.string.select_user_fragment_motivating_list_title));

        // All three pages are in the lists before setAdapter, so the pager starts with three tabs.
        adapter.notifyDataSetChanged();

        pager = (ViewPager) viewRoot.findViewById(R.id.pager);

        pager.setAdapter(adapter);

        indicator = (TabPageIndicator) viewRoot.findViewById(R.id.indicator);

        indicator.setViewPager(pager);

        // On sélectionne l'item correspondant au mode actuel
        indicator.setCurrentItem(0);
        // Read by the page listener; the listener checks it for null before hiding the keyboard.
        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Hides the keyboard whenever pages move, if some view holds focus.
                View view = activity.getCurrentFocus();
                if (view != null && inputManager != null)
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(),

                    InputMethodManager.HIDE_NOT_ALWAYS);
            }

            @Override
            public void onPageSelected(int position) {
                // The cast holds because this adapter's list only holds UserListFragment
                // instances; the page that becomes selected registers its own context menu.
                currentPosition = position;
                ((UserListFragment) adapter.getItem(currentPosition)).registerForContextMenu();

            }

        });

    }

    /**
     * Unlike a generic pager adapter, it accepts only UserListFragment pages and wires
     * selectedListener into each one as it is added.
     */
    class FindUserFragmentAdapter extends FragmentPagerAdapter {

        List<UserListFragment> fragments = new ArrayList<UserListFragment>();

        List<String> titles = new ArrayList<String>();

        public FindUserFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public void add(UserListFragment fragment, String title) {
            fragment.setSelectedListener(selectedListener);
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * Only valid after onViewCreated has created the search page; before that userFinderFragment
     * is null.
     */
    public void doSearch(String filterString) {
        userFinderFragment.doSearch(filterString);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the host activity, which is passed to each page and used for the input service.
        this.activity = activity;
    }

    public UserListFragment.UserSelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(UserListFragment.UserSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

}
