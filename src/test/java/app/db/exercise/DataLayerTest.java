/*
 * Checks the storage behind the diary, own foods, the read-only catalog, food search and exercises
 * under Robolectric, always through the objects CalorixApplication hands out. Diary tests build
 * unsaved entries with entry, store them through the log store and read them back by day, by day
 * total or by GUID prefix. Other tests check meal ordering, folder deletion, catalog queries,
 * full-text search and that default exercises are seeded only once.
 */
package app.db.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.AggregateLog;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.FoodMeasure;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stores of app.db.exercise on the app's own database, as CalorixApplication hands them out. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * Builds an unsaved Lunch entry and sets the food GUID that getLogsByGuidPrefix matches on;
	 * null sets no GUID.
	 */
	private static DiaryEntry entry(String name, long date, float calories, String guid) {
		DiaryEntry e = StandIn.meal(name, "Lunch", calories, date);
		e.setFoodGUID(guid);
		return e;
	}

	@Test
	public void diaryEntriesAreStoredWithTheirDayTotal() {
		LogStore store = CalorixApplication.getInstance().getLogStore();
		// Local noon, so both entries, at noon and one minute later, fall inside the same
		// midnight-to-midnight day.
		long noon = midnight() + 12 * 3600 * 1000L;
		store.createLog(entry("Apple", noon, 95f, "int:700000"));
		store.createLog(entry("Banana", noon + 60000, 105f, "int:700001"));

		assertEquals(2, store.getLogsForDay(new Date(noon)).size());
		// Both entries share one day, so one aggregate is expected, with 95 + 105 = 200 kcal.
		List<AggregateLog> totals = store.getAggregateLogs(midnight(), midnight() + 24 * 3600 * 1000L);
		assertEquals(1, totals.size());
		assertEquals(200f, totals.get(0).getCalories(), 0.01f);
	}

	@Test
	public void guidPrefixSelectsOnlyItsEntries() {
		LogStore store = CalorixApplication.getInstance().getLogStore();
		long now = System.currentTimeMillis();
		store.createLog(entry("Walk", now, -80f, "fit:" + now));
		store.createLog(entry("Soup", now, 120f, "dev:" + now));

		// Both entries have the same time, so only the GUID prefix separates them, one entry per
		// prefix.
		assertEquals(1, store.getLogsByGuidPrefix(now - 60000, now + 60000, "dev:").size());
		assertEquals(1, store.getLogsByGuidPrefix(now - 60000, now + 60000, "fit:").size());
	}

	@Test
	public void diaryStartsNoEarlierThanTheTrimWindow() {
		UserProfile.getInstance().setTrimLog(30);
		// Thirty days back from now: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms.
		long expected = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
		long start = CalorixApplication.getInstance().getLogStore().getLogStartDate();
		// The one-minute delta covers time passing between computing expected and the store
		// reading the clock.
		assertEquals(expected, start, 60000L);
	}

	@Test
	public void unrankedMealsSortByDate() {
		DiaryEntry late = entry("Late", 2000L, 1f, null);
		DiaryEntry early = entry("Early", 1000L, 1f, null);
		// An empty map ranks neither meal name, so the assertions expect order by date, 1000
		// before 2000, whatever the meal names are.
		HashMap<Integer, Integer> ranks = new HashMap<Integer, Integer>();
		late.setMealHash(ranks);
		early.setMealHash(ranks);
		late.setMeal("Snack");
		early.setMeal("Brunch");

		assertTrue(late.compareTo(early) > 0);
		assertTrue(early.compareTo(late) < 0);
		List<DiaryEntry> list = new ArrayList<DiaryEntry>();
		list.add(late);
		list.add(early);
		Collections.sort(list);
		assertEquals("Early", list.get(0).getName());
	}

	@Test
	public void ownFoodKeepsItsMeasures() throws Exception {
		FoodRepository my = CalorixApplication.getInstance().createMyDb();
		Food food = new Food();
		food.setName("Pancake");
		food.setCalories(227f);
		FoodMeasure m = new FoodMeasure();
		m.setName("piece");
		m.setAmount(1f);
		m.setGrWeight(40f);
		List<FoodMeasure> measures = new ArrayList<FoodMeasure>();
		measures.add(m);
		food.setWeightMeasures(measures);
		my.createFood(food, my.findByName(""));

		// The id is read after createFood, so this lookup relies on createFood filling it in.
		Food back = my.findFoodById(food.getId());
		assertEquals("Pancake", back.getName());
		assertEquals(1, back.getWeightMeasures().size());
		assertEquals(40f, back.getWeightMeasures().get(0).getGrWeight(), 0.01f);
		// The GUID lookup through the application must reach the same food as the own database.
		assertEquals(back.getName(), CalorixApplication.getInstance().getFoodByKey(back.getGUID()).getName());
	}

	@Test
	public void folderIsDeletedWithItsOwnSubfoldersOnly() throws Exception {
		FoodRepository my = CalorixApplication.getInstance().createMyDb();
		my.createFolder("Diet_1", "Lunch");
		my.createFolder("Diet 1", "Lunch");
		// Deleting Diet_1 must also remove its Lunch subfolder.
		my.deleteFolder(my.createFolder("", "Diet_1"));
		assertNull(my.findByName("Diet_1/Lunch"));
		// '_' in a name is no wildcard
		assertNotNull(my.findByName("Diet 1/Lunch"));
	}

	@Test
	public void readOnlyCatalogListsCategoriesAndFoods() {
		// findDatabase must return a catalog for this id, whose first category is Fruit.
		ItemGroup catalog = CalorixApplication.getInstance().findDatabase(7);
		assertNotNull(catalog);
		List<DbItem> categories = catalog.getChildren();
		assertEquals("Fruit", categories.get(0).getName());

		List<NamedItem> fruit = catalog.search("Fruit");
		assertEquals("Apple", fruit.get(0).getName());
		FoodInfo apple = (FoodInfo) fruit.get(0);
		assertEquals(52f, apple.getCalories(), 0.01f);
		assertEquals(182f, apple.getWeightMeasures().get(0).getGrWeight(), 0.01f);

		// Searches for the last category by name; its first food is expected to be Chicken breast
		// roasted.
		List<NamedItem> last = catalog.search(categories.get(categories.size() - 1).getName());
		assertEquals("Chicken breast roasted", last.get(0).getName());
		// The catalog food's id must resolve back through the application to the same name.
		FoodInfo byId = CalorixApplication.getInstance().getFoodById(apple.getId());
		assertEquals("Apple", byId.getName());
	}

	@Test
	public void luceneIndexFindsCatalogFood() {
		SyncManager sync = new SyncManager(CalorixApplication.getInstance().getContext());
		List<NamedItem> found = sync.searchFoods("banana", 0, 10);
		assertEquals(1, found.size());
		assertEquals("Banana", found.get(0).getName());
		// one word of a longer name, and a word three names share
		assertEquals("White rice cooked", sync.searchFoods("rice", 0, 10).get(0).getName());
		assertEquals(3, sync.searchFoods("cooked", 0, 10).size());
	}

	@Test
	public void defaultExercisesAreSeededOnce() throws Exception {
		CalorixApplication app = CalorixApplication.getInstance();
		// a translated name with an apostrophe is seeded, and indexed, as it is
		final Resources res = app.getResources();
		// The Resources subclass overrides getString for one id only; every other exercise name
		// comes from the real resources.
		new ExerciseDb(app.getDbHelper(), "").populateDefaultExercises(
				new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.dbexercise_116 ? "Farmer's walk" : res.getString(id);
					}
				});
		// After one seeding, 117 full-text rows of type 2 are expected, the same count the
		// exercise table must hold below.
		assertEquals(117, DatabaseUtils.longForQuery(app.getDbHelper().getDatabase(),
				"SELECT COUNT(*) FROM FT_SEARCH WHERE type=2", null));
		// Called twice: a second run must add no rows, so the count stays at 117.
		app.createExerciseDb();
		app.createExerciseDb();
		assertEquals(117, app.getDbHelper().getExerciseDao().countOf());
		assertEquals("Running 10 km per hour", app.getExerciseById("exe:10000017").getName());
	}

	/**
	 * Start of today in the default time zone, with the clock fields of the current Calendar
	 * zeroed.
	 */
	private static long midnight() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
