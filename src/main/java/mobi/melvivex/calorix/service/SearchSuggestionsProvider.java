/*
 * Supplies search suggestions. query() passes the typed text to a SyncManager food search and
 * turns each result into a suggestion row through buildRow(). A FoodInfo result carries its GUID
 * and the food view action. A DbItem result carries a key made from its database id and name, and
 * uses the folder view action. Deletes, inserts and updates are refused with
 * UnsupportedOperationException.
 */
package mobi.melvivex.calorix.service;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.text.DecimalFormat;

import mobi.melvivex.calorix.model.db.CalorixApplication;

import app.db.exercise.DbItem;
import app.db.exercise.FoodInfo;
import app.db.exercise.ItemGroup;
import app.db.exercise.NamedItem;
import app.db.exercise.SyncManager;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

	final static String TAG = SearchSuggestionsProvider.class.getSimpleName();
	public final static String AUTHORITY = SearchSuggestionsProvider.class
			.getName();
	/**
	 * The column order must match the arrays from buildRow(): id, first line, second line, intent
	 * extra data, intent action and shortcut id.
	 */
	private static final String[] PROJECTION = { BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
			SearchManager.SUGGEST_COLUMN_SHORTCUT_ID };

	/**
	 * These are the type codes for buildRow(). Any other code gives an empty extra and a plain
	 * ACTION_VIEW row.
	 */
	static final int FOOD = 0, FOLDER = 3;

	private Object[] buildRow(Integer id, String name, String details, int type,
			Object value, String shortcut) {
		String action = "";
		switch (type) {
		case FOOD:
			// The cast only checks that the value is a String and throws ClassCastException if it
			// is not.
			value = (String) value;
			action = "mobi.melvivex.calorix.food.VIEW";
			break;
		case FOLDER:
			value = (String) value;
			action = "mobi.melvivex.calorix.folder.VIEW";
			break;
		default:
			value = "";
			action = Intent.ACTION_VIEW;
			break;
		}

		return new Object[] { id, name, details, value, action, shortcut };
	}

	public SearchSuggestionsProvider() {
		// Registers this authority for the recent-queries store in two-line mode.
		setupSuggestions(AUTHORITY, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
				| SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] search,
			String sort) {
		// The search text arrives as the first selection argument. A null or empty term returns no
		// cursor at all, not an empty one.
		String query = search[0];
		if (query == null || query.length() == 0) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(PROJECTION);
		try {
			CalorixApplication content = CalorixApplication.getInstance();
			Context context = content.getContext();
			SyncManager syncManager = new SyncManager(context);
			NamedItem[] items = syncManager.searchFoods(query, 0, 10).toArray(new NamedItem[0]);
			// i becomes the _ID column. It also advances for results of neither type, so ids can
			// skip numbers.
			int i = 0;
			for (NamedItem item : items) {
				if(item instanceof FoodInfo)
				{
					FoodInfo food = (FoodInfo) item;
					cursor.addRow(buildRow(new Integer(i), food.getName(), food.getCategory(),
							     FOOD, food.getGUID(), Integer.toString(food.getId())));
				}			
				else if(item instanceof DbItem)
				{
					DbItem food = (DbItem) item;
					ItemGroup db = content.findDatabase(food.getDbId());
					// The pattern "###" prints the database id without fraction digits. For
					// example, id 12 and name "Apple" give "12Apple", which serves as both the
					// extra data and the shortcut id.
					DecimalFormat formatter = new DecimalFormat("###");
					String id = formatter.format(food.getDbId()) + food.getName();
					cursor.addRow(buildRow(new Integer(i), food.getName(),
							db.getName(), FOLDER, id, id));
				}
				i++;
			}
		} catch (Exception e) {
			// Any failure is logged, and the rows added before it are still returned.
			Log.e(TAG, "Failed to lookup " + query, e);
		}
		return cursor;
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		throw new UnsupportedOperationException();
	}
}
