/*
 * A content provider in which every operation only logs at error level and returns an empty
 * result: zero for delete and update, and null for getType, insert and query.
 */
package mobi.melvivex.calorix.service.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SyncProvider extends ContentProvider {

	@Override
	public int delete(Uri arg0, String arg1, String[] arg2) {
		Log.e("SyncProvider", "delete");
		return 0;
	}

	@Override
	public String getType(Uri arg0) {
				Log.e("SyncProvider", "getType");
		return null;
	}

	@Override
	public Uri insert(Uri arg0, ContentValues arg1) {
				Log.e("SyncProvider", "insert");
		return null;
	}

	@Override
	public boolean onCreate() {
				Log.e("SyncProvider", "onCreate");
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
				Log.e("SyncProvider", "query");
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
				Log.e("SyncProvider", "update");
		return 0;
	}

}
