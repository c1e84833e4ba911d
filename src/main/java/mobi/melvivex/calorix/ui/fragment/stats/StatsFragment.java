/*
 * Shows one of three statistics charts in a WebView: daily nutrient totals against nutrient
 * limits, body measurement progress, and a weekly weight forecast. The user picks the chart from
 * the action bar list and the period from a dialog. onAttach stores the activity, onCreateView
 * prepares the WebView and the period values, and onViewCreated restores the saved chart and
 * period from UserProfile. Choosing a chart or confirming a period calls reload, which builds the
 * chart's JSON on a background thread. On the UI thread it then loads a bundled HTML page and,
 * once the page finishes, injects localized strings, settings and the JSON before calling that
 * page's draw function. The builders and the draw calls share the range in date1 and date2, and
 * chartSelected decides which result is still wanted.
 */
package mobi.melvivex.calorix.ui.fragment.stats;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.AggregateLog;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.stats.ForecastSettingsActivity;
import mobi.melvivex.calorix.util.DisplayUtils;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.LogStore;
import app.db.exercise.FoodRepository;
import app.db.exercise.StatsRepository;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the selected chart, the date range and the menu items as instance state shared between the
 * UI thread and the background chart builders started by reload.
 */
public class StatsFragment extends Fragment {

    protected static final String TAG = "StatsFragment";
    /**
     * These three values are positions in the action bar chart list: the navigation listener
     * stores the tapped position directly in chartSelected, and reload switches on it.
     */
    public static final int BALANS_CHART = 0;
    public static final int PROGRESS_CHART = 1;
    public static final int FORECAST_CHART = 2;
    /**
     * The pattern allows at most one fraction digit and English symbols give a dot separator, so
     * numbers read the same in JSON and JavaScript under any device locale. For example 1234.56
     * becomes "1234.6" and 12.0 becomes "12".
     */
    private static DecimalFormat ENGLISH_DECIMAL_FORMAT = new DecimalFormat(
            "####.#", new DecimalFormatSymbols(Locale.ENGLISH));
    /**
     * Captured in onCreateOptionsMenu and toggled by reload: the period item is visible for the
     * balance and progress charts, the settings item only for the forecast.
     */
    MenuItem periodMenu;
    MenuItem settingsMenu;
    /**
     * Read once by each background task when it starts, and compared again when the task finishes,
     * so a switch made in between discards the older result.
     */
    int chartSelected = 0;

    /**
     * Root of the inflated layout; reload looks up the loading spinner in it.
     */
    protected ViewGroup viewRoot;
    WebView webView;
    /**
     * Range in epoch milliseconds: date1 is a local midnight and date2 the midnight after the last
     * included day, both for presets and for a custom range. They are passed to the stores and to
     * the page draw functions.
     */
    long date1, date2;
    /**
     * Produces the "d" day keys of every chart's JSON: two digits each for day, month and year,
     * with no separators.
     */
    static SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyy");

    /**
     * Formats with dateFormatter one caller at a time, since charts are built on background threads.
     */
    private static String formatDay(Object date) {
        synchronized (dateFormatter) {
            return dateFormatter.format(date);
        }
    }

    /**
     * Set by onAttach or setActivity and used for resources, the dialog, the action bar and
     * starting the forecast settings screen.
     */
    private Activity activity = null;

    /**
     * Parallel to the period names shown in the dialog spinner; each entry parses as a number of
     * days, and "0" marks the custom range. Spinner positions and the stored stats date range both
     * index into it.
     */
    String[] periodValues;

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu, which supplies the menu items
     * that reload toggles.
     */
    public StatsFragment() {
        super();
        setHasOptionsMenu(true);
    }

    /**
     * Returns a JSON array of two objects: first {"dri": [...]} with one entry per nutrient
     * setting (limits, optimum and localized label and unit), then {"day": [...]} with one entry
     * per aggregate log. Any exception returns null, and reload then leaves the spinner showing
     * instead of loading the page.
     */
    private String buildBalansChart() {
        try {

            StatsRepository ns = CalorixApplication.getInstance()
                    .getNutrientSettingsDb();
            LogStore ls = CalorixApplication.getInstance().getLogStore();

            // Every stored nutrient setting becomes one limit entry, whatever its type.
            List<NutrientSetting> settings = ns.listAll();

            JSONArray dri = new JSONArray();

            for (NutrientSetting setting : settings) {
                JSONObject drj = new JSONObject();
                drj.put("type", setting.getType());

                // A throwaway Nutrient carrying only the type, so the static label lookups can
                // resolve the label and unit for that type.
                Nutrient n = new Nutrient();
                n.setType(setting.getType());
                drj.put("min", setting.getMin());
                drj.put("max", setting.getMax());
                drj.put("opt", setting.getOptimal());
                // getResources needs the fragment to be attached. This runs on the background
                // thread, so a detach during the build throws and ends in the catch below with a
                // null result.
                drj.put("label", getResources().getString(Nutrient.getNutrientLabel(n)));
                drj.put("measure", getResources().getString(Nutrient.getMeasureLabel(n)));
                dri.put(drj);
            }

            JSONObject driJo = new JSONObject();
            driJo.put("dri", dri);
            JSONArray data = new JSONArray();
            data.put(driJo);

            // Daily totals for the current range; the bounds are the same fields the balance page
            // later receives in draw_balans_chart.
            List<AggregateLog> aLogs = ls.getAggregateLogs(date1, date2);

            JSONArray day = new JSONArray();

            for (int i = 0; i < aLogs.size(); i++) {
                AggregateLog product = aLogs.get(i);
                // Null entries add nothing, so the day array may hold fewer elements than the
                // list.
                if (product == null)
                    continue;
                JSONObject nutrJo = new JSONObject();

                nutrJo.put("d", formatDay(product.getDate()));
                JSONArray nutr = new JSONArray();
                JSONObject caloryJo = new JSONObject();
                // Only four values per day are sent, with fixed type numbers 0 to 3 for calories,
                // protein, fat and carbohydrate, even when more nutrient settings exist.
                caloryJo.put("type", 0);
                // Values go into the JSON as strings such as "1234.6", not as JSON numbers.
                caloryJo.put("value", ENGLISH_DECIMAL_FORMAT.format(product
                        .getCalories()));
                nutr.put(caloryJo);
                JSONObject proteinJo = new JSONObject();
                proteinJo.put("type", 1);
                proteinJo.put("value", ENGLISH_DECIMAL_FORMAT.format(product
                        .getProtein()));
                nutr.put(proteinJo);

                JSONObject fatJo = new JSONObject();
                fatJo.put("type", 2);
                fatJo.put("value", ENGLISH_DECIMAL_FORMAT.format(product.getFat()));
                nutr.put(fatJo);

                JSONObject carbJo = new JSONObject();
                carbJo.put("type", 3);
                carbJo.put("value", ENGLISH_DECIMAL_FORMAT.format(product.getCarbohydrate()));
                nutr.put(carbJo);

                nutrJo.put("nutr", nutr);

                day.put(nutrJo);
            }

            // The day list is always the second element, after the limits object.
            JSONObject dayJo = new JSONObject();
            dayJo.put("day", day);
            data.put(dayJo);

            return data.toString();

        } catch (Exception e) {
            Log.e(TAG, "Couldn't build balans chat", e);
        }
        return null;
    }

    /**
     * Projects weight from today to the goal at one point per seven days and returns {"days":
     * [...]} in a one-element array, or null on any exception. Example: 80 kg now, goal 75 kg,
     * deficit 500 gives 11.023 lb to lose, round(3500 × 11.023 / 500) = 77 days, a step of 77.16 /
     * 77 ≈ 1.002 lb. Points fall at 0, 7, …, 77 days, twelve in all, ending near 165.35 lb, which
     * is about 75 kg.
     */
    private String buildForecastChart() {
        try {

            UserProfile user = UserProfile.getInstance();
            // Only affects the weight label format; all arithmetic below works in pounds.
            boolean imperial = user.isPoundMeasure();

            // Pounds per kilogram, used to convert to pounds and back again.
            float NB_POUNDS_PER_KG = 2.2046225f;

            float tw = user.getWeight();
            float targetWeight = tw;
            // Goal for measurement type 11, the type that buildProgressChart treats as weight.
            float targetGain = user.getFloatProperty("p_g_11");
            float dHeight = user.getHeight();

            // Daily calorie deficit from the profile; zero or negative falls back to 500, the same
            // default the forecast page receives in onPageFinished.
            float deficit = user
                    .getFloatProperty("p_cc");
            if (deficit <= 0f)
                deficit = 500f;

            float weightPounds = targetWeight * NB_POUNDS_PER_KG;
            // Positive when the goal is below the current weight. When it is above, this is
            // negative, the day count stays positive through Math.abs, and the step below turns
            // negative, so the projected weight rises.
            float weightToGainPounds = (targetWeight - targetGain) * NB_POUNDS_PER_KG;
            // Days to reach the goal at 3500 kcal per pound and the given daily deficit
            long weeks = Math.abs(Math.round(3500 * weightToGainPounds / deficit));
            // Seven times the total difference divided by the day count gives the pounds removed
            // per seven-day step.
            float deficitWeek = weightToGainPounds * 7;
            float diffDailyPounds = deficitWeek / weeks;

            Calendar c = Calendar.getInstance();
            JSONArray days = new JSONArray();
            // The loop runs while i is at most the day count, so a goal equal to the current
            // weight yields 0 days and a single point at the current weight.
            for (long i = 0; i <= weeks; i = i + 7) {
                JSONObject day = new JSONObject();
                day.put("d", formatDay(c.getTime()));
                // Weight goes back to kilograms for DisplayUtils, which formats it in the user's
                // unit; any decimal comma becomes a dot so the page reads it as a number.
                day.put("weight", DisplayUtils
                        .formatWeight(weightPounds / NB_POUNDS_PER_KG,
                                imperial, activity).replace(',', '.'));
                // BMI is computed from the projected weight in kilograms and the profile height
                // divided by 100.
                day.put("bmi", DisplayUtils.calculateBmi(weightPounds
                        / NB_POUNDS_PER_KG, dHeight / 100f));
                days.put(day);
                // Each point is dated seven days after the previous one, starting from the current
                // moment.
                c.add(Calendar.DATE, 7);
                weightPounds = weightPounds - diffDailyPounds;
            }

            JSONArray data = new JSONArray();
            JSONObject dayJo = new JSONObject();
            dayJo.put("days", days);
            data.put(dayJo);
            return data.toString();

        } catch (Exception e) {
            Log.e(TAG, "Couldn't build balans chat", e);
        }
        return null;
    }

    /**
     * Returns JavaScript source, not JSON. It sets Highcharts options (UTC time and localized
     * weekday, month, loading, export and zoom texts), a global lang code and a msgs object with
     * localized labels, unit names, measurement labels and BMI category names. Each onPageFinished
     * handler puts it first in its injected script.
     */
    private String buildPrefix() {

        // Weekdays are listed from Sunday, the first index of the Highcharts weekdays array.
        String prefix = "Highcharts.setOptions({\n"
                + "\t\t    global: { useUTC: true},"
                + "\t\t    lang: {\n"
                + "\t\t        weekdays: ['"
                + getResources().getString(R.string.sunday)
                + "', '"
                + getResources().getString(R.string.monday)
                + "', '"
                + getResources().getString(R.string.tuesday)
                + "', '"
                + getResources().getString(R.string.wednesday)
                + "', '"
                + getResources().getString(R.string.thursday)
                + "', '"
                + getResources().getString(R.string.friday)
                + "', '"
                + getResources().getString(R.string.saturday)
                + "'],\n"
                + "\t\t        shortMonths: ['"
                + getResources().getString(R.string.month_short_January)
                + "','"
                + getResources().getString(R.string.month_short_February)
                + "','"
                + getResources().getString(R.string.month_short_March)
                + "','"
                + getResources().getString(R.string.month_short_April)
                + "','"
                + getResources().getString(R.string.month_short_May)
                + "','"
                + getResources().getString(R.string.month_short_June)
                + "','"
                + getResources().getString(R.string.month_short_July)
                + "','"
                + getResources().getString(R.string.month_short_August)
                + "','"
                + getResources().getString(R.string.month_short_September)
                + "','"
                + getResources().getString(R.string.month_short_October)
                + "','"
                + getResources().getString(R.string.month_short_November)
                + "','"
                + getResources().getString(R.string.month_short_December)
                + "'],\n"
                + "\t\t        months:['"
                + getResources().getString(R.string.month_January)
                + "','"
                + getResources().getString(R.string.month_February)
                + "','"
                + getResources().getString(R.string.month_March)
                + "','"
                + getResources().getString(R.string.month_April)
                + "','"
                + getResources().getString(R.string.month_May)
                + "','"
                + getResources().getString(R.string.month_June)
                + "','"
                + getResources().getString(R.string.month_July)
                + "','"
                + getResources().getString(R.string.month_August)
                + "','"
                + getResources().getString(R.string.month_September)
                + "','"
                + getResources().getString(R.string.month_October)
                + "','"
                + getResources().getString(R.string.month_November)
                + "','"
                + getResources().getString(R.string.month_December)
                + "'],\n"
                + "\t\t        loading: '"
                + "loading..."
                + "',\n"
                + "\t\t        downloadJPEG: '"
                + getResources().getString(R.string.stats_downloadJPEG)
                + "',\n"
                + "\t\t        downloadPDF: '"
                + getResources().getString(R.string.stats_downloadPDF)
                + "',\n"
                + "\t\t        downloadPNG: '"
                + getResources().getString(R.string.stats_downloadPNG)
                + "',\n"
                + "\t\t        downloadSVG: '"
                + getResources().getString(R.string.stats_downloadSVG)
                + "',\n"
                + "\t\t        exportButtonTitle: '"
                + getResources().getString(R.string.stats_exportButtonTitle)
                + "',\n"
                + "\t\t        printButtonTitle: '"
                + getResources().getString(R.string.stats_printButtonTitle)
                + "',\n"
                + "\t\t        resetZoom: '"
                + getResources().getString(R.string.stats_resetZoom)
                + "',\n"
                + "\t\t        resetZoomTitle: '"
                + getResources().getString(R.string.stats_resetZoomTitle)
                + "'\n" + "\t\t} });";

        // Language code of the default locale, such as "en", exposed to the page as lang.
        prefix += " lang = '" + Locale.getDefault().getLanguage() + "';\n";

        // Labels lbl10 to lbl26 are numbered like the measurement types; lbl11 carries the weight
        // label, matching type 11, which buildProgressChart converts as weight.
        prefix += " msgs = {};\n"
                + "\t\tmsgs.min='"
                + getResources().getString(R.string.stats_range_min) + ":"
                + "';\n" + "\t\tmsgs.max='"
                + getResources().getString(R.string.stats_range_max) + ":"
                + "';\n" + "\t\tmsgs.optimal='"
                + getResources().getString(R.string.stats_range_optimal) + ":"
                + "';\n" + "\t\tmsgs.ncur = '"
                + getResources().getString(R.string.stats_range_total) + ":"
                + "';\n" + "\t\tmsgs.today=\""
                + getResources().getString(R.string.date_today) + "\";\n"
                + "\t\tmsgs.tomorrow=\""
                + getResources().getString(R.string.date_tomorrow) + "\";\n"
                + "\t\tmsgs.yesterday=\""
                + getResources().getString(R.string.date_yesterday) + "\";\n"
                + "\t\tmsgs.datelong=\""
                + getResources().getString(R.string.date_long_pattern) + "\";\n"
                + "\t\tmsgs.dateshort=\""
                + getResources().getString(R.string.date_pattern) + "\";\n"
                + "\t\t\n" + "\t\tmsgs.ft='"
                + getResources().getString(R.string.ft) + "';\n"
                + "\t\tmsgs.lb='" + getResources().getString(R.string.lbs)
                + "';\n" + "\t\tmsgs.inc='"
                + getResources().getString(R.string.in) + "';\n"
                + "\t\tmsgs.kg='" + getResources().getString(R.string.kg)
                + "';\n" + "\t\tmsgs.cm='" + getResources().getString(R.string.cm)
                + "';\n" + "\t\tmsgs.kcal='"
                + getResources().getString(R.string.KCal) + "';\n"
                + "\t\tmsgs.bmi='" + getResources().getString(R.string.stats_bmi)
                + "';"
                + "\t\tmsgs.lbl10=\""
                + getResources().getString(R.string.profile_height_label)
                + "\";\n"
                + "\t\tmsgs.lbl11=\""
                + getResources().getString(R.string.profile_weight_label)
                + "\";\n"
                + "\t\tmsgs.lbl12=\""
                + getResources().getString(R.string.profile_bust_label)
                + "\";\n"
                + "\t\tmsgs.lbl13=\""
                + getResources().getString(R.string.profile_waist_label)
                + "\";\n"
                + "\t\tmsgs.lbl14=\""
                + getResources().getString(R.string.profile_hips_label)
                + "\";\n"
                + "\t\tmsgs.lbl15=\""
                + getResources().getString(R.string.profile_neck_label)
                + "\";\n"
                + "\t\tmsgs.lbl16=\""
                + getResources().getString(R.string.profile_chest_label)
                + "\";\n"
                + "\t\tmsgs.lbl17=\""
                + getResources().getString(R.string.profile_upper_arm_label)
                + "\";\n"
                + "\t\tmsgs.lbl18=\""
                + getResources().getString(R.string.profile_forearm_label)
                + "\";\n"
                + "\t\tmsgs.lbl19=\""
                + getResources().getString(R.string.profile_thighs_label)
                + "\";\n"
                + "\t\tmsgs.lbl20=\""
                + getResources().getString(R.string.profile_calves_label)
                + "\";\n"
                + "\t\tmsgs.lbl21=\""
                + getResources().getString(R.string.profile_wrist_label)
                + "\";\n"
                + "\t\tmsgs.lbl22=\""
                + getResources().getString(R.string.profile_shoulder_label)
                + "\";\n"
                + "\t\tmsgs.lbl23=\""
                + getResources().getString(R.string.profile_biceps_label)
                + "\";\n"
                + "\t\tmsgs.lbl24=\""
                + getResources().getString(R.string.profile_ankles_label)
                + "\";\n"
                + "\t\tmsgs.lbl25=\""
                + getResources().getString(R.string.profile_knee_label)
                + "\";\n"
                + "\t\tmsgs.lbl26=\""
                + getResources().getString(R.string.profile_high_hips_label)
                + "\";\n"

                + "\t\tmsgs.goal=\""
                + getResources().getString(R.string.stats_goal_label) + "\";\n"
                + "\t\tmsgs.othergoaltitle=\""
                + getResources().getString(R.string.stats_othergoaltitle)
                + "\";\n"
                + "\t\tmsgs.forecasttitle=\""
                + getResources().getString(R.string.stats_forecasttitle)
                + "\";\n"
                + "\t\tmsgs.bmiforecasttitle=\""
                + getResources().getString(R.string.stats_bmiforecasttitle)
                + "\";"
                + "\t\tmsgs.veryseverelyunderweight=\""
                + getResources().getString(
                        R.string.stats_forecast_veryseverelyunderweight)
                + "\";\n"
                + "\t\tmsgs.severelyunderweight=\""
                + getResources().getString(
                        R.string.stats_forecast_severelyunderweight)
                + "\";\n"
                + "\t\tmsgs.underweight=\""
                + getResources().getString(R.string.stats_forecast_underweight)
                + "\";\n"
                + "\t\tmsgs.healthyweight=\""
                + getResources().getString(R.string.stats_forecast_healthyweight)
                + "\";\n"
                + "\t\tmsgs.overweight=\""
                + getResources().getString(R.string.stats_forecast_overweight)
                + "\";\n"
                + "\t\tmsgs.moderatelyobese=\""
                + getResources().getString(
                        R.string.stats_forecast_moderatelyobese)
                + "\";\n"
                + "\t\tmsgs.severelyobese=\""
                + getResources().getString(R.string.stats_forecast_severelyobese)
                + "\";\n"
                + "\t\tmsgs.veryseverelyobese=\""
                + getResources().getString(
                        R.string.stats_forecast_veryseverelyobese)
                + "\";"
                + "\t\tmsgs.perday=\""
                + getResources().getString(R.string.stats_forecast_perday)
                + "\";";

        return prefix;
    }

    /**
     * Returns a JSON array whose first object is {"tracked": [...]}, one entry per tracked profile
     * measurement with display value, unit and optional goal. The second object is {"stats":
     * [...]}, one object per day in date order with every tracked type filled in. Unlike the other
     * builders it never returns null: a failure after the tracked list leaves only that part in
     * the result.
     */
    private String buildProgressChart() {

        UserProfile user = UserProfile.getInstance();

        JSONArray data = new JSONArray();

        // Profile entries are cast unchecked to a String to Float map; every key is read through
        // it below.
        @SuppressWarnings("unchecked")
        HashMap<String, Float> profileEntries = (HashMap) user.getProfileEntries();

        JSONArray tracked = new JSONArray();
        Set<String> keys = profileEntries.keySet();
        for (String key : keys) {
            // indexOf must be exactly 0, so only keys starting with "p_p_" count: "p_p_11" becomes
            // type 11, while goal keys such as "p_g_11" are skipped.
            if (key.indexOf("p_p_") != 0)
                continue;
            Float val = profileEntries.get(key);
            // A zero or negative value means the measurement is not tracked; such keys are left
            // out here, in the day objects and in the initial values.
            if (val > 0) {
                try {
                    JSONObject trackObj = new JSONObject();
                    // A non-numeric suffix throws here; the per-key catch logs it and drops only
                    // that key.
                    int type = Integer.parseInt(key
                            .substring("p_p_".length()));
                    String measure;
                    trackObj.put("type", type);
                    float value;
                    // Type 11 is weight and goes from kilograms to pounds under the pound setting,
                    // so 70 becomes about 154.3. All other types go from centimetres to inches, so
                    // 90 becomes about 35.43.
                    if (key.equals("p_p_11")) {
                        value = user.isPoundMeasure() ? val * 2.2046225f
                                : val;
                        measure = user.isPoundMeasure() ? activity
                                .getResources().getString(R.string.lbs)
                                : activity.getResources().getString(R.string.kg);
                    } else {
                        value = user.isPoundMeasure() ? val / 2.54f
                                : val;
                        measure = user.isPoundMeasure() ? activity
                                .getResources().getString(R.string.in)
                                : activity.getResources().getString(R.string.cm);
                    }
                    trackObj.put("value", value);
                    trackObj.put("measure", measure);

                    // The goal is added as stored in the profile; only value and measure above
                    // depend on the pound setting.
                    Float goal = profileEntries.get("p_g_" + type);
                    if (goal != null) {
                        trackObj.put("goal", goal);
                    }
                    tracked.put(trackObj);
                } catch (Exception e) {
                    Log.e(TAG, "Error processing profile key '" + key + "'", e);
                }
            }
        }
        // One try covers the whole day series, so any failure from here on drops the stats object
        // entirely.
        try {
            JSONObject trackedHolder = new JSONObject();
            trackedHolder.put("tracked", tracked);
            data.put(trackedHolder);

            Calendar c = Calendar.getInstance();

            // Body measurement logs within the range, grouped by day
            FoodRepository db = CalorixApplication.getInstance()
                    .createMyDb();
            // Logged measurements inside the current range.
            List<BodyMeasurement> myEQs = db.listEntriesBetween(date1,
                    date2);

            // Keys are local-midnight timestamps, so all entries of one day share an object; a
            // second entry of the same type that day replaces the first, in list order.
            Map<Long, JSONObject> map = new HashMap<Long, JSONObject>();
            for (BodyMeasurement eq : myEQs) {

                // Zeroing the time fields truncates the entry's timestamp to the start of its
                // local day.
                c.setTimeInMillis(eq.getDate());
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                JSONObject mElem = map.get(c.getTimeInMillis());

                if (mElem == null) {
                    mElem = new JSONObject();
                    map.put(c.getTimeInMillis(), mElem);
                    mElem.put("d", formatDay(c.getTime()));
                }
                // The key is the type as a decimal string, such as "11", and the value is a
                // formatted string.
                mElem.put(Byte.toString(eq.getType()), ENGLISH_DECIMAL_FORMAT.format(eq.getValue()));
            }

            // Add today
            if (System.currentTimeMillis() < date2) {
                // When the range reaches past now, today's object receives the current profile
                // value of every tracked type, replacing any logged value of the same type for
                // today.
                c.setTimeInMillis(System.currentTimeMillis());
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);

                JSONObject mElem = map.get(c.getTimeInMillis());

                if (mElem == null) {
                    mElem = new JSONObject();
                    map.put(c.getTimeInMillis(), mElem);
                    mElem.put("d", formatDay(c.getTime()));
                }

                keys = profileEntries.keySet();
                for (String key : keys) {
                    if (key.indexOf("p_p_") != 0)
                        continue;
                    // Written as a negated comparison, so a NaN value is skipped as well as zero
                    // and negatives.
                    if (!(profileEntries.get(key) > 0))
                        continue;
                    // Parsing and reprinting the suffix normalizes it, so "p_p_011" becomes "11",
                    // the same form Byte.toString gives the logged keys.
                    mElem.put(Integer.toString(Integer.parseInt(key
                            .substring("p_p_".length()))), profileEntries.get(key));
                }

            }

            JSONArray days = new JSONArray();

            // The keys are Long values, and sorting them in natural order puts the days in
            // chronological order.
            Object[] dateKeys = map.keySet().toArray();
            Arrays.sort(dateKeys);

            // Baseline for the first day: per tracked type, the latest entry before date1,
            // otherwise the result of findLatestAfter for date1, otherwise the current profile
            // value.
            JSONObject initial = new JSONObject();

            keys = profileEntries.keySet();
            for (String key : keys) {
                if (key.indexOf("p_p_") != 0)
                    continue;
                Float val = profileEntries.get(key);
                if (val > 0) {
                    // Parsed as a byte here, unlike the int parse above; a suffix outside the byte
                    // range throws and ends the stats part through the outer catch.
                    byte type = Byte.parseByte(key.substring("p_p_"
                            .length()));
                    BodyMeasurement latestBeforeWindow = db
                            .findLatestBefore(type, date1);

                    if (latestBeforeWindow != null)
                        initial.put(Byte.toString(type),
                                latestBeforeWindow.getValue());
                    else {
                        BodyMeasurement latestAfterWindow = db
                                .findLatestAfter(type, date1);
                        if (latestAfterWindow != null)
                            initial.put(Byte.toString(type),
                                    latestAfterWindow.getValue());
                        else
                            initial.put(Byte.toString(type),
                                    val.floatValue());
                    }
                }
            }

            // Carries values forward so every day has every tracked type. If day one lacks "12",
            // it takes the baseline's "12"; if day two lacks "11", it takes day one's "11",
            // because each finished day becomes the next baseline.
            for (int i = 0; i < dateKeys.length; i++) {

                JSONObject mElem = map.get(dateKeys[i]);
                keys = profileEntries.keySet();

                for (String key : keys) {
                    if (key.indexOf("p_p_") != 0)
                        continue;

                    Float val = profileEntries.get(key);
                    if (val > 0) {
                        String sType = key.substring("p_p_".length());
                        if (!mElem.has(sType))
                            mElem.put(sType, initial.get(sType));
                    }
                }

                days.put(mElem);

                // The finished day, now complete, becomes the source for the next day's gaps.
                initial = mElem;
            }
            JSONObject statsHolder = new JSONObject();
            statsHolder.put("stats", days);
            data.put(statsHolder);
        } catch (Exception e) {
            Log.e(TAG, "Couldnt build progress chart", e);
        }

        // Reached after success or failure alike; reload loads the progress page whenever this is
        // non-null.
        return data.toString();
    }

    /**
     * Storing the activity here lets onCreateView and the menu handlers use it; setActivity is
     * another way to set it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Keeps references to the period and settings items so reload can switch them per chart.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.stats_menu, menu);

        periodMenu = (MenuItem) menu.findItem(R.id.menu_period);
        settingsMenu = (MenuItem) menu.findItem(R.id.menu_settings);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates with no parent, so layout parameters are set by hand to fill the container. It also
     * loads periodValues, which onViewCreated and the period dialog index into.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_stats_view,
                null);

        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        periodValues = activity.getResources().getStringArray(
                R.array.stats_period_values);

        webView = (WebView) viewRoot.findViewById(R.id.webView);

        try {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // The runnable is run at once on this thread; its own catch swallows a failure to hide
            // the zoom buttons without logging, and zoom support stays enabled.
            new Runnable() {
                public void run() {
                    try {
                        webView.getSettings().setDisplayZoomControls(false);
                    } catch (Exception e) {
                    }
                }
            }.run();
        } catch (Exception e) {
            Log.e(TAG, "Couldnt turn zooming ON", e);
        }

        // JavaScript is required for the javascript: URLs that onPageFinished loads to pass data
        // to the chart page.
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.setWebChromeClient(new WebChromeClient());

        return viewRoot;
    }

    /**
     * The period item opens a dialog that saves the chosen period, sets date1 and date2 and
     * reloads; the settings item opens ForecastSettingsActivity. Both return values come from the
     * switch, and any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final Resources resources = activity.getResources();

        switch (item.getItemId()) {
        case R.id.menu_period:

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String[] chartOptions = resources
                    .getStringArray(R.array.stats_period_list);
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.dialog_stats_set_period,
                    (ViewGroup) activity.findViewById(R.id.layout_root));

            final Spinner periodSpinner = (Spinner) layout
                    .findViewById(R.id.period_spinner);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_spinner_item, chartOptions);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            periodSpinner.setAdapter(adapter);
            periodSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Only the custom entry, value "0", shows the date pickers; every preset hides
                    // them.
                    if (periodValues[position].equals("0")) {
                        layout.findViewById(R.id.date_range_section)
                                .setVisibility(View.VISIBLE);
                    } else {
                        layout.findViewById(R.id.date_range_section)
                                .setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            try {
                // The saved period index is applied only when the spinner has that many entries;
                // otherwise the first entry stays selected.
                int dateRange = UserProfile.getInstance().getStatsDateRange();
                if (dateRange < adapter.getCount())
                    periodSpinner.setSelection(dateRange);
            } catch (Throwable t) {
                Log.e(TAG, "Couldn't set default stats period");
            }

            builder.setView(layout);
            builder.setCancelable(true);
            builder.setCancelable(true);
            builder.setPositiveButton(resources.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // The index is saved before the range is computed, so onViewCreated
                            // restores this period next time.
                            int selectedIndex = periodSpinner
                                    .getSelectedItemPosition();
                            UserProfile.getInstance().setStatsDateRange(
                                    selectedIndex);
                            // If not custom range
                            if (Integer
                                    .parseInt(periodValues[selectedIndex]) != 0) {
                                updateDateRange(periodSpinner
                                        .getSelectedItemPosition());
                            } else {

                                // The pickers are read only on confirm; their values are ignored
                                // for presets.
                                DatePicker datePickerFrom = (DatePicker) layout
                                        .findViewById(R.id.datePicker_from);
                                DatePicker datePickerTo = (DatePicker) layout
                                        .findViewById(R.id.datePicker_to);

                                // Both ends are set to midnight of the picked day, because the
                                // calendar keeps its zeroed time when reused for the end. The end
                                // then moves to the following midnight, as presets do.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                calendar.set(Calendar.DAY_OF_MONTH,
                                        datePickerFrom.getDayOfMonth());
                                calendar.set(Calendar.MONTH,
                                        datePickerFrom.getMonth());
                                calendar.set(Calendar.YEAR,
                                        datePickerFrom.getYear());
                                long from = calendar.getTimeInMillis();
                                calendar.set(Calendar.DAY_OF_MONTH,
                                        datePickerTo.getDayOfMonth());
                                calendar.set(Calendar.MONTH,
                                        datePickerTo.getMonth());
                                calendar.set(Calendar.YEAR,
                                        datePickerTo.getYear());
                                // Picking the 3rd through the 5th gives date1 at midnight starting
                                // the 3rd and date2 at midnight starting the 6th.
                                calendar.add(Calendar.DAY_OF_YEAR, 1);

                                updateDateRange(from, calendar.getTimeInMillis());
                            }

                            // Runs for presets and the custom range alike, so the new range is
                            // drawn at once.
                            reload();
                        }
                    });

            // The negative button closes the dialog without touching the stored period or the
            // range.
            builder.setNegativeButton(resources.getString(android.R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            return true;
        case R.id.menu_settings:

            Intent i = new Intent(activity, ForecastSettingsActivity.class);
            new Bundle();
            // Started through the activity, so the result is delivered to the activity rather than
            // to this fragment.
            activity.startActivityForResult(i, 0);

            // Returning false lets other handlers also see the settings item.
            return false;
        default:
            break;
        }

        return false;
    }

    /**
     * Installs the chart list in the action bar, restores the saved chart and computes the saved
     * preset range. The navigation listener is what calls reload here; onViewCreated itself never
     * does.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayAdapter<CharSequence> list = ArrayAdapter
                .createFromResource(activity, R.array.stats_chart_list,
                        R.layout.actionbar_spinner_dropdown);

        // Each selection stores the position in the profile, makes it the current chart and
        // reloads.
        ActionBar.OnNavigationListener mNavigationCallback = new ActionBar.OnNavigationListener() {
            String[] items = getResources().getStringArray(
                    R.array.stats_chart_list);

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                Log.d("NavigationItemSelected", items[itemPosition]);

                UserProfile.getInstance().setStatsChart(itemPosition);

                chartSelected = itemPosition;
                reload();

                return true;
            }
        };

        // The framework action bar of the host activity, which must be a BaseActivity.
        android.app.ActionBar actionBar = ((BaseActivity) activity).getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setListNavigationCallbacks(list, mNavigationCallback);

        // A failure restoring the saved chart is logged, and the action bar keeps its own
        // selection.
        try {
            chartSelected = UserProfile.getInstance().getStatsChart();
            actionBar.setSelectedNavigationItem(chartSelected);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't set default stats chart");
        }

        // A custom period, value 0, leaves date1 and date2 unchanged; any other value computes a
        // preset range ending today.
        int statsDateRange = UserProfile.getInstance().getStatsDateRange();
        if (Integer.parseInt(periodValues[statsDateRange]) != 0)
            updateDateRange(statsDateRange);
    }

    /**
     * Does nothing until onCreateView has created the WebView; it also uses the menu items from
     * onCreateOptionsMenu. It clears the page, shows the spinner, then builds the JSON on a Needle
     * background thread and finishes on the UI thread.
     */
    public void reload() {

        if (webView != null) {

            // Blanking the page keeps the previous chart from showing while the new one is built.
            webView.loadUrl("about:blank");
            if (chartSelected == FORECAST_CHART) {
                periodMenu.setVisible(false);
                settingsMenu.setVisible(true);
            } else {
                periodMenu.setVisible(true);
                settingsMenu.setVisible(false);
            }
            final ProgressBar progress = (ProgressBar) viewRoot
                    .findViewById(R.id.loading_spinner);
            progress.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);

            // doWork runs on the background thread and thenDoUiRelatedWork runs on the UI thread
            // afterwards.
            Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

                // Written by doWork and read by the UI step; it stays null for an unknown chart
                // index or a failed build.
                String json;
                // The chart is captured when the task starts, so the build and the later check use
                // the same index.
                final int chart = chartSelected;

                @Override
                protected Integer doWork() {

                    try {
                        switch (chart) {
                        case BALANS_CHART:
                            json = buildBalansChart();
                            break;

                        case PROGRESS_CHART:
                            json = buildProgressChart();
                            break;

                        case FORECAST_CHART:
                            json = buildForecastChart();
                            break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't build chart", e);
                    }
                    // The result value is not used by the UI step.
                    return 0;
                }

                @Override
                protected void thenDoUiRelatedWork(Integer result) {

                    // A newer selection owns the WebView, so this result is dropped.
                    if (chart != chartSelected)
                        return;
                    // A null json leaves the spinner visible and the WebView hidden, since no case
                    // below changes them without data.
                    switch (chart) {

                    case FORECAST_CHART:

                        if (json != null) {
                            // The client is set before the page loads, so onPageFinished injects
                            // the data for this chart only.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {

                                    // The fragment may be detached by the time the page finishes;
                                    // getResources would fail then, so injection is skipped.
                                    if (getActivity() == null)
                                        return;
                                    UserProfile user = UserProfile.getInstance();

                                    float deficit = user
                                            .getFloatProperty("p_cc");
                                    if (deficit <= 0f)
                                        deficit = 500f;
                                    // Date masks for the page's dateFormat helper, followed by
                                    // values only the forecast page reads: the deficit, with the
                                    // same 500 fallback as the builder, and the unit flag.
                                    String prefix = " dateFormat.masks.fullDate='"
                                            + getResources()
                                                    .getString(
                                                            R.string.stats_full_date_JS)
                                            + "';\n";
                                    prefix += " dateFormat.masks.shortDate='"
                                            + getResources()
                                                    .getString(
                                                            R.string.stats_short_date_JS)
                                            + "';\n";

                                    prefix += " calorieDeficit="
                                            + ENGLISH_DECIMAL_FORMAT.format(deficit) + ";\n";
                                    prefix += " ft="
                                            + user.isPoundMeasure() + ";\n";
                                    // The JSON text is placed inside a single-quoted JavaScript
                                    // string and parsed on the page before draw_forecast runs.
                                    view.loadUrl("javascript: (function() {"
                                            + buildPrefix() + "; " + prefix
                                            + "; \n jsonData =  JSON.parse('"
                                            + json + "'); draw_forecast();})()");
                                }
                            });
                            webView.loadUrl("file:///android_asset/chart/forecast.html");

                            // The spinner is hidden and the WebView shown right after loading
                            // starts, before the data is injected.
                            progress.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case PROGRESS_CHART:

                        if (json != null) {
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {

                                    if (getActivity() == null)
                                        return;
                                    String prefix = " dateFormat.masks.fullDate='"
                                            + getResources()
                                                    .getString(
                                                            R.string.stats_full_date_JS)
                                            + "';\n";
                                    prefix += " dateFormat.masks.shortDate='"
                                            + getResources()
                                                    .getString(
                                                            R.string.stats_short_date_JS)
                                            + "';\n";
                                    view.loadUrl("javascript: (function() {"
                                            + buildPrefix() + "; " + prefix
                                            + "; \n jsonData =  JSON.parse('"
                                            + json + "'); draw_progress_chart("
                                            + date1 + "," + date2 + ");})()");
                                }
                            });
                            webView.loadUrl("file:///android_asset/chart/progress.html");

                            progress.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case BALANS_CHART:

                        if (json != null) {
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {

                                    if (getActivity() == null)
                                        return;
                                    String prefix = " dateFormat.masks.fullDate='"
                                            + getResources()
                                                    .getString(
                                                            R.string.stats_full_date_JS)
                                            + "';\n";
                                    prefix += " dateFormat.masks.shortDate='"
                                            + getResources()
                                                    .getString(
                                                            R.string.stats_short_date_JS)
                                            + "';\n";
                                    // The balance page's average table gets a localized header and
                                    // is emptied, then one row per nutrient setting is appended.
                                    prefix += "$('#average-table table thead tr th').text('"
                                            + getResources()
                                                    .getString(
                                                            R.string.stats_day_average)
                                            + "');\n";
                                    prefix += "$('#average-table table tbody tr').remove();\n";
                                    // Nutrient settings are read again here on the UI thread, to
                                    // build colours, extra totals and rows.
                                    List<NutrientSetting> settings = CalorixApplication
                                            .getInstance().getNutrientSettingsDb()
                                            .listAll();

                                    for (NutrientSetting setting : settings) {

                                        Nutrient n = new Nutrient();
                                        n.setType(setting.getType());
                                        // Masking keeps the low 24 bits, dropping alpha:
                                        // 0xFF33AA55 becomes "#33AA55".
                                        String color = String.format("#%06X",
                                                (0xFFFFFF & setting.getColor()));
                                        // The colour is stored in the page's nutrSettings table
                                        // under the setting's type.
                                        prefix += "nutrSettings[" + setting.getType() + "]={color: '" + color + "'};\n";
                                        // Types above 3 get their own total box,
                                        // balans-total-<type>, inserted before the pie; types 0 to
                                        // 3 do not.
                                        if (setting.getType() > 3) {
                                            prefix += "$('<div id=\"balans-total-" + setting.getType() + "\" "
                                                        + "style=\"min-width: 100px; height: 200px; margin: 0 auto;  "
                                                        + "background: yellow;\" color=\"" + color + "\"></div>').insertBefore('#balans-pie');\n";

                                        }
                                        // Each row carries the type as its class and an empty val
                                        // cell for the page to fill.
                                        prefix += "$('#average-table table tbody')"
                                                + ".append('<tr "
                                                + "class=\""
                                                + setting.getType()
                                                + "\" style=\"color: "
                                                + color
                                                + "\"> "
                                                + "<td>"
                                                + getResources().getString(Nutrient
                                                        .getNutrientLabel(n))
                                                + ", "
                                                + getResources().getString(Nutrient
                                                        .getMeasureLabel(n))
                                                + "</td> "
                                                + "<td class=\"val\"></td>"
                                                + "</tr>');";

                                    }

                                    view.loadUrl("javascript: (function() {"
                                            + buildPrefix() + "; " + prefix
                                            + "; \n jsonData =  JSON.parse('"
                                            + json + "'); draw_balans_chart("
                                            + date1 + "," + date2 + ");})()");
                                }
                            });
                            webView.loadUrl("file:///android_asset/chart/balans.html");

                            progress.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            });
        }
    }

    /**
     * Stores the bounds as given, with no check that from comes before to.
     */
    private void updateDateRange(long from, long to) {
        date1 = from;
        date2 = to;
    }

    /**
     * Sets date1 and date2 from a preset's day count, starting from today's local midnight. Any
     * count not listed, including 0 for custom, leaves the fields unchanged. Example for 7: date2
     * is tomorrow's midnight and date1 is midnight seven days before today, eight calendar days in
     * all.
     */
    private void updateDateRange(int selectedIndex) {

        int days = Integer.parseInt(periodValues[selectedIndex]);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Today?
        if (1 == days) {
            date1 = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, 1);
            date2 = c.getTimeInMillis();
        }
        // Yesterday?
        else if (2 == days) {
            // Yesterday ends at today's midnight, so date2 needs no extra day here.
            date2 = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, -1);
            date1 = c.getTimeInMillis();
        }
        // Week?
        else if (7 == days) {
            date2 = c.getTimeInMillis();
            c.add(Calendar.WEEK_OF_YEAR, -1);
            date1 = c.getTimeInMillis();
            // Adding one day moves the end to tomorrow's midnight, so today is included; the same
            // holds for every longer preset below.
            date2 += DateUtils.DAY_IN_MILLIS;
        }
        // 2 weeks?
        else if (14 == days) {
            date2 = c.getTimeInMillis();
            c.add(Calendar.WEEK_OF_YEAR, -2);
            date1 = c.getTimeInMillis();
            date2 += DateUtils.DAY_IN_MILLIS;
        }
        // Month?
        else if (30 == days) {
            // Last month
            date2 = c.getTimeInMillis();
            // Calendar months vary in length, so this range spans 28 to 31 days plus today;
            // Calendar clamps a missing day, such as the 31st, to the month's last day.
            c.add(Calendar.MONTH, -1);
            date1 = c.getTimeInMillis();
            date2 += DateUtils.DAY_IN_MILLIS;
        }
        // Last 2 months?
        else if (60 == days) {
            date2 = c.getTimeInMillis();
            c.add(Calendar.MONTH, -2);
            date1 = c.getTimeInMillis();
            date2 += DateUtils.DAY_IN_MILLIS;
        }
        // Last 3 months?
        else if (90 == days) {
            date2 = c.getTimeInMillis();
            c.add(Calendar.MONTH, -3);
            date1 = c.getTimeInMillis();
            date2 += DateUtils.DAY_IN_MILLIS;
        }
        // Year
        else if (365 == days) {
            date2 = c.getTimeInMillis();
            // One calendar year back, so a leap year adds a day to the span.
            c.add(Calendar.YEAR, -1);
            date1 = c.getTimeInMillis();
            date2 += DateUtils.DAY_IN_MILLIS;
        }
    }

    /*
     * Method returns the selected date 1
     */
    public long getDate1() {
        return date1;
    }

    /*
     * Method returns the selected date 2
     */
    public long getDate2() {
        return date2;
    }

    /**
     * Sets the activity without an attach, for code that uses the fragment before or outside
     * onAttach.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /*
     * Method sets the selected date 1
     */
    public void setDate1(long date1) {
        this.date1 = date1;
    }

    /*
     * Method sets the selected date 2
     */
    public void setDate2(long date2) {
        this.date2 = date2;
    }

}
