/*
 * Shows the results of a text search whose query arrives under SearchManager.QUERY, as
 * FoodSearchActivity.doSearch(Intent) sends it. The title combines the results label and the
 * query, and the full extras bundle becomes the arguments of FoodSearchResultsFragment. Pressing
 * search opens a fresh FoodSearchActivity with empty extras, so the diary day is not passed on.
 */
package mobi.melvivex.calorix.ui.activity.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.search.FoodSearchResultsFragment;

public class FoodSearchResultsActivity extends BaseActivity {
	private static final String TAG = FoodSearchResultsActivity.class.getSimpleName();
	
	private String query;
	private long logDate;
	
	public FoodSearchResultsActivity() {
		super(R.string.title_search_results);
	}

	public void onCreate(Bundle savedInstanceState) {
		final Bundle params = getIntent().getExtras();
		
		if ( params != null ) {
			query = params.getString(SearchManager.QUERY);
			
			// logDate stays 0 when no diary day was sent.
			if ( params.containsKey("p_selected_date") )
				logDate = params.getLong("p_selected_date");
		}
		
		setTitle(getResources().getString(R.string.title_search_results) + ": " + query);
		
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.content_frame);
        
        FoodSearchResultsFragment fragment = new FoodSearchResultsFragment();
        fragment.setActivity(this);
        // The fragment reads the query and diary day from these same extras.
        fragment.setArguments(params);
        
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}	

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, FoodSearchActivity.class);
		Bundle extra = new Bundle();
		
		intent.putExtras(extra);
		startActivity(intent);
		
		// Returning true reports the search request as handled.
		return true;
	}	
}
