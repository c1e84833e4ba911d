/*
 * Shows a month calendar where each day with logged calories is colored red, yellow or green
 * against the user's calorie limits, and reports date choices to a listener. updateMonthData reads
 * the limits and that month's aggregate logs into dayColors, keyed by day of month. It then
 * installs three decorators, one per drawable, and each paints the days whose stored drawable
 * equals its own. It runs for the starting month in onCreateView and again on every month change.
 * Tapping a day, or choosing the select menu item, calls the listener with a timestamp in
 * milliseconds.
 */
package mobi.melvivex.calorix.ui.fragment.log;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.AggregateLog;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.db.CalorixApplication;

import app.db.exercise.LogStore;

public class CalendarFragment extends Fragment implements com.prolificinteractive.materialcalendarview.OnDateSelectedListener {
    protected static final String TAG = "CalendarView";

    /**
     * Receives the chosen date as milliseconds since the epoch.
     */
    public interface OnDateSelectedListener {
        void onDateSelected(long timestamp);
    }

    /**
     * shouldDecorate looks up only the day of month, so it relies on dayColors having been built
     * for the month on screen.
     */
    public class MyDayViewDecorator implements DayViewDecorator {
        Drawable background;

        public MyDayViewDecorator(Drawable background) {
            this.background = background;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            Drawable color = dayColors.get(day.getDay());

            if (color == null)
                return false;

            // The drawables come from the three shared fields, so each decorator matches only days
            // mapped to its own background.
            return color.equals(background);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(background);
        }
    }

    OnDateSelectedListener listener;
    /**
     * Preset through setDate; when null, the current time is used instead.
     */
    Date date;

    Drawable redDayBackground, yellowDayBackground, greenDayBackground;
    /**
     * Keys are days of month from 1 to 31; the map is cleared at the start of each month update.
     */
    Map<Integer, Drawable> dayColors = new HashMap<Integer, Drawable>();

    private void updateMonthData(MaterialCalendarView calendarView, Date date) {
        dayColors.clear();

        NutrientSetting ns = null;
        try {
            // On SQLException ns stays null and both limits stay 0, so every day with positive
            // calories is colored red.
            ns = CalorixApplication.getInstance().getNutrientSettingsDb().findByType(0);
        } catch (SQLException e) {
            Log.e(TAG, "", e);
        }

        // Negative limits are clamped to 0, so a missing maximum turns any positive intake red.
        float low_cals = 0, high_cals = 0, mid_cals = 0;
        if (ns != null) {
            if (ns.getMax() >= 0)
                high_cals = ns.getMax();
            else
                high_cals = 0;

            if (ns.getMin() >= 0)
                low_cals = ns.getMin();
            else
                low_cals = 0;

            if (ns.getOptimal() >= 0)
                mid_cals = ns.getOptimal();
            else if (ns.getMax() < 0)
                mid_cals = ns.getMin();
            else
                mid_cals = ns.getMax();
        }

        // Range covering the whole month of the given date
        Calendar cal = Calendar.getInstance();

        cal.setTime(date);
        // Example: for a date in the middle of a month, fromTime becomes the 1st of that month at
        // 00:00:00.000 local time.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long fromTime = cal.getTimeInMillis();
        // Adding one month gives the 1st of the next month, rolling over into January of the next
        // year when the month is December.
        cal.add(Calendar.MONTH, 1);
        long toTime = cal.getTimeInMillis();

        LogStore dl = CalorixApplication.getInstance().getLogStore();

        // Color each day by its calories against the min/max limits
        for (AggregateLog row : dl.getAggregateLogs(fromTime, toTime)) {
            if (row != null) {
                // Reuses cal to turn each row's timestamp into a day of month in the default time
                // zone.
                cal.setTimeInMillis(row.getDate());
                int day = cal.get(Calendar.DAY_OF_MONTH);
                float cals = row.getCalories();
                // Days with zero calories keep no background.
                if (cals == 0)
                    continue;
                // The maximum is checked first. Example with min 1500 and max 2500: 2600 is red,
                // 1200 is yellow, 2000 is green.
                if (cals > high_cals)
                    dayColors.put(day, redDayBackground);
                else if (cals < low_cals)
                    dayColors.put(day, yellowDayBackground);
                else if (cals > 0) {
                    dayColors.put(day, greenDayBackground);
                }
            }
        }

        // Old decorators are removed so repeated month changes don't stack them.
        calendarView.removeDecorators();
        calendarView.addDecorator(new MyDayViewDecorator(redDayBackground));
        calendarView.addDecorator(new MyDayViewDecorator(yellowDayBackground));
        calendarView.addDecorator(new MyDayViewDecorator(greenDayBackground));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar_view, null);

        final MaterialCalendarView calendar = (MaterialCalendarView)v.findViewById(R.id.calendarView);

        // Registers this fragment so a tapped day reaches onDateSelected below.
        calendar.setOnDateChangedListener(this);
        calendar.setCurrentDate(new Date());

        calendar.setArrowColor(getResources().getColor(R.color.accent_1));
        calendar.setSelectionColor(getResources().getColor(R.color.accent_1));

        Resources res = getResources();

        // Loaded before updateMonthData runs, because dayColors and the decorators keep these
        // exact objects.
        redDayBackground = res.getDrawable(R.drawable.red_day);
        yellowDayBackground = res.getDrawable(R.drawable.yellow_day);
        greenDayBackground = res.getDrawable(R.drawable.green_day);

        calendar.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                updateMonthData(calendar, date.getDate());
            }
        });

        // The preset date, or now, is both selected and shown, and its month is colored.
        Date currentDate = new Date(date != null ? date.getTime() : System.currentTimeMillis());
        calendar.setDateSelected(currentDate, true);
        calendar.setCurrentDate(currentDate);
        updateMonthData(calendar, currentDate);

        return v;
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay selectedDate, boolean selected) {
        // The timestamp is taken from the tapped day's Calendar.
        if (listener != null)
            listener.onDateSelected(selectedDate.getCalendar().getTime().getTime());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id2 = item.getItemId();
        // Reports the preset date or the current time, not the day tapped in the calendar.
        if (id2 == R.id.menu_select) {
            if (listener != null)
                listener.onDateSelected(date != null ? date.getTime() : System.currentTimeMillis());
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.calendar_menu_items, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void setDate(Date date) {
        this.date = date;
    }


}
