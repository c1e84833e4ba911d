package mobi.melvivex.calorix.util;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;

import query.ViewFinder;

/**
 * A ViewFinder whose loadCached always uses the file cache and returns only after the callback has
 * completed.
 */
public class CachedQuery extends ViewFinder {
	@Override
	public <K> ViewFinder loadCached(AjaxCallback<K> callback){
		// keep the response in the file cache for a year and wait for the result
		callback.fileCache(true).expire(1000L*60*60*24*365);
		invoke(callback);
		callback.block();
		return self();
	}
	public CachedQuery(Context parent) {
		super(parent);
	}
}
