/*
 * Builds the stats screen for a chosen chart and reads the data it hands the chart page. pageData
 * waits for the page URL, checks that the page defines the draw function and that its script files
 * exist, then fires onPageFinished by hand. It then parses the JSON embedded in the JavaScript
 * call that follows. Tests first store a day log or profile values, which the returned data must
 * reflect. One test instead runs chart.js under Rhino, with stub Highcharts and $ functions, to
 * check its limit-line labels.
 */
package mobi.melvivex.calorix.ui.fragment.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.AggregateLog;
import mobi.melvivex.calorix.model.bo.KeyValueRecord;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.stats.ForecastSettingsActivity;
import mobi.melvivex.calorix.ui.activity.stats.StatsActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * The chart pages and the data the stats screen hands them, from the stored diary and profile.
 * A WebView runs no script here: the test checks the page and the script's call and data.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	/**
	 * Set by chartData and reused by pageData and by the settings test, which reloads the chart on
	 * the same screen.
	 */
	private StatsActivity activity;

	/** Opens the chart, lets its page finish and returns the data the screen hands it. */
	private JSONArray chartData(int chart, String page, String draw) throws Exception {
		// The chart choice is stored before the activity is built, so the screen opens on that
		// chart. In these tests 0, 1 and 2 load balans.html, progress.html and forecast.html.
		UserProfile.getInstance().setStatsChart(chart);
		activity = Robolectric.buildActivity(StatsActivity.class).setup().get();
		return pageData(page, draw);
	}

	private JSONArray pageData(String page, String draw) throws Exception {
		WebView web = (WebView) activity.findViewById(R.id.webView);
		ShadowWebView shadow = Shadows.shadowOf(web);
		// Polling the last loaded URL also makes a reload wait. After onPageFinished the last URL
		// is the script call, so a second pageData returns only once the page itself has loaded
		// again.
		StandIn.await(() -> ("file:///android_asset/chart/" + page).equals(shadow.getLastLoadedUrl()));
		String html = new String(activity.getAssets().open("chart/" + page).readAllBytes(), "UTF-8");
		assertTrue(html.contains("function " + draw + "("));
		// the scripts the page loads (jQuery, Highcharts, dateFormat, its helpers) ship beside it
		Matcher src = Pattern.compile("<script src=\"([^\"]+)\"").matcher(html);
		while (src.find()) {
			activity.getAssets().open("chart/" + src.group(1)).close();
		}
		// Finishing the page makes the screen load its data script. That script becomes the last
		// loaded URL and must call the draw function after JSON.parse.
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
		String script = shadow.getLastLoadedUrl();
		assertTrue(script.contains("); " + draw + "("));
		// The offset 11 is the length of "JSON.parse(", so json starts at a string literal.
		// JSONTokener reads that literal, and its content is parsed again as the array.
		String json = script.substring(script.indexOf("JSON.parse(") + 11);
		return new JSONArray((String) new JSONTokener(json).nextValue());
	}

	/**
	 * Stores one profile preference, stamped with the current time as its modified time.
	 */
	private static void profile(String key, Object value) {
		KeyValueRecord record = new KeyValueRecord();
		record.setKey(key);
		record.setValue(value);
		record.setModified(System.currentTimeMillis());
		UserProfile.getInstance().storePreferences(Arrays.asList(record));
	}

	@Test
	public void balanceChartShowsTheStoredDays() throws Exception {
		AggregateLog day = new AggregateLog();
		day.setDate(System.currentTimeMillis());
		day.setCalories(1850.5f);
		day.setProtein(90f);
		CalorixApplication.getInstance().getLogStore().saveAggregateLog(day);

		JSONArray data = chartData(0, "balans.html", "draw_balans_chart");
		// Element 1 holds the days and element 0 the reference intakes. The protein value 90f
		// comes out as "90", with no trailing .0.
		JSONObject today = data.getJSONObject(1).getJSONArray("day").getJSONObject(0);
		assertEquals("1850.5", today.getJSONArray("nutr").getJSONObject(0).getString("value"));
		assertEquals("90", today.getJSONArray("nutr").getJSONObject(1).getString("value"));
		assertEquals("Calories", data.getJSONObject(0).getJSONArray("dri").getJSONObject(0).getString("label"));
	}

	@Test
	public void limitLinesAreLabelledRoundedAndApart() throws Exception {
		String chart = new String(CalorixApplication.getInstance().getAssets().open("chart/js/chart.js").readAllBytes(), "UTF-8");
		// Rhino runs chart.js in interpreted mode, with Highcharts.chart capturing its options and
		// $ returning its selector, so drawChart's y-axis plot lines can be read back.
		try (Context js = Context.enter()) {
			js.setInterpretedMode(true);
			Object labels = js.evaluateString(js.initStandardObjects(),
					"var drawn, Highcharts = { chart: function (box, options) { drawn = options; } };"
					+ "function $(selector) { return [selector]; }" + chart
					+ "drawChart('#c', 'Calories', [], [{ y: 1800.25, name: 'Min' }, { y: 2000, name: 'Optimal' },"
					+ " { y: 2026.2000732421875, name: 'Max' }]);"
					+ "drawn.yAxis.plotLines.map(function (l) { return l.label.text + ' ' + l.label.align; }).join(', ')",
					"chart.js", 1, null);
			// Labels are rounded to one decimal: 1800.25 becomes 1800.3, and the float-widened
			// 2026.2000732421875 becomes 2026.2, while 2000 shows no decimals. Min, Optimal and
			// Max are aligned left, center and right.
			assertEquals("Min 1800.3 left, Optimal 2000 center, Max 2026.2 right", Context.toString(labels));
		}
	}

	@Test
	public void progressChartTracksTheMeasurementsAgainstTheirGoals() throws Exception {
		profile("p_p_11", 80f);
		profile("p_g_11", 75f);

		JSONArray data = chartData(1, "progress.html", "draw_progress_chart");
		// The tracked entry of type 11 must carry the goal 75 from p_g_11. The last stats row must
		// show 80, from p_p_11, under the key "11".
		JSONArray tracked = data.getJSONObject(0).getJSONArray("tracked");
		JSONObject weight = null;
		for (int i = 0; i < tracked.length(); i++) {
			if (tracked.getJSONObject(i).getInt("type") == 11) {
				weight = tracked.getJSONObject(i);
			}
		}
		assertEquals(75, weight.getDouble("goal"), 0.01);
		JSONArray stats = data.getJSONObject(1).getJSONArray("stats");
		assertEquals(80, stats.getJSONObject(stats.length() - 1).getDouble("11"), 0.01);
	}

	@Test
	public void forecastLeadsFromTheWeightToTheGoal() throws Exception {
		profile("p_p_11", 80f);
		profile("p_p_10", "180");
		profile("p_g_11", 75f);

		JSONArray days = chartData(2, "forecast.html", "draw_forecast").getJSONObject(0).getJSONArray("days");
		assertTrue(days.length() > 1);
		// Forecast weights are text, so the first token before a space is parsed, with any comma
		// turned into a dot. The first day must be near 80 and the last near 75, within 0.6.
		assertEquals(80, Float.parseFloat(days.getJSONObject(0).getString("weight").split(" ")[0].replace(',', '.')), 0.6);
		assertEquals(75, Float.parseFloat(days.getJSONObject(days.length() - 1).getString("weight").split(" ")[0].replace(',', '.')), 0.6);
	}

	@Test
	public void forecastSettingsChangeTheForecast() throws Exception {
		profile("p_p_11", 80f);
		profile("p_g_11", 75f);
		int days = chartData(2, "forecast.html", "draw_forecast").getJSONObject(0).getJSONArray("days").length();
		// The settings menu item starts the forecast settings screen, whose preferences include
		// p_g_11 and p_cc.
		Shadows.shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		ForecastSettingsActivity settings = Robolectric.buildActivity(ForecastSettingsActivity.class, started).setup().get();
		PreferenceListFragment prefs = (PreferenceListFragment) settings.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertTrue(prefs.findPreference("p_g_11") != null && prefs.findPreference("p_cc") != null);

		// a bigger daily deficit reaches the goal sooner
		profile("p_cc", 1000f);
		// A result with code 0 and no data is enough to make the screen reload the forecast.
		// pageData then waits for the page to load again before counting the days.
		Shadows.shadowOf(activity).receiveResult(started, 0, null);
		assertTrue(pageData("forecast.html", "draw_forecast").getJSONObject(0).getJSONArray("days").length() < days);
	}
}
