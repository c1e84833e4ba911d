/*
 * Shows online results for a barcode passed in the "query" extra. The whole extras bundle,
 * including any "p_selected_date", is handed to FoodSearchBarcodeResultsFragment as its arguments.
 * The title is built from the online-results label and the query before super.onCreate runs. The
 * search key opens a new FoodSearchActivity with empty extras, so the diary day is not carried
 * over.
 */
package mobi.melvivex.calorix.ui.activity.search;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.search.FoodSearchBarcodeResultsFragment;

public class FoodSearchBarcodeResultsActivity extends BaseActivity {
	private static final String TAG = FoodSearchBarcodeResultsActivity.class.getSimpleName();

	private String query;
	private long logDate;
	
	public FoodSearchBarcodeResultsActivity() {
		super(R.string.title_search_barcode_results);
	}

	public void onCreate(Bundle savedInstanceState) {
		final Bundle params = getIntent().getExtras();
		
		if ( params != null ) {
			if ( params.containsKey("p_selected_date") ) {
				logDate = params.getLong("p_selected_date");
			}			
			// Without extras, query stays null.
			query = params.getString("query");
		}
		
		setTitle(getResources().getString(R.string.title_search_online_results) + ": " + query);
		
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.content_frame);
        
        FoodSearchBarcodeResultsFragment fragment = new FoodSearchBarcodeResultsFragment();
        fragment.setActivity(this);
        // A null bundle leaves the fragment with no arguments.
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
