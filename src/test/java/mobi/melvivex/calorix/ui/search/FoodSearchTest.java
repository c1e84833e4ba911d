/*
 * Checks food search from typing to opened result: suggestions while typing, the minimum query
 * length, rows from the suggestions provider, local and online result lists, category hits and
 * barcode lookups. position finds a named row in any list and returns −1 when the list has no
 * adapter yet, so await can poll it until asynchronous loading fills the list. publish signs in as
 * one user, creates and syncs a food, then deletes the local copy, so that a later sign-in as a
 * second user can only find it online. firstSuggestion replays the search dialog's handoff to
 * FoodSearchActivity and returns the intent the activity starts.
 */
package mobi.melvivex.calorix.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import app.db.exercise.FoodInfo;
import app.db.exercise.FoodRepository;
import app.db.exercise.NamedItem;
import app.db.exercise.SyncManager;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.SearchSuggestionsProvider;
import mobi.melvivex.calorix.ui.activity.db.DBViewActivity;
import mobi.melvivex.calorix.ui.activity.db.FoodEditActivity;
import mobi.melvivex.calorix.ui.activity.db.FoodViewActivity;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchActivity;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchBarcodeResultsActivity;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchResultsActivity;
import mobi.melvivex.calorix.util.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Food search: typed, suggested, local and online results, barcodes. */
@RunWith(RobolectricTestRunner.class)
public class FoodSearchTest {

	private static int position(ListView list, String name) {
		// Lists that are still loading have no adapter; returning −1 lets callers keep polling
		// instead of failing.
		if (list.getAdapter() == null) {
			return -1;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only NamedItem rows are compared, with an exact, case-sensitive name, so headers and
			// other row types never match.
			if (item instanceof NamedItem && name.equals(((NamedItem) item).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** Another user's own food, synced up to the server from another install. */
	private static void publish(String email, String name, String barcode) throws Exception {
		// Signs in as the given user; the food created next belongs to that account.
		StandIn.signIn(email, 1);
		Food food = new Food();
		food.setName(name);
		food.setCalories(300);
		food.setBarcode(barcode);
		CalorixApplication app = CalorixApplication.getInstance();
		app.createMyDb().createFood(food, app.createMyDb().findByName(""));
		// runSync uploads the new food to the server under the signed-in user.
		new SyncManager(app.getContext()).runSync();
		// Removes only the device copy, so the food can now be found only through the online
		// search.
		app.createMyDb().deleteFood(food); // this device is the other user's from now on
	}

	@Test
	public void typedTextSuggestsFoodsAndOpensOne() throws Exception {
		FoodSearchActivity activity = Robolectric.buildActivity(FoodSearchActivity.class).setup().get();
		ListView suggestions = activity.findViewById(R.id.search_suggest_list);
		((EditText) activity.findViewById(R.id.search_src_text)).setText("banana");
		// Suggestions load asynchronously after the text changes, so the row is polled for before
		// it is clicked.
		StandIn.await(() -> position(suggestions, "Banana") >= 0);
		int p = position(suggestions, "Banana");
		suggestions.performItemClick(null, p, p);
		Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(FoodViewActivity.class.getName(), view.getComponent().getClassName());
		// The FoodViewActivity intent carries the food's key in the "food" extra, and this
		// built-in food's key is "int:700001".
		assertEquals("int:700001", view.getStringExtra("food"));
	}

	@Test
	public void shortQueryIsRefusedAndATypedOneOpensTheResults() throws Exception {
		FoodSearchActivity activity = Robolectric.buildActivity(FoodSearchActivity.class).setup().get();
		EditText text = activity.findViewById(R.id.search_src_text);
		text.setText("a");
		activity.findViewById(R.id.btn_search).performClick();
		// A one-character query is refused with a toast and starts no screen.
		assertEquals(activity.getString(R.string.search_too_few_characters), ShadowToast.getTextOfLatestToast());
		text.setText("apple");
		activity.findViewById(R.id.btn_search).performClick();
		Intent results = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(FoodSearchResultsActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("apple", results.getStringExtra(SearchManager.QUERY));
	}

	/** What the search screen opens for the query's first suggestion, as the search dialog starts it. */
	private static Intent firstSuggestion(String query) {
		// Queries the suggestions provider at its SUGGEST_URI_PATH_QUERY path, passing the query
		// as the only selection argument.
		Cursor rows = CalorixApplication.getInstance().getContentResolver().query(
				Uri.parse("content://" + SearchSuggestionsProvider.AUTHORITY
						+ "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[] { query }, null);
		// At least one row is required; an empty cursor fails the test.
		assertTrue(rows.moveToFirst());
		// Rebuilds the intent as the search dialog would, from the row's intent action and extra
		// data columns.
		Intent intent = new Intent(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)))
				.putExtra(SearchManager.EXTRA_DATA_KEY, rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
		FoodSearchActivity activity = Robolectric.buildActivity(FoodSearchActivity.class, intent).setup().get();
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void foodSuggestionOpensTheFoodItNames() throws Exception {
		// an own food and an online food kept on the device, each the first of its table
		FoodRepository mine = CalorixApplication.getInstance().createMyDb();
		Food own = new Food();
		own.setName("Pumpkin pie");
		// Both foods are added so each table holds a row. The query "lentil" must still resolve to
		// the kept online food through getFoodByKey.
		mine.createFood(own, mine.findByName(""));
		ExtendedFood kept = new ExtendedFood();
		kept.setName("Lentil stew");
		kept.setGUID("ext:42");
		mine.createForeignFood(kept);
		assertEquals("Lentil stew", CalorixApplication.getInstance().getFoodByKey(firstSuggestion("lentil").getStringExtra("food")).getName());
	}

	@Test
	public void folderSuggestionOpensTheFolder() throws Exception {
		// A folder whose name matches the query comes back as a suggestion that opens
		// DBViewActivity, with the folder name in the "category" extra.
		CalorixApplication.getInstance().createMyDb().createFolder("", "Pumpkin recipes");
		Intent folder = firstSuggestion("pumpkin");
		assertEquals(DBViewActivity.class.getName(), folder.getComponent().getClassName());
		assertEquals("Pumpkin recipes", folder.getStringExtra("category"));
	}

	@Test
	public void resultsListLocalFoodsThenOnlineOnes() throws Exception {
		publish("lena@example.com", "Apple strudel", null);
		StandIn.signIn("mark@example.com", 1);
		Intent intent = new Intent(CalorixApplication.getInstance(), FoodSearchResultsActivity.class)
				.putExtra(SearchManager.QUERY, "apple");
		FoodSearchResultsActivity activity = Robolectric.buildActivity(FoodSearchResultsActivity.class, intent).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// Local results appear on their own; the online rows only load after the online-search
		// icon is clicked.
		StandIn.await(() -> position(list, "Apple") >= 0);
		activity.findViewById(R.id.row_icon_online_search).performClick();
		StandIn.await(() -> position(list, "Apple strudel") >= 0);
		ExtendedFood online = (ExtendedFood) list.getAdapter().getItem(position(list, "Apple strudel"));
		assertEquals("lena", online.getAuthorName());
		// Online foods come back as ExtendedFood, carrying the publishing user's name and a GUID
		// starting with "ext:".
		assertTrue(online.getGUID().startsWith("ext:"));

		// opening it keeps it on the device; a vote for it is counted by the server
		int p = position(list, "Apple strudel");
		list.performItemClick(null, p, p);
		Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
		// Opening an online row passes its GUID as the food key.
		assertEquals(online.getGUID(), view.getStringExtra("food"));
		FoodViewActivity food = Robolectric.buildActivity(FoodViewActivity.class, view).setup().get();
		ShadowLooper.idleMainLooper();
		// A good rating is sent to the server. The first await polls the server's search until the
		// food's rating is 1; the second polls the device's kept copy until it shows the same
		// count.
		food.findViewById(R.id.btn_rate_good).performClick();
		StandIn.await(() -> ServiceLocator.getService().searchForeignFoods("strudel", "en",
				CalorixApplication.getInstance().session.getKey(), 0, 10).get(0).getRating() == 1);
		StandIn.await(() -> CalorixApplication.getInstance().createMyDb().findForeignFoodByGuid(online.getGUID()).getRating() == 1);
	}

	@Test
	public void categoryHitOpensTheCategory() throws Exception {
		Intent intent = new Intent(CalorixApplication.getInstance(), FoodSearchResultsActivity.class)
				.putExtra(SearchManager.QUERY, "bread");
		FoodSearchResultsActivity activity = Robolectric.buildActivity(FoodSearchResultsActivity.class, intent).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// The query "bread" matches a category name, which appears as a row of its own.
		StandIn.await(() -> position(list, "Bread and cereals") >= 0);
		int p = position(list, "Bread and cereals");
		list.performItemClick(null, p, p);
		Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(DBViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Bread and cereals", opened.getStringExtra("category"));
		DBViewActivity category = Robolectric.buildActivity(DBViewActivity.class, opened).setup().get();
		ListView foods = category.findViewById(android.R.id.list);
		// The opened category loads asynchronously; the await holds until it lists at least one
		// row and the first row is a FoodInfo.
		StandIn.await(() -> foods.getAdapter() != null && foods.getAdapter().getCount() > 0
				&& foods.getAdapter().getItem(0) instanceof FoodInfo);
	}

	@Test
	public void unknownBarcodeOffersToCreateTheFood() throws Exception {
		publish("nora@example.com", "Rye crackers", "5900001");
		StandIn.signIn("otto@example.com", 1);
		Intent known = new Intent(CalorixApplication.getInstance(), FoodSearchBarcodeResultsActivity.class).putExtra("query", "5900001");
		FoodSearchBarcodeResultsActivity activity = Robolectric.buildActivity(FoodSearchBarcodeResultsActivity.class, known).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		// The known barcode is found online, since the published food exists only on the server.
		StandIn.await(() -> position(list, "Rye crackers") >= 0);

		Intent unknown = new Intent(CalorixApplication.getInstance(), FoodSearchBarcodeResultsActivity.class).putExtra("query", "123");
		activity = Robolectric.buildActivity(FoodSearchBarcodeResultsActivity.class, unknown).setup().get();
		// A barcode with no match offers a dialog after the lookup finishes, so the dialog is
		// polled for.
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent edit = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(FoodEditActivity.class.getName(), edit.getComponent().getClassName());
		// Accepting the offer opens FoodEditActivity with the scanned code prefilled in the
		// "barcode" extra.
		assertEquals("123", edit.getStringExtra("barcode"));

		// with the online search always on, the server is asked once: one offer
		UserProfile.getInstance().setAlwaysSearchOnline(true);
		// Counts dialogs shown so far, so that only the offers raised by the next lookup are
		// counted.
		int before = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(FoodSearchBarcodeResultsActivity.class, unknown).setup();
		StandIn.await(() -> ShadowDialog.getShownDialogs().size() > before);
		// Gives a second offer about half a second and ten looper passes to appear before the
		// count is checked, so an offer that arrives later would still be caught.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// Exactly one more dialog means the lookup with online search always on raised a single
		// offer.
		assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
	}
}
