package mobi.melvivex.calorix.util;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;

import com.androidquery.AQuery;

/**
 * An AQuery whose sync always uses the file cache and returns only after the callback has
 * completed.
 */
public class CachedQuery extends AQuery {
	@Override
	public <K> AQuery sync(AjaxCallback<K> callback){
		// keep the response in the file cache for a year and wait for the result
		callback.fileCache(true).expire(1000L*60*60*24*365);
		invoke(callback);
		callback.block();
		return this;
	}
	public CachedQuery(Context parent) {
		super(parent);
	}
}
