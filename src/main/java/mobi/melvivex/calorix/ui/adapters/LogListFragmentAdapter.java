/*
 * Pages through one LogListFragment per calendar day, from the first logged day to a week after
 * today. updateDaysCount fills days with local midnights, and getPositionOf maps a date onto that
 * list. instantiateItem records each live fragment in dayCache by position. When a fragment
 * reports a changed day, daysChanged destroys the affected cached fragments. getItemPosition then
 * returns POSITION_NONE for them, so notifyDataSetChanged recreates those pages.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.fragment.log.JournalFragment;
import mobi.melvivex.calorix.ui.fragment.log.LogListFragment;
import mobi.melvivex.calorix.util.DisplayUtils;

public class LogListFragmentAdapter extends FragmentPagerAdapter implements LogListFragment.OnDaysChangeListener {
    private static final String TAG = "LogListPager";

    protected List<Date> days;
    Activity activity;
    /**
     * Maps a page position to the fragment currently shown there. Entries are added in
     * instantiateItem and removed in destroyItem.
     */
    Hashtable<Integer, LogListFragment> dayCache = new Hashtable<Integer, LogListFragment>();

    JournalFragment parent;
    ViewGroup container;

    @Override
    public void daysChanged(Date previousDate, Date forDate) {
        int idx = getPositionOf(forDate);
        // A date inside the current range only needs its own page rebuilt.
        if (idx >= 0) {
            if (dayCache.get(idx) != null) {
                destroyItem(container, idx, dayCache.get(idx));
            }
            notifyDataSetChanged();

        } else {
            // The keys are copied first because destroyItem removes each entry from dayCache while
            // the keys are being walked.
            ArrayList<Integer> toRemove = new ArrayList<Integer>();
            Enumeration<Integer> en = dayCache.keys();

            while (en.hasMoreElements()) {
                toRemove.add(en.nextElement());
            }

            for (Integer i : toRemove) {
                destroyItem(container, i, dayCache.get(i));
            }

            updateDaysCount();
            notifyDataSetChanged();
            // After the rebuild the pager goes back to the page of previousDate, or is given -1 if
            // that date is no longer in days.
            parent.getIndicator().setCurrentItem(getPositionOf(previousDate));
        }
    }

    public LogListFragmentAdapter(Activity activity, JournalFragment parent, ViewGroup container) {
        super(((FragmentActivity) activity).getSupportFragmentManager());
        this.activity = activity;
        this.parent = parent;
        this.container = container;

        // days stays empty, and getCount returns 0, until updateDaysCount runs.
        days = new ArrayList<Date>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        dayCache.remove(position);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        // Positions past the end of days give a null fragment.
        if (position < days.size()) {
            result = LogListFragment.newInstance(days.get(position));
            ((LogListFragment) result).setActivity(activity);
            ((LogListFragment) result).setOnDaysChangeListener(this);
        }

        return result;
    }

    public int getPositionOf(final Date date) {
        if (date == null) {
            return -1;
        }

        // The time of day is stripped in the default time zone so the date can match the midnight
        // values stored by updateDaysCount.
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        for (Date d : days) {
            if (d.equals(cal.getTime())) {
                return days.indexOf(d);
            }
        }

        return -1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For this position the base adapter may return an existing fragment whose date no longer
        // matches the position after days was rebuilt.
        final LogListFragment fragment = (LogListFragment) super.instantiateItem(container, position);

        if (fragment.getDate() == null) {
            Log.e(TAG, "Bad item instantiation, position: " + position);
        } else {
            // The fragment's date is shifted by the gap between the wanted position and where its
            // date now sits. For example, a fragment dated at index 3 that is returned for
            // position 5 moves forward 2 days.
            int daysOffset = position - this.getPositionOf(fragment.getDate());
            if (daysOffset != 0) {
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                cal.setTime(fragment.getDate());
                cal.add(Calendar.DAY_OF_YEAR, daysOffset);
                fragment.setDate(cal.getTime());
            }

            dayCache.put(position, fragment);
        }

        return fragment;
    }

    /**
     * Rebuilds the list of days, from the first recorded day up to one week ahead of today.
     */
    public void updateDaysCount() {
        days = new ArrayList<Date>();
        // Example: if the log starts at 14:30 three days ago, both ends are cut to midnight. The
        // loop then adds the start day, the three days up to today and seven more, giving 11
        // entries; the <= keeps the last day.
        long firstDayStamp = CalorixApplication.getInstance().getLogStore().getLogStartDate();
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(new Date(firstDayStamp));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        firstDayStamp = cal.getTimeInMillis();

        cal.setTime(new Date());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        cal.add(Calendar.DAY_OF_YEAR, 7);
        long nextWeekStamp = cal.getTimeInMillis();
        cal.setTimeInMillis(firstDayStamp);

        while (cal.getTimeInMillis() <= nextWeekStamp) {
            days.add(cal.getTime());
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Override
    public int getCount() {
        return days != null ? days.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments still in the cache keep their page, and any other fragment is reported as gone
        // so the pager asks for a fresh one.
        int pos = dayCache.containsValue(object) ? POSITION_UNCHANGED : POSITION_NONE;
        return pos;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return DisplayUtils.formatDateShort(days.get(position), activity);
    }
}
