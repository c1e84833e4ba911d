/*
 * Builds a three-tab pager holding blog categories, the user's own posts (query "my") and
 * bookmarked posts (query "bookmarks"). onViewCreated creates the child fragments, adds them with
 * their tab titles to the adapter, then binds the ViewPager and the TabPageIndicator. Scrolling
 * between pages hides the soft keyboard, and the selected page index is recorded.
 */
package mobi.melvivex.calorix.ui.fragment.blog;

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

public class SelectBlogFragment extends Fragment {

    BlogSectionAdapter adapter;
    private Activity activity;
    TabPageIndicator indicator;
    ViewPager pager;
    int currentPosition;
    protected ViewGroup viewRoot;
    InputMethodManager inputManager;
    protected static final String TAG = "SelectBlogFragment";

    public SelectBlogFragment() {
        super();
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_select_blog_view, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the child fragment manager, so the tab fragments are nested inside this one.
        adapter = new BlogSectionAdapter(getChildFragmentManager());

        final BlogCategoriesFragment categoriesFragment = new BlogCategoriesFragment();
        // Each tab gets the host activity up front, as it uses the activity for its own views and
        // toasts.
        categoriesFragment.setActivity(activity);

        adapter.add(categoriesFragment, getResources().getString(R.string.blog_list_tab_categories));

        final BlogMessageListFragment messagesFragment = new BlogMessageListFragment();
        messagesFragment.setActivity(activity);
        // Setting the query before adding the tab decides what the list requests and which menu
        // items it shows.
        messagesFragment.setQuery("my");

        adapter.add(messagesFragment, getResources().getString(R.string.blog_list_tab_my));

        final BlogMessageListFragment bookmarksFragment = new BlogMessageListFragment();
        bookmarksFragment.setActivity(activity);
        bookmarksFragment.setQuery("bookmarks");

        adapter.add(bookmarksFragment, getResources().getString(R.string.blog_list_tab_bookmarks));

        // All three tabs are added before the adapter is attached to the pager.
        adapter.notifyDataSetChanged();

        pager = (ViewPager) viewRoot.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        indicator = (TabPageIndicator) viewRoot.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setCurrentItem(0);
        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The listener goes on the indicator because it becomes the pager's listener and forwards
        // the page events.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Any page scroll hides the keyboard for the focused view, if there is one.
                View v = activity.getCurrentFocus();
                if (v != null && inputManager != null)
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the prebuilt fragments and titles; add keeps both lists the same length, so one
     * position indexes both.
     */
    class BlogSectionAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<Fragment>();
        List<String> titles = new ArrayList<String>();

        public BlogSectionAdapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
