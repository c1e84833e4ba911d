/*
 * Robolectric tests for the diary: adding, editing and deleting food and exercise entries, keeping
 * the chosen day and year, colouring calendar days against nutrient limits, copying an entry to a
 * day the calendar returns, paging through days, and listing recent foods. The editor helper opens
 * LogEditActivity with the given extras. day reads the stored entries for a date, and save clicks
 * the save menu item. Together they let each test act through the screens and then check the log
 * store. Entries are matched by day, so several tests take only the first entry of that day.
 */
package mobi.melvivex.calorix.ui.fragment.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.db.FoodViewActivity;
import mobi.melvivex.calorix.ui.activity.log.CalendarActivity;
import mobi.melvivex.calorix.ui.activity.log.JournalActivity;
import mobi.melvivex.calorix.ui.activity.log.LogEditActivity;
import mobi.melvivex.calorix.ui.activity.log.RecentFoodActivity;
import mobi.melvivex.calorix.ui.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The diary: entries added, edited and deleted, the calendar, copying and recent foods. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

	/**
	 * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000. The trailing L makes the last
	 * product a long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Copies the extras into an intent aimed at LogEditActivity. Idling after setup lets posted
	 * work fill the editor's views before the caller touches them.
	 */
	private static LogEditActivity editor(Intent extras) {
		Intent intent = new Intent(CalorixApplication.getInstance(), LogEditActivity.class).putExtras(extras);
		LogEditActivity activity = Robolectric.buildActivity(LogEditActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Collection<DiaryEntry> day(long time) {
		return CalorixApplication.getInstance().getLogStore().getLogsForDay(new Date(time));
	}

	/**
	 * Asserts that the menu click was handled, so a missing save item fails here instead of later
	 * at an empty day.
	 */
	private static void save(Activity activity) {
		assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.menu_save));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void foodIsAddedWithItsMeasureAndQuantityThenEditedAndDeleted() throws Exception {
		long now = System.currentTimeMillis();
		LogEditActivity activity = editor(new Intent().putExtra("food", "int:700001").putExtra(JournalActivity.DATE_PARAM, now));
		// a new entry offers no delete; the nutrient rows are named
		assertFalse(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.menu_log_delete).isVisible());
		assertEquals("Carbs", ((TextView) activity.findViewById(R.id.foodViewComponentsCarb_label)).getText().toString());
		((NumberPicker) activity.findViewById(R.id.integer_picker)).getTextEditor().setText("2");
		save(activity);
		// The test takes the day's first entry as the one just saved, so the day is expected to
		// hold no other entry.
		DiaryEntry entry = day(now).iterator().next();
		assertEquals("Banana", entry.getName());
		assertEquals("medium banana", entry.getWeightMeasure());
		// 2 × 118 g × 0.89 kcal/g = 210.04, within the 0.5 tolerance; the edit below to a quantity
		// of 1 gives 105.02, checked against 105.
		assertEquals(210f, entry.getCalories(), 0.5f); // 2 x 118 g at 89 kcal per 100 g
		// the saved entry reopens the diary on its day
		assertEquals(JournalActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Opening by LOG_PARAM alone loads the stored entry, with no food key or date given.
		activity = editor(new Intent().putExtra(JournalActivity.LOG_PARAM, entry.getId()));
		((NumberPicker) activity.findViewById(R.id.integer_picker)).getTextEditor().setText("1");
		save(activity);
		assertEquals(105f, day(now).iterator().next().getCalories(), 0.5f);

		activity = editor(new Intent().putExtra(JournalActivity.LOG_PARAM, entry.getId()));
		assertTrue(Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.menu_log_delete).isVisible());
		Shadows.shadowOf(activity).clickMenuItem(R.id.menu_log_delete);
		// Delete asks for confirmation first; the entry is removed only after the positive button.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(day(now).isEmpty());
	}

	@Test
	public void newEntryKeepsThePickedDaysYear() throws Exception {
		// Moves the date back one year from now, so the saved entry must land on that day and not
		// on the same date this year.
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		LogEditActivity activity = editor(new Intent().putExtra("food", "int:700000")
				.putExtra(JournalActivity.DATE_PARAM, lastYear.getTimeInMillis()));
		((NumberPicker) activity.findViewById(R.id.integer_picker)).getTextEditor().setText("1");
		save(activity);
		assertEquals(1, day(lastYear.getTimeInMillis()).size());
	}

	@Test
	public void exerciseKeepsItsDurationWhenEdited() throws Exception {
		long now = System.currentTimeMillis();
		LogEditActivity activity = editor(new Intent().putExtra("exercise", "exe:10000017").putExtra(JournalActivity.DATE_PARAM, now));
		// The 45-minute button sets the duration, which is stored as the quantity.
		activity.findViewById(R.id.btn_select_45m).performClick();
		save(activity);
		DiaryEntry entry = day(now).iterator().next();
		assertEquals(45f, entry.getQty(), 0f);
		// The assertion requires exercise entries to be stored with negative calories.
		assertTrue(entry.getCalories() < 0);

		activity = editor(new Intent().putExtra(JournalActivity.LOG_PARAM, entry.getId()));
		TimePicker duration = activity.findViewById(R.id.timePicker);
		// 45 minutes reads back as 0 hours and 45 minutes, so 0 × 60 + 45 = 45.
		assertEquals(45, duration.getCurrentHour() * 60 + duration.getCurrentMinute());
	}

	@Test
	public void calendarColoursDaysAndOpensTheDiary() throws Exception {
		// The setting found by type 0 gets a range from 1500 to 2500 with 2000 as optimal; the
		// meal logged next is given 3000, above that maximum.
		NutrientSetting calories = CalorixApplication.getInstance().getNutrientSettingsDb().findByType(0);
		calories.setMin(1500);
		calories.setOptimal(2000);
		calories.setMax(2500);
		CalorixApplication.getInstance().getNutrientSettingsDb().update(calories);
		StandIn.logMeal("Feast", "Dinner", 3000);

		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		CalendarFragment fragment = (CalendarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// dayColors is read by day of month, and today's entry must be the red background.
		assertEquals(fragment.redDayBackground, fragment.dayColors.get(today));

		MaterialCalendarView view = activity.findViewById(R.id.calendarView);
		// Selecting yesterday outside the copy flow opens the diary on the chosen day.
		fragment.onDateSelected(view, CalendarDay.from(new Date(System.currentTimeMillis() - DAY)), true);
		Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(JournalActivity.class.getName(), opened.getComponent().getClassName());
		// The date passed on must lie more than DAY / 2, 43,200,000 ms, before the current time.
		assertTrue(opened.getLongExtra(JournalActivity.DATE_PARAM, 0) < System.currentTimeMillis() - DAY / 2);
	}

	@Test
	public void entryIsCopiedToTheDayTheCalendarReturns() throws Exception {
		DiaryEntry entry = StandIn.logMeal("Soup", "Lunch", 150);

		// the calendar, started for a result, hands the picked day back with the copy request
		Intent ask = new Intent(CalorixApplication.getInstance(), CalendarActivity.class)
				.putExtra(JournalActivity.OPERATION_PARAM, JournalActivity.OPERATION_COPY_TO)
				.putExtra(JournalActivity.LOG_PARAM, entry.getId());
		// The controller is built without setup so that the calling activity can be set on the
		// shadow before the activity is created.
		ActivityController<CalendarActivity> c = Robolectric.buildActivity(CalendarActivity.class, ask);
		Shadows.shadowOf(c.get()).setCallingActivity(new ComponentName(CalorixApplication.getInstance(), JournalActivity.class));
		CalendarActivity calendar = c.setup().get();
		CalendarFragment fragment = (CalendarFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		long tomorrow = System.currentTimeMillis() + DAY;
		// Selecting a day in this mode ends the calendar with a result intent instead of starting
		// the diary.
		fragment.onDateSelected((MaterialCalendarView) calendar.findViewById(R.id.calendarView), CalendarDay.from(new Date(tomorrow)), true);
		Intent result = Shadows.shadowOf(calendar).getResultIntent();
		assertTrue(calendar.isFinishing());

		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class).setup().get();
		// The test's package differs from JournalActivity's, so onActivityResult is reached by
		// reflection with setAccessible.
		Method onResult = JournalActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		onResult.setAccessible(true);
		onResult.invoke(journal, 0, Activity.RESULT_OK, result);
		ShadowLooper.idleMainLooper();
		assertEquals(1, day(tomorrow).size());
		assertEquals("Soup", day(tomorrow).iterator().next().getName());
		// The original entry is still on today, so the request copies and does not move.
		assertEquals(1, day(System.currentTimeMillis()).size());
	}

	@Test
	public void dayPagedBackToListsEachNutrientRowOnce() throws Exception {
		JournalActivity journal = Robolectric.buildActivity(JournalActivity.class).setup().get();
		ViewPager pager = journal.findViewById(R.id.pager);
		// Starts from the pager's current page; the visited pages are tomorrow, three days after
		// it, and tomorrow again.
		int tomorrow = pager.getCurrentItem() + 1;
		for (int page : new int[] { tomorrow, tomorrow + 3, tomorrow }) {
			pager.setCurrentItem(page, false);
			ShadowLooper.idleMainLooper();
		}
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
		// finds the page visited again.
		ListView rows = journal.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tomorrow)
				.getView().findViewById(R.id.stat_item_list);
		// One row for each nutrient setting: coming back to the page must not add the rows a
		// second time.
		assertEquals(CalorixApplication.getInstance().getNutrientSettingsDb().listAll().size(), rows.getAdapter().getCount());
	}

	@Test
	public void recentFoodsListTheLastLoggedAndOpenTheEditor() throws Exception {
		long now = System.currentTimeMillis();
		LogEditActivity edit = editor(new Intent().putExtra("food", "int:700100").putExtra(JournalActivity.DATE_PARAM, now));
		((NumberPicker) edit.findViewById(R.id.integer_picker)).getTextEditor().setText("1");
		save(edit);

		Intent intent = new Intent(CalorixApplication.getInstance(), RecentFoodActivity.class).putExtra(JournalActivity.DATE_PARAM, now);
		RecentFoodActivity recent = Robolectric.buildActivity(RecentFoodActivity.class, intent).setup().get();
		ListView list = recent.findViewById(android.R.id.list);
		// The recent list is filled asynchronously. The wait also requires the in-memory
		// DiaryEntry type, written out in full because the imported model.bo DiaryEntry has the
		// same simple name.
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& list.getAdapter().getItem(0) instanceof mobi.melvivex.calorix.model.bo.inmemory.DiaryEntry);
		assertEquals("Carrot", ((mobi.melvivex.calorix.model.bo.inmemory.DiaryEntry) list.getAdapter().getItem(0)).getFood().getName());
		list.performItemClick(null, 0, 0);
		Intent opened = Shadows.shadowOf(recent).getNextStartedActivity();
		assertNotNull(opened);
		String target = opened.getComponent().getClassName();
		// A click on a recent food may start either the entry editor or the food view; the test
		// accepts both.
		assertTrue(target, target.equals(LogEditActivity.class.getName()) || target.equals(FoodViewActivity.class.getName()));
	}
}
