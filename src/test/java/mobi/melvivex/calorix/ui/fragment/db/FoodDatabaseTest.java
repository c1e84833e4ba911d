/*
 * Robolectric tests that drive the food database screens: browsing a catalog through nested lists,
 * a food's detail view, creating and editing own foods, and renaming, moving, deleting and
 * bookmarking into own folders. The click and position helpers find list rows by the name of a
 * NamedItem. longPressAction hands a row's context action to the DBViewFragment in the content
 * frame and returns the newest dialog. The tests read and seed data through
 * CalorixApplication.getInstance().createMyDb(), and idle the main looper so posted UI work runs
 * before each assertion. Because each dialog is fetched as the latest one shown, the steps must
 * keep their order.
 */
package mobi.melvivex.calorix.ui.fragment.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.db.exercise.NamedItem;
import app.db.exercise.SyncManager;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.LauncherTest;
import mobi.melvivex.calorix.ui.activity.db.DBViewActivity;
import mobi.melvivex.calorix.ui.activity.db.FoodEditActivity;
import mobi.melvivex.calorix.ui.activity.db.FoodViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The food databases: browsing, a food's view and the own foods' editor. */
@RunWith(RobolectricTestRunner.class)
public class FoodDatabaseTest {

	/**
	 * Gives the row check to StandIn.await before looking the position up again and clicking. The
	 * position is passed as both position and id, with no row view. Idling the main looper
	 * afterwards lets the click's posted work, such as loading the next level, run before the
	 * caller goes on.
	 */
	private static void click(ListView list, String name) throws Exception {
		StandIn.await(() -> position(list, name) >= 0);
		int p = position(list, name);
		list.performItemClick(null, p, p);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns -1 while the list has no adapter yet, or when no row is a NamedItem with exactly
	 * this name. Rows of other types are skipped, and with duplicate names the first match wins.
	 */
	private static int position(ListView list, String name) {
		if (list.getAdapter() == null) {
			return -1;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof NamedItem && name.equals(((NamedItem) item).getName())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void browseACatalogDownToAFoodAndBack() throws Exception {
		// Opened with no extras, the view starts at a list that offers "Basic foods", and two
		// clicks lead down to the fruit category.
		DBViewActivity activity = Robolectric.buildActivity(DBViewActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		click(list, "Basic foods");
		click(list, "Fruit");
		StandIn.await(() -> position(list, "Banana") >= 0);
		// back pops to the catalog's categories
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		StandIn.await(() -> position(list, "Vegetables") >= 0);
		click(list, "Vegetables");
		click(list, "Carrot");
		// Clicking a food row starts FoodViewActivity rather than opening another level; the
		// food's catalog key travels as a string extra.
		Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(FoodViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("int:700100", view.getStringExtra("food"));
	}

	@Test
	public void foodViewShowsNameAndNutrients() throws Exception {
		// Catalog foods are addressed by string keys of the form "int:<number>"; this key must
		// resolve to the food named Banana.
		Intent intent = new Intent(CalorixApplication.getInstance(), FoodViewActivity.class).putExtra("food", "int:700001");
		FoodViewActivity activity = Robolectric.buildActivity(FoodViewActivity.class, intent).setup().get();
		// setup alone is not enough: the name and nutrient views are only filled once the posted
		// work has run.
		ShadowLooper.idleMainLooper();
		assertEquals("Banana", ((TextView) activity.findViewById(R.id.food_view_name)).getText().toString());
		// Gathers the text of every view under the decor view; the check then passes if any shown
		// text contains "105".
		List<String> shown = LauncherTest.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(shown.toString(), shown.toString().contains("105")); // one medium banana, 118 g
		// a food without a barcode has no barcode line
		assertEquals(View.GONE, activity.findViewById(R.id.barcode_pane).getVisibility());
	}

	@Test
	public void ownFoodIsCreatedInTheEditor() throws Exception {
		// Starting the editor with no extras gives a new, empty food.
		FoodEditActivity activity = Robolectric.buildActivity(FoodEditActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.food_edit_input_name)).setText("Granola");
		// the scanner app and the gallery answer with their result intents
		activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4000001").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		// The second result uses request code 999 and a content URI; the saved food must then
		// report that URI as its picture.
		activity.onActivityResult(999, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Saving both stores the food and finishes the editor. The scanned code "4000001" is how
		// the food is found again afterwards.
		assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.menu_food_save));
		Food saved = CalorixApplication.getInstance().createMyDb().findFoodByBarcode("4000001");
		assertNotNull(saved);
		assertEquals("Granola", saved.getName());
		assertEquals("content://media/external/images/media/7", saved.getPicture());
		assertTrue(activity.isFinishing());

		// synced: the picture is uploaded and served by the food's guid
		String me = StandIn.signIn("cook" + System.nanoTime() + "@x.test", 1).getUserId();
		// Encodes an 8×8 bitmap as PNG bytes and serves them for the picture URI through the
		// shadow content resolver, so the sync has image data to read.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 90, png);
		Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(Uri.parse(saved.getPicture()),
				() -> new ByteArrayInputStream(png.toByteArray()));
		new SyncManager(activity).runSync();
		// The picture is fetched as "<userId>:<created time>" through the "/a?t=uf" endpoint; a
		// 200 response shows the sync uploaded it.
		HttpURLConnection image = (HttpURLConnection) new URL(
				StandIn.url() + "/a?t=uf&guid=" + me + ":" + saved.getCreated()).openConnection();
		assertEquals(200, image.getResponseCode());

		// a value with hundredths keeps them through the value picker
		FoodEditActivity again = Robolectric.buildActivity(FoodEditActivity.class).setup().get();
		// The fragment is read from the content frame so the test can reach its pickers and its
		// food directly.
		FoodEditFragment fragment = (FoodEditFragment) again.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		((View) fragment.proteinTextView.getParent()).performClick();
		fragment.mPickInteger.getTextEditor().setText("12");
		// The whole part 12 and a decimal of 5 give 12 + 5/100 = 12.05. The 0.001 tolerance tells
		// this apart from 12.5, so the decimal picker is checked to count hundredths.
		fragment.mPickDecimal.setCurrent(5);
		((AlertDialog) ShadowAlertDialog.getLatestDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(12.05f, fragment.food.getProtein(), 0.001f);
	}

	/** Picks an action from a row's long-press menu and returns the dialog it opens. */
	private static AlertDialog longPressAction(DBViewActivity activity, ListView list, String rowText, int action)
			throws Exception {
		// Waits for the row first, because the row's position is what selects the menu item that
		// is passed on.
		StandIn.await(() -> position(list, rowText) >= 0);
		((DBViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
				.onContextItemSelected(StandIn.rowMenuItem(action, position(list, rowText)));
		// The chosen action opens its dialog in posted work; idling first makes the dialog
		// returned the one this action opened.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void ownFolderIsRenamedMovedAndDeleted() throws Exception {
		// Both folders are created under the root, named by the empty string, before the view
		// opens, so they appear in its first list.
		CalorixApplication.getInstance().createMyDb().createFolder("", "Snacks");
		CalorixApplication.getInstance().createMyDb().createFolder("", "Sweets");
		Intent intent = new Intent(CalorixApplication.getInstance(), DBViewActivity.class).putExtra("db", -200);
		DBViewActivity activity = Robolectric.buildActivity(DBViewActivity.class, intent).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		StandIn.await(() -> position(list, "Snacks") >= 0);

		AlertDialog rename = longPressAction(activity, list, "Snacks", R.id.btn_edit);
		((EditText) rename.findViewById(R.id.input_name)).setText("Nuts");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for both names, so the rename is known to have taken effect without touching the
		// other folder.
		StandIn.await(() -> position(list, "Nuts") >= 0 && position(list, "Sweets") >= 0);
		// a name another folder has is refused, and the folder keeps its own
		rename = longPressAction(activity, list, "Nuts", R.id.btn_edit);
		((EditText) rename.findViewById(R.id.input_name)).setText("Sweets");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.dialog_edit_folder_already_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(position(list, "Nuts") >= 0);

		AlertDialog selector = longPressAction(activity, list, "Nuts", R.id.btn_move);
		// Index 1 in the move picker selects the target folder; the neutral button confirms the
		// move.
		Shadows.shadowOf((ListView) selector.findViewById(android.R.id.list)).performItemClick(1); // Sweets
		selector.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		StandIn.await(() -> position(list, "Nuts") < 0 && position(list, "Sweets") >= 0);
		// The moved folder is found by its path, parent name and own name joined with "/".
		assertNotNull(CalorixApplication.getInstance().createMyDb().findByName("Sweets/Nuts"));

		// Sweets holds Nuts by now, and the test expects Sweets to leave the list once the delete
		// is confirmed.
		longPressAction(activity, list, "Sweets", R.id.btn_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.await(() -> position(list, "Sweets") < 0);
	}

	@Test
	public void ownFoodIsEditedMovedAndDeleted() throws Exception {
		CalorixApplication.getInstance().createMyDb().createFolder("", "Breakfast");
		CalorixApplication.getInstance().createMyDb().createFolder("", "Lunch");
		// The "category" extra names the folder the new food is saved into, so the food appears
		// under Breakfast.
		FoodEditActivity editor = Robolectric.buildActivity(FoodEditActivity.class, new Intent(CalorixApplication.getInstance(),
				FoodEditActivity.class).putExtra("category", "Breakfast")).setup().get();
		((EditText) editor.findViewById(R.id.food_edit_input_name)).setText("Muesli");
		((EditText) editor.findViewById(R.id.food_edit_input_barcode)).setText("4000002");
		Shadows.shadowOf(editor).clickMenuItem(R.id.menu_food_save);

		Intent intent = new Intent(CalorixApplication.getInstance(), DBViewActivity.class).putExtra("db", -200);
		DBViewActivity activity = Robolectric.buildActivity(DBViewActivity.class, intent).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		click(list, "Breakfast");
		StandIn.await(() -> position(list, "Muesli") >= 0);
		Food muesli = CalorixApplication.getInstance().createMyDb().findFoodByBarcode("4000002");

		longPressAction(activity, list, "Muesli", R.id.btn_edit);
		Intent edit = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(FoodEditActivity.class.getName(), edit.getComponent().getClassName());
		// For own foods the editor gets the database id as an int extra, unlike the string keys
		// used for catalog foods.
		assertEquals(muesli.getId(), edit.getIntExtra("food", 0));
		// a food kept without measures, as a sync brings one, is saved with the editor's 100 g measure
		Food porridge = new Food();
		porridge.setName("Porridge");
		CalorixApplication.getInstance().createMyDb().createFood(porridge, null);
		// Copies the started intent and replaces only the food id, so this editor opens the bare
		// food instead of Muesli.
		FoodEditActivity editing = Robolectric.buildActivity(FoodEditActivity.class, new Intent(edit).putExtra("food", porridge.getId())).setup().get();
		((EditText) editing.findViewById(R.id.food_edit_input_name)).setText("Oat porridge");
		Shadows.shadowOf(editing).clickMenuItem(R.id.menu_food_save);
		Food saved = CalorixApplication.getInstance().createMyDb().findFoodById(porridge.getId());
		assertEquals("Oat porridge", saved.getName());
		assertEquals(4, saved.getMeasure());

		AlertDialog selector = longPressAction(activity, list, "Muesli", R.id.btn_move);
		Shadows.shadowOf((ListView) selector.findViewById(android.R.id.list)).performItemClick(1); // Lunch
		selector.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		StandIn.await(() -> position(list, "Muesli") < 0);
		// The food is looked up again by barcode, since only a fresh read shows the folder id the
		// move wrote.
		assertEquals("Lunch", CalorixApplication.getInstance().createMyDb().findFolderById(
				CalorixApplication.getInstance().createMyDb().findFoodByBarcode("4000002").getFolder()).getName());

		// After the move the list still shows Breakfast's contents; back returns to the root so
		// Lunch can be opened.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		StandIn.await(() -> position(list, "Lunch") >= 0);
		click(list, "Lunch");
		StandIn.await(() -> position(list, "Muesli") >= 0);
		longPressAction(activity, list, "Muesli", R.id.btn_delete).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling before waiting lets the delete's posted work run; the null lookup by barcode then
		// shows the food is gone from the store, not only from the list.
		ShadowLooper.idleMainLooper();
		StandIn.await(() -> position(list, "Muesli") < 0);
		assertEquals(null, CalorixApplication.getInstance().createMyDb().findFoodByBarcode("4000002"));
	}

	@Test
	public void catalogFoodIsBookmarkedIntoANewFolderAndRemoved() throws Exception {
		Intent intent = new Intent(CalorixApplication.getInstance(), FoodViewActivity.class).putExtra("food", "int:700001");
		FoodViewActivity activity = Robolectric.buildActivity(FoodViewActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// A catalog food is bookmarked by its GUID, which is later used to look the bookmark up by
		// its target.
		String guid = CalorixApplication.getInstance().getFoodByKey("int:700001").getGUID();

		// the folder picker opens at the root, where a new folder is made and picked
		Shadows.shadowOf(activity).clickMenuItem(R.id.menu_add_bookmark);
		// The selector is kept in a variable because the name dialog opened next becomes the
		// latest dialog, and the selector's neutral button is still needed after it.
		AlertDialog selector = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		selector.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.input_name)).setText("Favourites");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the selector only after the name dialog closes picks the folder just made;
		// the bookmark's folder is then checked by its name.
		selector.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Favourites", CalorixApplication.getInstance().createMyDb().findFolderById(
				CalorixApplication.getInstance().createMyDb().findNoteByTarget(guid).getFolder()).getName());

		// Removal is checked through the same GUID lookup, which now finds nothing.
		Shadows.shadowOf(activity).clickMenuItem(R.id.menu_remove_bookmark);
		assertEquals(null, CalorixApplication.getInstance().createMyDb().findNoteByTarget(guid));

		// a bookmark whose food is not here shows as unknown, without nutrients
		Bookmark lost = new Bookmark();
		lost.setName("Lost");
		lost.setTarget("ext:gone");
		CalorixApplication.getInstance().createMyDb().createNote(lost, CalorixApplication.getInstance().createMyDb().findByName("Favourites"));
		DBViewActivity own = Robolectric.buildActivity(DBViewActivity.class, new Intent(CalorixApplication.getInstance(),
				DBViewActivity.class).putExtra("db", -200)).setup().get();
		ListView list = own.findViewById(android.R.id.list);
		click(list, "Favourites");
		StandIn.await(() -> position(list, "Lost") >= 0);
		// Builds the row with no view to recycle, so its contents come only from the adapter's
		// data for that position.
		View row = list.getAdapter().getView(position(list, "Lost"), null, list);
		assertEquals("unknown", ((TextView) row.findViewById(R.id.bookmark_name)).getText().toString());
		for (int nutrient : new int[] { R.id.calories, R.id.carb, R.id.fat, R.id.protein }) {
			assertEquals(View.GONE, row.findViewById(nutrient).getVisibility());
		}
	}
}
