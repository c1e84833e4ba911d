/*
 * Shows two user lists as swipeable tabs, a motivators list and a motivating list. Each page opens
 * UserActivity for the chosen user. onViewCreated builds both pages and gives them one shared
 * selection listener. It holds them in an inner FragmentPagerAdapter backed by parallel fragment
 * and title lists, and links that adapter to a ViewPager and a TabPageIndicator. The indicator's
 * page listener records the selected tab and hides the soft keyboard while pages scroll. The
 * options menu adds an item that opens FindAndInviteMotivatorsActivity.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import mobi.melvivex.calorix.model.bo.inmemory.UserItem;
import mobi.melvivex.calorix.ui.activity.motivators.FindAndInviteMotivatorsActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;

public class MotivatorsFragment extends Fragment {

    protected static final String TAG = "MotivatorsFragment";

    protected ViewGroup viewRoot;

    /**
     * Index of the selected tab, updated in onPageSelected.
     */
    int currentPosition;

    ViewPager pager;

    TabPageIndicator indicator;

    Activity activity;

    MotivatorsFragmentAdapter adapter;

    InputMethodManager inputManager;

    public MotivatorsFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // The null parent drops the layout root's XML params, so fill-parent params are set
        // explicitly.
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_motivators_view, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager makes the tab pages children of this fragment rather than of
        // the activity.
        adapter = new MotivatorsFragmentAdapter(getChildFragmentManager());

        UserListFragment fragment = new UserListMotivatorsFragment();
        // Pages receive the activity directly, so it must already be set, through onAttach or
        // setActivity, when the view is created.
        fragment.setActivity(activity);
        // One listener is shared by both pages; it passes the selected UserItem's id to
        // UserActivity under the "userid" key.
        UserListFragment.UserSelectedListener listener = new UserListFragment.UserSelectedListener() {

            @Override
            public void userSelected(UserItem userItem) {
                Intent intent = new Intent(activity, UserActivity.class);
                intent.putExtra("userid", userItem.getId());
                activity.startActivity(intent);
            }
        };
        fragment.setSelectedListener(listener);

        // The order of add calls sets tab order: motivators at index 0, motivating at index 1.
        adapter.add(fragment, getResources().getString(R.string.select_user_fragment_motivators_list_title));

        fragment = new UserListMotivatingFragment();
        fragment.setActivity(activity);
        fragment.setSelectedListener(listener);

        // Both pages are added before setAdapter, so the pager sees two pages from the start
        // without a notify call.
        adapter.add(fragment, getResources().getString(R.string.select_user_fragment_motivating_list_title));

        pager = (ViewPager) viewRoot.findViewById(R.id.pager);

        pager.setAdapter(adapter);

        indicator = (TabPageIndicator) viewRoot.findViewById(R.id.indicator);

        indicator.setViewPager(pager);

        // On sélectionne l'item correspondant au mode actuel
        indicator.setCurrentItem(0);
        // Fetched once here and read by the page listener below; the null check there covers a
        // missing service.
        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The listener is given to the indicator, which setViewPager has already linked to the
        // pager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Any scroll movement hides the keyboard; getCurrentFocus returns null when no
                // view has focus, and then nothing is done.
                View view = activity.getCurrentFocus();
                if (view != null && inputManager != null)
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(),

                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }

        });

    }

    /**
     * Fragments and titles are kept in parallel lists, so index i of one always matches index i of
     * the other, because add appends to both.
     */
    class MotivatorsFragmentAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments = new ArrayList<Fragment>();

        List<String> titles = new ArrayList<String>();

        public MotivatorsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Does not notify the pager; callers add pages before the adapter is handed to the
         * ViewPager.
         */
        public void add(Fragment fragment, String title) {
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add item opens FindAndInviteMotivatorsActivity from the host activity.
        inflater.inflate(R.menu.motivators_menu_items, menu);
        MenuItem item = menu.findItem(R.id.menu_add);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(activity, FindAndInviteMotivatorsActivity.class);
                activity.startActivity(intent);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity for intents, the input service and the pages built in
        // onViewCreated.
        this.activity = activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
