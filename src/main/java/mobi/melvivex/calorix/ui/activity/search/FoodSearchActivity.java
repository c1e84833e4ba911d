/*
 * Entry screen for finding foods. When launched with a search, food-view, folder-view or view
 * action, it only forwards the request to the matching screen. A plain launch instead wires a
 * search box with live suggestions, plus voice search, barcode scan, browse and recent buttons.
 * Each keystroke starts a background thread that queries SyncManager.searchFoods; the results are
 * posted to the UI thread and dropped if the text has changed in the meantime. returnRes then
 * refreshes the list and sets its click handler. A diary day read from "p_selected_date" in
 * onCreate is forwarded on every outgoing intent when it is positive.
 */
package mobi.melvivex.calorix.ui.activity.search;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.activity.db.DBViewActivity;
import mobi.melvivex.calorix.ui.activity.db.FoodEditActivity;
import mobi.melvivex.calorix.ui.activity.db.FoodViewActivity;
import mobi.melvivex.calorix.ui.activity.log.RecentFoodActivity;
import mobi.melvivex.calorix.ui.adapters.DBEntityAdapter;
import mobi.melvivex.calorix.ui.list.NoItemsRow;

import app.db.exercise.DbItem;
import app.db.exercise.ItemGroup;
import app.db.exercise.NamedItem;
import app.db.exercise.SyncManager;

public class FoodSearchActivity extends BaseActivity {
	private static final String TAG = FoodSearchActivity.class.getSimpleName();
	
	/**
	 * Zero means no diary day was given. Only positive values are forwarded.
	 */
	private long logDate;
	
	EditText searchText;
	ImageButton searchButton;
	ImageButton searchVoiceButton;
	/**
	 * Last scanned barcode, read later by the buttons of the barcode dialog.
	 */
	String scanedContents;
	Button scanButton;
	Button recentButton;
	Button browseButton;
	private DBEntityAdapter adapter;

	private ListView suggestList;
	private Runnable viewSuggestions;
	/**
	 * Replaced only on the UI thread. The click listener indexes into it by row id.
	 */
	ArrayList<NamedItem> suggestionResults;
	
	public FoodSearchActivity() {
		super(R.string.search_title);
	}

	private void browse() {
		Intent intent = new Intent(this, DBViewActivity.class);
		
		if ( logDate > 0 ) {
			intent.putExtra("p_selected_date", logDate);
		}
		startActivity(intent);
	}

	/**
	 * Reuses this activity's own intent. doSearch(Intent) reads the intent's data string before
	 * the QUERY extra, so any data URI on the launching intent takes precedence over this query.
	 */
	private void doSearch(String query) {
		final Intent intent = getIntent();
		
		Bundle extra = new Bundle();
		extra.putString(SearchManager.QUERY, query);
		
		if ( logDate > 0 ) {
			extra.putLong("p_selected_date", logDate);
		}
		
		intent.putExtras(extra);
		doSearch(intent);
	}

	/**
	 * Passes the food's key (its GUID) under "food". finish() drops this screen, so back skips the
	 * search.
	 */
	private void doView(app.db.exercise.FoodInfo food) {
		Intent intent = new Intent(this, FoodViewActivity.class);

		Bundle extra = new Bundle();
		extra.putString("food", food.getGUID());
		
		if ( logDate > 0 ) {
			extra.putLong("p_selected_date", logDate);
		}
		
		intent.putExtras(extra);
		startActivity(intent);
		finish();		
	}

	
	private void recent(){
		Intent intent = new Intent(this, RecentFoodActivity.class);
		
		if ( logDate > 0 ) {
			intent.putExtra("p_selected_date", logDate);
		}
		startActivity(intent);
	}

	private void scan() {
    	IntentIntegrator scanIntegrator = new IntentIntegrator(this);
    	scanIntegrator.initiateScan();
	}
	
	private void search() {
		String query = searchText.getText().toString();

		// The same two-character minimum applies to suggestions: "a" shows a toast, while "ap"
		// searches.
		if ( query.length() < 2 ) {
			Toast t = Toast.makeText(this, R.string.search_too_few_characters, Toast.LENGTH_LONG);
			t.show();
		} else {
			doSearch(query);
		}
	}
	
	private void searchVoice() {
		Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );

		intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
		intent.putExtra( RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.voice_recognition_msg) );
		// The literal 1234 must match the check in onActivityResult.
		startActivityForResult( intent, 1234 );
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every other result is treated as a possible barcode scan.
		if ( requestCode == 1234 && resultCode == RESULT_OK ) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			
			final String[] items = new String[ matches.size() ];
			
			int index = 0;
			for ( String m : matches ) {
				items[index++] = m;
			}
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.search_voice_perhaps_you_had_in_mind);
	        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String item = items[which];
					
					doSearch(item);
				}
			});
	        AlertDialog alert = builder.create();
	        alert.show();
	        
		} else {
	     	// IntentIntegrator returns null for results that are not scans, and the contents are
	     	// null when the scan is cancelled.
	     	IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	
	    	if (scanningResult != null) {
	    	  scanedContents = scanningResult.getContents();
	    	  if ( scanedContents != null ) {
	    		  try {
	    			  // A barcode found in the local database opens that food directly. An unknown
	    			  // barcode offers three choices: close, add a new food, or search online.
	    			  Food food = CalorixApplication.getInstance().createMyDb().findFoodByBarcode(scanedContents);
	    			  
	    			  if ( food != null ) {
			    		  Intent viewFoodIntent = new Intent(this, FoodViewActivity.class);
			    		  Bundle bundle = new Bundle();
			    		  
			    		  // As doView does, this passes the GUID as a String under "food", here
			    		  // together with the folder.
			    		  bundle.putString("food", food.getGUID());
			    		  bundle.putInt("folder", food.getFolder());
			    		  
			    		  if ( logDate > 0 ) {
			    			  bundle.putLong("p_selected_date", logDate);
			    		  }
			    		  
			    		  viewFoodIntent.putExtras(bundle);
			    		  startActivity(viewFoodIntent);
	    			  } else {
	    				  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    				  LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    				  View layout = inflater.inflate(R.layout.dialog_search_by_barcode, (ViewGroup) findViewById(R.id.layout_root));
	    				  builder.setView(layout);
	    				  builder.setTitle(R.string.search_by_barcode);
	    				  
	    				  final AlertDialog dialog = builder.show();

	    				  Button buttonClose = (Button)layout.findViewById(R.id.btn_close);
	    				  buttonClose.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});  
	    				  
	    				  Button buttonAdd  = (Button)layout.findViewById(R.id.btn_add);
	    				  buttonAdd.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();

								// The new food screen receives the scanned barcode under
								// "barcode", but not the diary day.
								Intent food_add_new = new Intent(FoodSearchActivity.this.getApplicationContext(), FoodEditActivity.class);
								Bundle bundle = new Bundle();
								
								bundle.putString("barcode", FoodSearchActivity.this.scanedContents);
								food_add_new.putExtras(bundle);
	
								startActivity(food_add_new);						
							}
						});

	    				  Button buttonSearch  = (Button)layout.findViewById(R.id.btn_search_online);
	    				  buttonSearch.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Online barcode search needs an account, so without one the user
								// is sent to sign in.
								if ( !AccountAuthenticatorService.hasAccount(getApplicationContext()) ) {
									Intent intent = new Intent(FoodSearchActivity.this.getApplicationContext(), SigninActivity.class);
									Bundle extra = new Bundle();
					
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtras(extra);
									startActivity(intent);
								} else {							
									// FoodSearchBarcodeResultsActivity reads the barcode from
									// "query".
									Intent scan_intent = new Intent(FoodSearchActivity.this.getApplicationContext(), FoodSearchBarcodeResultsActivity.class);
									Bundle bundle = new Bundle();
									
									bundle.putString("query", FoodSearchActivity.this.scanedContents);
								
									if ( logDate > 0 ) {
										bundle.putLong("p_selected_date", logDate);
									}
									
									scan_intent.putExtras(bundle);
									startActivity(scan_intent);
								}
							}
						});  
	    			  }
	    		  } catch (SQLException sqle) {
	    			  // A database failure is only printed, and no screen opens.
	    			  sqle.printStackTrace();
	    		  }
	    	  }
	    	}			
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle params = getIntent().getExtras();
		
		setContentView(R.layout.search_activity);
		
		if ( params != null ) {
			// A missing key leaves logDate at 0.
			logDate = params.containsKey("p_selected_date") ? params.getLong("p_selected_date") : 0l;
		}
		
		final Intent intent = getIntent(); 
		String action = intent.getAction();
		
		// Only the final branch sets up the views. In the other branches the search box, buttons
		// and adapter stay null, and doView and doViewFolder close this screen.
		if ( Intent.ACTION_SEARCH.equals(action) ) {
			doSearch(intent);
		} else if ( "mobi.melvivex.calorix.food.VIEW".equals(action) ) {
			doView(intent);
		} else if ( "mobi.melvivex.calorix.folder.VIEW".equals(action) ) {
			doViewFolder(intent);
		} else if ( Intent.ACTION_VIEW.equals(action) ) {
			doView(intent);
		} else {
	        searchText = (EditText) findViewById(R.id.search_src_text);
	        searchText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(final CharSequence s, int start, int before, int count) {
					// Each text change starts its own thread. Results for text that is no longer
					// in the box are dropped in searchSuggestions.
					final String queryString = s.toString();
					viewSuggestions = new Runnable() {
						
						@Override
						public void run() {
							searchSuggestions(queryString);
						}
					};
					Thread thread = new Thread(null, viewSuggestions, "CalorixBackground");
					thread.start();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
	        
	        suggestList = (ListView)findViewById(R.id.search_suggest_list);
	        
	        searchButton = (ImageButton) findViewById(R.id.btn_search);
	        searchButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					search();
				}
			});

	        searchVoiceButton = (ImageButton) findViewById(R.id.btn_search_voice);
			
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH ), 0);
			// Without any activity that handles speech recognition, the voice button is disabled
			// and gets no listener.
			if (activities.size() == 0 ) {
				searchVoiceButton.setEnabled(false);
			} else {
				searchVoiceButton.setOnClickListener(new OnClickListener() {
				
					@Override
					public void onClick(View v) {
						searchVoice();
					}
				});
			}
			
	        browseButton = (Button) findViewById(R.id.btn_browse);
	        browseButton .setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					browse();
				}
			});
			
	        recentButton = (Button) findViewById(R.id.btn_recent);
	        recentButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					recent();
				}
			});
			
	        scanButton = (Button) findViewById(R.id.btn_scan);
			scanButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					scan();
				}
			});

	        // searchSuggestions fills this adapter and returnRes refreshes it.
	        adapter = new DBEntityAdapter(this, true);
	        suggestList.setAdapter(adapter);
		}
	}

	@Override
	public void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		
		final String action = intent.getAction();
		final String query = intent.getStringExtra(SearchManager.QUERY);
		
		// Uses the same dispatch as onCreate but sets up no views. logDate keeps the value read in
		// onCreate.
		Log.d(TAG, "Query string: "+query);
		
		if ( Intent.ACTION_SEARCH.equals(action) ) {
			doSearch(intent);
		} else if ( "mobi.melvivex.calorix.food.VIEW".equals(action) ) {
			doView(intent);
		} else if ( "mobi.melvivex.calorix.folder.VIEW".equals(action) ) {
			doViewFolder(intent);
		} else if ( Intent.ACTION_VIEW.equals(action) ) {
			doView(intent);
		} else {
			Log.d(TAG, "Create intent NOT from search");
		}
	}
	
	/**
	 * The query comes from the intent's data string, or from the QUERY extra when there is no
	 * data, and is forwarded to FoodSearchResultsActivity.
	 */
	private void doSearch(Intent intent) {		
		String query = intent.getDataString();
		if ( query == null ) query = intent.getStringExtra(SearchManager.QUERY);
		
		Intent new_intent = new Intent(this, FoodSearchResultsActivity.class);

		Bundle params = new Bundle();
		if ( logDate > 0 ) {
			params.putLong("p_selected_date", logDate);
		}
		
		params.putString(SearchManager.QUERY, query);
		new_intent.putExtras(params);
		
		startActivity(new_intent);
	}

	private void doView(Intent intent) {
		Intent intent_food = new Intent(this, FoodViewActivity.class);

		Bundle extra = new Bundle();
		// EXTRA_DATA_KEY holds the food's key ("int:", "dev:" or "ext:"), as
		// SearchSuggestionsProvider writes it.
		extra.putString("food", intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
		
		if ( logDate > 0 ) {
			extra.putLong("p_selected_date", logDate);
		}

		intent_food.putExtras(extra);
		startActivity(intent_food);
		// finish() closes this screen, so back returns past the search.
		finish();
	}

	/**
	 * The group's id is passed as the database, with a null category, so the browser opens at that
	 * database's root.
	 */
	private void doView(ItemGroup category) {
		startActivity(browseIntent(this, category.getId(), null, logDate));
	}
	
	/**
	 * Opens the item's category by name inside its database.
	 */
	private void doView(DbItem item) {
		doView(item.getDbId(), item.getName());
	}

	/**
	 * A folder's suggestion: EXTRA_DATA_KEY holds its database's id followed by its name, as
	 * SearchSuggestionsProvider writes it.
	 */
	private void doViewFolder(Intent intent) {
		// The longest matching id prefix wins. For example, with databases 1 and 12 and data
		// "12Fruits", "1" matches first but "12" replaces it, so the folder opened is "Fruits" in
		// database 12. When nothing matches, this screen stays open.
		String data = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
		ItemGroup match = null;
		String matchId = "";
		for (ItemGroup db : CalorixApplication.getInstance().getDatabases()) {
			// The "###" pattern formats the id as plain digits with no grouping, for example 12
			// becomes "12".
			String id = new java.text.DecimalFormat("###").format(db.getId());
			if (data.startsWith(id) && id.length() > matchId.length()) {
				match = db;
				matchId = id;
			}
		}
		if (match != null) {
			doView(match.getId(), data.substring(matchId.length()));
			finish();
		}
	}

	private void doView(int db, String category) {
		startActivity(browseIntent(this, db, category, logDate));
	}

	/**
	 * Opens the food databases at the database db and its category (a null category: the
	 * database's root), picking for the diary day logDate when it is positive.
	 */
	public static Intent browseIntent(Context context, int db, String category, long logDate) {
		Intent intent = new Intent(context, DBViewActivity.class);
		intent.putExtra("db", db);
		intent.putExtra("category", category);
		if ( logDate > 0 ) {
			intent.putExtra("p_selected_date", logDate);
		}
		return intent;
	}
	

	/**
	 * Runs on the UI thread after each accepted batch of suggestions and sets the click listener
	 * again each time.
	 */
	protected Runnable returnRes = new Runnable() {
		
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
			
			suggestList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row id is used as the index, so adapter ids must match positions in
					// suggestionResults.
					NamedItem item = suggestionResults.get((int)id);
					Log.d("Click", "("+id+")-("+position+") "+item.getName());
					
					// Placeholder row for an empty result, ignored on click.
					if ( item instanceof NoItemsRow ) {
						return;
					} else if ( item.isCategory() ) {
						if ( item instanceof ItemGroup ) {
							doView((ItemGroup)item);
						} else {
							doView((DbItem)item);
						}
					} else if (item instanceof app.db.exercise.FoodInfo ) {
						doView( (app.db.exercise.FoodInfo)item );
					}
				}
			});				
		}
	};
		
	private void searchSuggestions(final String query) {
		int length = query.length();
		final ArrayList<NamedItem> found = new ArrayList<NamedItem>();
		// A query shorter than two characters yields an empty list, which clears the suggestions.
		if ( length >= 2 ) {
			found.addAll(new SyncManager(this).searchFoods(query, 0, 10));
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Drops stale results. For example, if a thread started for "ap" finishes after
				// the box already reads "app", its list is discarded.
				if ( !query.equals(searchText.getText().toString()) ) {
					return;
				}
				suggestionResults = found;
				adapter.clear();
				for ( NamedItem item : found ) {
					adapter.add(item);
				}
				returnRes.run();
			}
		});
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);	
		
	}	
}
