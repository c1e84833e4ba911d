/*
 * Hosts a pager of per-day log pages with a title indicator and opens the calendar and food search
 * from its menu. onCreateView inflates the layout and finds the pager. onViewCreated then builds
 * the LogListFragmentAdapter, wires the indicator and calls update, which refreshes the adapter
 * and moves the indicator to the page for date. The date starts as the current time and can be
 * replaced through setDate, and currentPosition follows the selected page.
 */
package mobi.melvivex.calorix.ui.fragment.log;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Date;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.log.CalendarActivity;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchActivity;
import mobi.melvivex.calorix.ui.adapters.LogListFragmentAdapter;

public class JournalFragment extends Fragment {
    protected static final String TAG = "DayView";

    public static final int DATE_SELECTED = 123;

    Activity activity;

    ViewGroup viewRoot;
    ViewPager mPager;
    TitlePageIndicator mIndicator;
    LogListFragmentAdapter mAdapter;
    /**
     * The day whose page update selects; it defaults to the moment the fragment is created.
     */
    Date date = new Date();

    /**
     * Set from page-change events and recomputed by update.
     */
    int currentPosition;

    public JournalFragment() {
        super();

        // Needed for the calendar and search items to be added to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.log_list_menu_items, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_day_view, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        mPager = (ViewPager)viewRoot.findViewById(R.id.pager);

        return viewRoot;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id2 = item.getItemId();
        if (id2 == R.id.menu_calendar) {
            Intent intent = new Intent(activity, CalendarActivity.class);
            // The calendar is opened for a result with request code 0, the same as a click on the
            // indicator's center title.
            startActivityForResult(intent, 0);

            return true;
        } else if (id2 == R.id.menu_search) {
            Intent intent = new Intent(activity, FoodSearchActivity.class);
            Bundle b = new Bundle();

            LogListFragment frag = null;
            // Defaults to now, then takes the date of the page currently shown when that page's
            // fragment has one.
            long timestamp = System.currentTimeMillis();

            // Search for the day currently shown in the pager
            if ((frag = (LogListFragment)mAdapter.getItem(mPager.getCurrentItem())) != null && frag.getDate() != null)
                timestamp = frag.getDate().getTime();

            // FoodSearchActivity receives the chosen day under "p_selected_date".
            b.putLong("p_selected_date", timestamp);

            intent.putExtras(b);

            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter takes the pager, so this must run after onCreateView has found mPager.
        mAdapter = new LogListFragmentAdapter(activity, this, mPager);
        mPager.setAdapter(mAdapter);

        final TitlePageIndicator indicator = (TitlePageIndicator)viewRoot.findViewById(R.id.indicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);

        indicator.setTextColor(getResources().getColor(R.color.accent_1));
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }

        });

        indicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
            @Override
            public void onCenterItemClick(int position) {
                Intent intent = new Intent(activity, CalendarActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        // Runs before getPositionOf and update so the page positions are computed from the current
        // day count.
        mAdapter.updateDaysCount();

        // The progress bar is hidden and the days container shown once the pager is set up.
        viewRoot.findViewById(R.id.progressBar).setVisibility(View.GONE);

        currentPosition = mAdapter.getPositionOf(date);
        viewRoot.findViewById(R.id.days).setVisibility(View.VISIBLE);

        update();
    }

    public void update() {
        mPager.destroyDrawingCache();
        mAdapter.notifyDataSetChanged();
        // getPositionOf maps date to a page index and returns a negative value when no page
        // matches.
        currentPosition = mAdapter.getPositionOf(date);

        // An unmatched date falls back to the first page.
        if (currentPosition < 0)
            currentPosition = 0;

        // mIndicator is set only in onViewCreated, so update can't run before the view exists.
        mIndicator.setCurrentItem(currentPosition);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public PageIndicator getIndicator() {
        return mIndicator;
    }

    public void reload() {
        // Passes the same date as both arguments to daysChanged.
        mAdapter.daysChanged(date, date);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
