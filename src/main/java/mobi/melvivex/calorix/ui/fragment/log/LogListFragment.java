/*
 * Shows one day's diary entries together with a summary of nutrient totals measured against the
 * user's nutrient settings. onCreateView inflates the layout and builds one stat row view per
 * nutrient setting, kept in nutrientStatMap and served by NutrientStatsListAdapter. Each onResume
 * starts a background thread that runs getItems to load the day's entries. The result is handed to
 * the main thread, where returnRes picks a flat or meal-grouped list, binds its adapter and click
 * handlers, and then calls updateDayStats to fill the stat rows and the day totals. Context-menu
 * actions edit, copy or delete an entry, but entries whose food GUID starts with "fit:" only get a
 * read-only notice.
 */
package mobi.melvivex.calorix.ui.fragment.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import app.db.exercise.LogStore;
import app.db.exercise.StatsRepository;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.log.CalendarActivity;
import mobi.melvivex.calorix.ui.activity.log.LogEditActivity;
import mobi.melvivex.calorix.util.DisplayUtils;

import needle.Needle;

public final class LogListFragment extends Fragment {
	/**
	 * Tag used for error logging in the constructor and in updateDayStats.
	 */
	private static final String TAG = "LogList";
	
    /**
     * Bundle key under which onSaveInstanceState stores the day as epoch milliseconds and
     * onCreateView reads it back.
     */
    private static final String KEY_CONTENT = "LogList";
    /**
     * Day's entries, replaced as a whole on the main thread after each load; after getItems it
     * holds at least one element. LogRecordAdapter wraps this same list, so a later load needs a
     * new adapter.
     */
    private ArrayList<DiaryEntry> items;
    
    /**
     * Four settings loaded by type code in the constructor; any of them stays null if loading
     * fails, and the row adapters then fall back to resource colours.
     */
    NutrientSetting calorieSettings;
    NutrientSetting carbsSettings;
    NutrientSetting fatSettings;
    NutrientSetting proteinSettings;
    
    /**
     * True when the profile uses meals or any loaded entry has a non-empty meal; it selects
     * between the expandable list and the flat list.
     */
    private boolean expandable;
    /**
     * Context for adapters, dialogs and intents, set in onAttach and replaceable through
     * setActivity.
     */
    private Activity activity;
    
    /**
     * Day whose entries are listed; newInstance never leaves it null, and a restored instance
     * state overrides it.
     */
    private Date date;
    /**
     * Root of the inflated layout; updateDayStats finds the summary views here, so it must not run
     * before onCreateView.
     */
    ViewGroup viewRoot;
    

	/**
	 * Log store fetched in onCreateView; getItems skips the query and shows a single blank entry
	 * while this is null.
	 */
	LogStore db;
    /**
     * Entry chosen through the context menu; the delete dialog reads it again when its button is
     * pressed, not when the dialog opens.
     */
    DiaryEntry selectedLogRecord;
    
    private LogRecordAdapter adapter;
	private ExpLogRecordAdapter expAdapter;
	private ListView listView;
	private ExpandableListView expListView;
	
    OnDaysChangeListener onDaysChangeListener;
    
    /**
     * Maps a nutrient type to the stat row view built for it in onCreateView. The adapter returns
     * these exact views instead of recycling, and updateDayStats writes the values into them.
     */
    HashMap<Integer, View> nutrientStatMap = new HashMap<Integer, View>();
    /**
     * Backing list of NutrientStatsListAdapter, with one Nutrient per setting in sorted setting
     * order.
     */
    List<Nutrient> nutrientStatItems = new ArrayList<Nutrient>();
    
    
    /**
     * Loads the calorie, protein, fat and carb settings by type codes 0, 1, 2 and 3 in that order.
     * A SQLException is logged, and the settings not yet loaded stay null.
     */
    public LogListFragment() {
    	StatsRepository statsRepository = CalorixApplication.getInstance().getNutrientSettingsDb();
        try {
    	    this.calorieSettings = statsRepository.findByType(0);
    	    this.proteinSettings = statsRepository.findByType(1);
    	    this.fatSettings = statsRepository.findByType(2);
    	    this.carbsSettings = statsRepository.findByType(3);
        } catch (SQLException e) {
        	Log.e(TAG, "Couldn't load calories settings", e);
        }
    }

    /**
     * Creates the fragment for a day; a null date becomes the current moment.
     */
    public static LogListFragment newInstance(Date date) {
        LogListFragment f = new LogListFragment();

        f.date = date;
        
        if (f.date == null) {
        	f.date = new Date();
        }
        
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      	db = CalorixApplication.getInstance().getLogStore();

      	// A saved day takes precedence over the one given to newInstance, so a recreated fragment
      	// keeps showing the same day.
      	if (savedInstanceState!=null) {
            if (savedInstanceState.containsKey(KEY_CONTENT)) {
            	date = new Date(savedInstanceState.getLong(KEY_CONTENT));
            }
        }
    	
    	// The layout is inflated with no parent, so no layout params come from a container and
    	// match_parent is set explicitly on the next line.
    	viewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_log_list, null);
    	viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	
        expListView = (ExpandableListView) viewRoot.findViewById(R.id.expList);

        this.listView = (ListView) viewRoot.findViewById(android.R.id.list);
        
        List<NutrientSetting> items = CalorixApplication.getInstance().getNutrientSettingsDb().listAll();
        // Sorts by NutrientSetting's natural ordering through a raw cast; this order becomes the
        // order of the stat rows.
        Collections.sort((List) items);
        
        Nutrient item;
        // A page's view is made again when it is paged back to: the rows are listed anew.
        nutrientStatItems.clear();
        
        // Builds one row view per setting and labels only the name here; the numbers and colours
        // are filled in later by updateDayStats.
        for(NutrientSetting one : items) {
        	item = new Nutrient();
        	item.setType(one.getType());
        	
        	ViewGroup convertView = (ViewGroup)inflater.inflate(R.layout.list_item_log_nutrient_stat, null);
        	
            TextView nameLabel = (TextView) convertView.findViewById(R.id.name);
            nameLabel.setText(Nutrient.getNutrientLabel(item));
            
        	// Rows are keyed by the type as an int. Two settings with the same type would share
        	// the later view, while both would still be added to the list.
        	nutrientStatMap.put((int) one.getType(), convertView);

        	nutrientStatItems.add(item);
        }
        
        ListView statItemList = (ListView) viewRoot.findViewById(R.id.stat_item_list);
        // activity is already set here, because onAttach runs before onCreateView in the fragment
        // lifecycle.
        statItemList.setAdapter(new NutrientStatsListAdapter(activity));
        
        return viewRoot;
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	this.activity = activity;
    }

    /**
     * Adapter over nutrientStatItems that ignores convertView and returns the prebuilt row for
     * each nutrient type, relabelling its name and measure on every call. A position past the end
     * of the list gets the not-found layout.
     */
    public class NutrientStatsListAdapter extends ArrayAdapter<Nutrient> {
    	
        public NutrientStatsListAdapter(Context context) {
            super(context, R.layout.list_item_log_nutrient_stat, nutrientStatItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			Nutrient nutrientSettings = null;

			if (nutrientStatItems.size() > position) {
				nutrientSettings = nutrientStatItems.get(position);
			}

			if (nutrientSettings != null) {

				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Reusing the mapped view keeps the values that updateDayStats wrote, which a
				// freshly inflated or recycled view would lose.
				convertView = nutrientStatMap.get(nutrientSettings.getType());

				TextView nameLabel = (TextView) convertView.findViewById(R.id.name);
				if (nameLabel != null) {
					nameLabel.setText(Nutrient.getNutrientLabel(nutrientSettings));
				}
				TextView measureLabel = (TextView) convertView.findViewById(R.id.measure);
				if (measureLabel != null) {
					// The ", " prefix makes the measure read as a suffix after the name label.
					measureLabel.setText(", " + getString(Nutrient.getMeasureLabel(nutrientSettings)));
				}

				return convertView;
			} else {
					LayoutInflater inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.list_item_not_found,
							null);
			}
			
            return convertView;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       
        // Saves the day as milliseconds, falling back to the current time if no day is set.
        outState.putLong(KEY_CONTENT, date == null ? System.currentTimeMillis() : date.getTime());
    }

	/**
	 * Offers edit, copy and delete for a long-pressed entry in either list. In the expandable case
	 * the entry is taken from the packed position, otherwise from the flat position in items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
        if (v.getId() == android.R.id.list || v.getId() == R.id.expList) {
            DiaryEntry entry;
            if(expandable) {
               	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            	ExpandableListView.getPackedPositionType(info.packedPosition);
                int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                // On a group header the packed child position is -1. getChild returns null for
                // negative positions, so the check below then adds no menu.
                int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

                entry = (DiaryEntry) expAdapter.getChild(groupPosition, childPosition);
                
            } else {
            	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            	entry = items.get(info.position);
            }
            
            // Entries that are null or have a date of 0 get no menu items.
            if (entry == null || entry.getDate() == 0) {
            	return;
            }
            
			menu.setHeaderTitle(entry.getName());
			menu.add(Menu.FIRST, R.id.btn_edit, Menu.NONE, R.string.btn_edit);
			menu.add(Menu.FIRST, R.id.btn_copy, Menu.NONE, R.string.btn_copy);
			menu.add(Menu.FIRST, R.id.btn_delete, Menu.NONE, R.string.btn_delete);
        }
	}	
	 
	/**
	 * Resolves the entry again from the menu info, then dispatches on the item id. The check on
	 * the target view's parent makes menus raised by other views return false. For each action, a
	 * "fit:" entry only gets a read-only notice.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Resources resources = activity.getResources();

		int menuItemIndex;
		menuItemIndex = item.getItemId();

		if (item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item .getMenuInfo();

			ExpandableListView.getPackedPositionType(info.packedPosition);
			int groupPosition = ExpandableListView .getPackedPositionGroup(info.packedPosition);
			int childPosition = ExpandableListView .getPackedPositionChild(info.packedPosition);

			
			// Only a child row whose parent is this fragment's expandable list is handled;
			// anything else is left to other handlers by returning false.
			if (info.targetView.getParent() == expListView) {
				
				selectedLogRecord = (DiaryEntry) expAdapter.getChild(groupPosition, childPosition);
				
			} else {
				return false;
			}
			
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			if (info.targetView.getParent() == listView) {
				selectedLogRecord = items.get(info.position);
			} else {
				return false;
			}
		}

        // Same guard as in onCreateContextMenu: null entries and entries dated 0 are not acted on.
        if (selectedLogRecord == null || selectedLogRecord.getDate() == 0) {
        	return false;
        }
        
		if (menuItemIndex == R.id.btn_edit) {
	            
			// Entries whose food GUID starts with "fit:" are treated as read-only, and every
			// action on them only shows this notice.
			if (selectedLogRecord.getFoodGUID()!=null && selectedLogRecord.getFoodGUID().startsWith("fit:")) {
					new AlertDialog.Builder(activity) 
				        .setTitle(resources.getString(R.string.google_fit_log_readonly_title)) 
				        .setMessage(resources.getString(R.string.google_fit_log_readonly_message)) 
				        .setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() { 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				            	// Do nothing. 
				            } 
				        }).show();
				} else {
					// The editor receives only the entry id under "p_selected_log".
					Intent intent = new Intent(activity, LogEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("p_selected_log", selectedLogRecord.getId());
					intent.putExtras(bundle);
					startActivity(intent);
				}

			return true;
		} else if (menuItemIndex == R.id.btn_copy) {

			if (selectedLogRecord.getFoodGUID()!=null && selectedLogRecord.getFoodGUID().startsWith("fit:")) {
					new AlertDialog.Builder(activity) 
				        .setTitle(resources.getString(R.string.google_fit_log_readonly_title)) 
				        .setMessage(resources.getString(R.string.google_fit_log_readonly_message)) 
				        .setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() { 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				            	// Do nothing. 
				            } 
				        }).show();
				} else {
					// The copy goes through the calendar screen with operation code 1 and the
					// entry id, started for a result with request code 0.
					Intent intent = new Intent(activity, CalendarActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("p_operation", 1);
					bundle.putInt("p_selected_log", selectedLogRecord.getId());
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}
				return true;

		} else if (menuItemIndex == R.id.btn_delete) {
			if (selectedLogRecord.getFoodGUID()!=null && selectedLogRecord.getFoodGUID().startsWith("fit:")) {
					new AlertDialog.Builder(activity) 
				        .setTitle(resources.getString(R.string.google_fit_log_readonly_title)) 
				        .setMessage(resources.getString(R.string.google_fit_log_readonly_message)) 
				        .setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() { 
				            public void onClick(DialogInterface dialog, int whichButton) { 
				                // Do nothing. 
				            } 
				        }).show();
				} else {
				
					new AlertDialog.Builder(activity)
							.setTitle(resources.getString(R.string.btn_delete)
								+ " '"+selectedLogRecord.getName()+"'")
							.setMessage(resources.getString(R.string.dialog_delete_this_entry))
							.setPositiveButton(resources.getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// Removes the entry and calls onResume directly, which starts
									// a fresh background load so the list and totals are rebuilt.
									CalorixApplication.getInstance().getLogStore().removeLog(selectedLogRecord);
									onResume();
								}
							})
							.setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			return true;
		}
		// Menu ids other than the three actions are also reported as handled.
		return true;
	}

	/**
	 * Runs on a background thread. It queries the store for the day, decides whether to group by
	 * meal, and posts the list and the flag to the main thread. Neither is stored in fields here.
	 */
	public void getItems() {
        final ArrayList<DiaryEntry> loaded = new ArrayList<DiaryEntry>();
        boolean grouped = false;
        try{
                // Grouping starts from the profile's meal setting and is switched on below if any
                // entry carries a meal name.
                grouped = UserProfile.getInstance().isUseMeals();

                if (db!=null) {
                	Collection<DiaryEntry> entries = db.getLogsForDay(date);
                	
                	if (entries != null) {
                		loaded.addAll(entries);
                		
	                	if (!grouped) {
		                	for(DiaryEntry one : entries) {
		                		if (one.getMeal().length()>0) {
		                			grouped = true;
		                			break;
		                		}
		                	}
	                	}
                	}
                }
        } catch (Exception e) {
                Log.e("BACKGROUND_PROC", "Couldn't get log records", e);
        }
        
        // An empty day gets one blank entry so the list shows a row. LogRecordAdapter renders an
        // entry with a null name as the not-found row.
        if (loaded.size() == 0) {
            loaded.add(new DiaryEntry());
        }
        final boolean loadedGrouped = grouped;
        // getItems runs on the "CalorixBackground" thread started in onResume; the list and flag
        // are stored and the adapters and views built in returnRes, all on the main thread.
        Runnable mResult = new Runnable() {
            public void run() {
                items = loaded;
                expandable = loadedGrouped;
                returnRes.run();
            }
        };

        // Needle posts the runnable to the UI thread, where the views may be touched.
        Needle.onMainThread().execute(mResult);
	}
        
    /**
     * Every call, whether from the lifecycle or after a deletion, starts a new "CalorixBackground"
     * thread that reloads the day.
     */
    @Override
    public void onResume() {
    	super.onResume();
        
        viewItems = new Runnable(){
            public void run() {
                   getItems();
            }
         };
         Thread thread =  new Thread(null, viewItems, "CalorixBackground");
         thread.start();
	}
	
    private Runnable viewItems;

    /**
     * Builds the list UI from items and expandable on the main thread, then refreshes the day
     * summary. The isAdded guard matters because loading finishes asynchronously, and getResources
     * would throw once the fragment is detached.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
            if (!isAdded()) {
                return;
            }
            if(items != null && items.size() > 0) {
                
            	if(expandable) {

            		// Builds a map from the hash of each meal name to its order. For example, the
            		// profile string "Breakfast, Lunch" gives Breakfast 0 and Lunch 1 after
            		// trimming, and then the exercise title gets 2 and the Google Fit meal gets 3.
            		String mealsString = UserProfile.getInstance().getMeals();
                    
                    StringTokenizer mealsParser = new StringTokenizer(mealsString, ",");
                    
                    HashMap<Integer, Integer> meals = new HashMap<Integer, Integer>();
       
                    int i=0;
                    while(mealsParser.hasMoreTokens()) {
	                	// A meal name that appears twice keeps its later index, because put
	                	// overwrites the earlier one.
	                	meals.put(mealsParser.nextToken().trim().hashCode(), i++);
	                }
                    meals.put(getResources().getString(R.string.db_exercisedb_title).hashCode(), i++);
                    meals.put(getResources().getString(R.string.google_fit_meal).hashCode(), i++);
                	
            		expAdapter = new ExpLogRecordAdapter(activity);
            		
                    for(i=0; i< items.size(); i++){
                    	items.get(i).setMealHash(meals);
                    }

                    // Every entry receives the map first; the order then comes from DiaryEntry's
                    // own comparison.
                    Collections.sort(items);
					
                    // Entries are added in sorted order, so the groups appear in the order of
                    // their first entry.
                    for(i=0; i< items.size(); i++){
                            expAdapter.addLogRecord(items.get(i));
                    }
				} else {
					adapter = new LogRecordAdapter(activity);
				}
            	
            	if (expandable) {
					expAdapter.notifyDataSetChanged();
					// add all items to the listadapter

					expListView.setAdapter(expAdapter);
					
					// A tap on a child opens the editor for that entry, or shows the read-only
					// notice for a "fit:" entry.
					expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						
						public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		            		DiaryEntry entry = (DiaryEntry) expAdapter.getChild(groupPosition, childPosition);

		            		if (entry.getFoodGUID()!=null && entry.getFoodGUID().startsWith("fit:")) {
		        				new AlertDialog.Builder(activity) 
		        			        .setTitle(getResources().getString(R.string.google_fit_log_readonly_title)) 
		        			        .setMessage(getResources().getString(R.string.google_fit_log_readonly_message)) 
		        			        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() { 
		        			            public void onClick(DialogInterface dialog, int whichButton) { 
		        			                // Do nothing. 
		        			            } 
		        			        }).show();
		        			} else {
				            	Intent intent = new Intent(activity, LogEditActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("p_selected_log", entry.getId());
								
								intent.putExtras(bundle);
								startActivity(intent);
		        			}
			            	return true;
						}
					});

					// expand all Groups
					for (int i = 0; i < expAdapter.getGroupCount(); i++)
						expListView.expandGroup(i);            	
            	} else {
            		// The adapter wraps items directly, so the row at a position is
            		// items.get(position).
            		adapter = new LogRecordAdapter(activity);
            		
            		listView.setAdapter(adapter);
					
					adapter.notifyDataSetChanged();
					
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		            		// ArrayAdapter's item id is the row position, so the id can be used as
		            		// an index into items.
		            		DiaryEntry entry = items.get((int)id);

		            		if (entry.getFoodGUID()!=null && entry.getFoodGUID().startsWith("fit:")) {
		        				new AlertDialog.Builder(activity) 
		        			        .setTitle(getResources().getString(R.string.google_fit_log_readonly_title)) 
		        			        .setMessage(getResources().getString(R.string.google_fit_log_readonly_message)) 
		        			        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() { 
		        			            public void onClick(DialogInterface dialog, int whichButton) { 
		        			                // Do nothing. 
		        			            } 
		        			        }).show();
		        			} else {
		            
				            	Intent intent = new Intent(activity, LogEditActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("p_selected_log", 
			            		entry.getId());
								
								intent.putExtras(bundle);
								startActivity(intent);
		        			}
						}
					});
				}
            	
            }
    		// Only the list in use is shown and registered for the context menu. This runs even
    		// when items is null or empty.
    		if (expandable) {
       			expListView.setVisibility(View.VISIBLE);
    			listView.setVisibility(View.GONE);
    			registerForContextMenu(expListView);
    		} else {
       			listView.setVisibility(View.VISIBLE);
       			expListView.setVisibility(View.GONE);
       			registerForContextMenu(listView);
    		}
            
            // update day summary
            if (isAdded())
            	updateDayStats();
        } 
    };
    
    /**
     * Flat-list adapter over items. It inflates a new row on every call, and rows for entries with
     * zero or negative calories hide the carb, fat and protein fields.
     */
    private class LogRecordAdapter extends  ArrayAdapter<DiaryEntry> {

            public LogRecordAdapter(Context context) {
                    super(context, R.layout.list_item_food, items);
            } 
            
            @Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Resources resources = activity.getResources();

				DiaryEntry entry = null;
				if (items.size() > position) {
					entry = items.get(position);
				}

				if (entry != null && entry.getName() != null) {
                    LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.list_item_log, null);
                    
                    TextView name = (TextView) convertView.findViewById(R.id.bookmark_name);
					if (name!=null) {
						name.setText(entry.getName());
					}

					TextView measure = (TextView) convertView.findViewById(R.id.measure);
					if (measure!=null) {
						measure.setText(DisplayUtils.formatEntryQuantity(entry, activity, true));
					}
					
					TextView calories = (TextView) convertView
							.findViewById(R.id.calories);
					if (calories != null) {
						calories.setText(DisplayUtils.formatKcal(activity,
								entry.getCalories()));
						// A setting colour of 0, or a missing setting, falls back to the default
						// resource colour; the same rule applies to the macro colours below.
						calories.setTextColor(calorieSettings!=null && calorieSettings.getColor()!=0? calorieSettings.getColor() : resources.getColor(R.color.calories));
					}
					
					// Since a new view is inflated for each row, fields hidden here never carry
					// over to another row, so no VISIBLE reset is needed.
					if(entry.getCalories()>0.00f) 
					{
						TextView carb = (TextView) convertView.findViewById(R.id.carb);
						if (carb!=null) 
						{
							carb.setText(getString(R.string.carbs_label)+" " + DisplayUtils.formatGrams(activity, entry.getCarbohydrate()));
							carb.setTextColor(carbsSettings!=null && carbsSettings.getColor()!=0? carbsSettings.getColor() : resources.getColor(R.color.carbs));
						}
						TextView fat = (TextView) convertView.findViewById(R.id.fat);
						if (fat!=null) 
						{
							fat.setText(getString(R.string.fat_label)+" " + DisplayUtils.formatGrams(activity, entry.getFat()));
							fat.setTextColor(fatSettings!=null && fatSettings.getColor()!=0? fatSettings.getColor() : resources.getColor(R.color.fat));
						}
						
						TextView proteins = (TextView) convertView.findViewById(R.id.protein);
						if (proteins!=null) 
						{
							proteins.setText(getString(R.string.protein_label)+" " + DisplayUtils.formatGrams(activity, entry.getProtein()));
							proteins.setTextColor(proteinSettings!=null && proteinSettings.getColor()!=0? proteinSettings.getColor() : resources.getColor(R.color.protein));
						}
					} else
					{
						View view = convertView.findViewById(R.id.carb);
						view.setVisibility(View.GONE);
						view = convertView.findViewById(R.id.fat);
						view.setVisibility(View.GONE);
						view = convertView.findViewById(R.id.protein);
						view.setVisibility(View.GONE);
					}
					TextView time = (TextView) convertView.findViewById(R.id.time);
					if (time!=null) {
						// The entry's date is in epoch milliseconds and is shown as a time of day.
						time.setText(DisplayUtils.formatTime(new Date(entry.getDate()), getContext()));
					}
				} else {
					LayoutInflater inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.list_item_not_found,
							null);
				}

                return convertView;
            }
    }
    
    /**
     * Groups entries by trimmed meal name. groups and children are parallel lists in which index i
     * holds a meal name and that meal's entries.
     */
    private class ExpLogRecordAdapter extends BaseExpandableListAdapter {
        private ArrayList<String> groups;
        private ArrayList<ArrayList<DiaryEntry>> children;
        private Context context;

        public ExpLogRecordAdapter(Context context) {
            this.context = context;
            groups = new ArrayList<String>();
            children = new ArrayList<ArrayList<DiaryEntry>>();
        }

        /**
         * For example, meals "Lunch", " Lunch" and "Dinner" give groups [Lunch, Dinner], with two
         * entries under index 0. A new group is always appended last, so its index equals
         * children.size() and exactly one child list is added for it.
         */
        public void addLogRecord(DiaryEntry item) {
                if(!groups.contains(item.getMeal().trim())) {
                        groups.add(item.getMeal().trim());
                }
                int index = groups.indexOf(item.getMeal().trim());

                if(children.size() < index +1){
                        children.add(new ArrayList<DiaryEntry>());
                }
                children.get(index).add(item);
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                // Negative positions, such as the child part of a packed group position, return
                // null instead of throwing.
                if(groupPosition<0 || childPosition<0)
                        return null;
                return children.get(groupPosition).get(childPosition);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
                DiaryEntry entry = (DiaryEntry) getChild(groupPosition, childPosition);

    			Resources resources = activity.getResources();
                
                // Views are recycled here, so the macro fields below are set back to VISIBLE in
                // case an earlier row hid them.
                if (convertView == null) {
                	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                	convertView = inflater.inflate(R.layout.list_item_log, null);
                }

                if (entry != null && entry.getName() != null) {
                    TextView name = (TextView) convertView.findViewById(R.id.bookmark_name);
					if (name!=null) {
						name.setText(entry.getName());
					}

					TextView measure = (TextView) convertView.findViewById(R.id.measure);
					if (measure!=null) {
						measure.setText(DisplayUtils.formatEntryQuantity(entry, context, true));
					}

					TextView calories = (TextView) convertView
							.findViewById(R.id.calories);
					if (calories != null) {
						calories.setText(DisplayUtils.formatKcal(activity,
								entry.getCalories()));
						calories.setTextColor(calorieSettings!=null && calorieSettings.getColor()!=0? calorieSettings.getColor() : resources.getColor(R.color.calories));
					}

					if(entry.getCalories()>0.00f) 
					{
						TextView carb = (TextView) convertView.findViewById(R.id.carb);
						if (carb!=null) 
						{
							carb.setText(getString(R.string.carbs_label)+" " + DisplayUtils.formatGrams(context, entry.getCarbohydrate()));
							carb.setVisibility(View.VISIBLE);
							carb.setTextColor(carbsSettings!=null && carbsSettings.getColor()!=0? carbsSettings.getColor() : resources.getColor(R.color.carbs));
						}
						TextView fat = (TextView) convertView.findViewById(R.id.fat);
						if (fat!=null) 
						{
							fat.setText(getString(R.string.fat_label)+" " + DisplayUtils.formatGrams(context, entry.getFat()));
							fat.setVisibility(View.VISIBLE);
							fat.setTextColor(fatSettings!=null && fatSettings.getColor()!=0? fatSettings.getColor() : resources.getColor(R.color.fat));
						}
						
						TextView proteins = (TextView) convertView.findViewById(R.id.protein);
						if (proteins!=null) 
						{
							proteins.setText(getString(R.string.protein_label)+" " + DisplayUtils.formatGrams(context, entry.getProtein()));
							proteins.setVisibility(View.VISIBLE);
							proteins.setTextColor(proteinSettings!=null && proteinSettings.getColor()!=0? proteinSettings.getColor() : resources.getColor(R.color.protein));
						}
					} else
					{
						View view = convertView.findViewById(R.id.carb);
						view.setVisibility(View.GONE);
						view = convertView.findViewById(R.id.fat);
						view.setVisibility(View.GONE);
						view = convertView.findViewById(R.id.protein);
						view.setVisibility(View.GONE);
					}
					TextView time = (TextView) convertView.findViewById(R.id.time);
					if (time!=null) {
						time.setText(DisplayUtils.formatTime(new Date(entry.getDate()), context));
					}
                } else {
					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.list_item_not_found,
							null);
				}

                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return children.get(groupPosition).size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return groups.get(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return groups.size();
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            /**
             * Shows the group's meal name as the header; entries with an empty meal form a group
             * with an empty title.
             */
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                String text = (String)getGroup(groupPosition);

                if (convertView == null) {
                	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                	convertView = inflater.inflate(R.layout.list_item_log_group, null);
                }

                TextView groupName = (TextView) convertView .findViewById(R.id.meal_name);
                groupName.setText(text);

                return convertView;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isChildSelectable(int groupPosition,
                            int childPosition) {
                    return true;
            }
    }



    /**
     * Gets current day
     *
     * @return current day
     */
    public Date getDate() {
        return date;
    }

    /**
     * Gets currently assigned {@link OnDaysChangeListener}
     *
     * @return days change listener
     */
    public OnDaysChangeListener getOnDaysChangeListener() {
        return onDaysChangeListener;
    }

    /**
     * Sets activity
     *
     * @param activity activity to set
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets current day
     *
     * @param date day to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Sets {@link OnDaysChangeListener}
     *
     * @param onDaysChangeListener listener to set
     */
    public void setOnDaysChangeListener(OnDaysChangeListener onDaysChangeListener) {
        this.onDaysChangeListener = onDaysChangeListener;
    }

    /**
     * Days change listener interface
     */
    public interface OnDaysChangeListener {

        void daysChanged(Date newDay, Date neighborDay);
    }

    /**
     * Fills every stat row and the day summary from items. Each entry's nutrients are summed by
     * type, while calories, carbs, protein and fat are summed from the entry fields. Each
     * setting's total is then compared with its limits. items must be non-null and viewRoot
     * inflated before this is called.
     */
    public void updateDayStats() {
	
		HashMap<Integer, Nutrient> nutrientTotals = new HashMap<Integer, Nutrient>();
		
		float tCalories = 0.0f;
		float tFat = 0.0f;
		float tCarb = 0.0f;
		float tProtein = 0.0f;
			
		for(DiaryEntry one : items) {

			for(Nutrient nutrient : one.getNutrients()) {
				
				Nutrient total = nutrientTotals.get(nutrient.getType());
				
				if (total == null) {
					total = new Nutrient();
					total.setType(nutrient.getType());
					
		    		nutrientTotals.put(total.getType(), total);
				}
				
				total.setValue(total.getValue() + nutrient.getValue());
			}
			
			tCalories += one.getCalories(); 
	
			tCarb += one.getCarbohydrate();
			tProtein += one.getProtein();
			tFat += one.getFat();
		}

		// Each summary figure starts with the calories colour and takes the matching setting's
		// colour below when that setting has a non-zero one.
		int calorieOptimalColor = getResources().getColor(R.color.calories);
		int proteinOptimalColor = getResources().getColor(R.color.calories);
		int fatOptimalColor = getResources().getColor(R.color.calories);
		int carbsOptimalColor = getResources().getColor(R.color.calories);
		
		float calorieOptimal = 0;
		float calorieMax = 0;
		float calorieMin = 0;
		
		for (NutrientSetting nutrientSetting : CalorixApplication.getInstance().getNutrientSettingsDb().listAll()) {

			Nutrient nutrient = nutrientTotals.get((int) nutrientSetting.getType());
			
			float amount = 0.0f;
			float nutrientMax = 0.0f;
			float nutrientMin = 0.0f;
			float nutrientOptimal;

			if (nutrient!=null) {
				amount = nutrient.getValue();
			}

			// A negative limit counts as unset and becomes 0.
			nutrientMax = nutrientSetting.getMax()>=0? nutrientSetting.getMax(): 0.0f;
			nutrientMin = nutrientSetting.getMin()>=0? nutrientSetting.getMin(): 0.0f;

			// The target is the optimal value, or failing that the max, or failing that the min.
			// For example, optimal -1 and max 2500 give 2500; optimal -1, max -1 and min 1800 give
			// 1800.
			if (nutrientSetting.getOptimal()>=0) {
				nutrientOptimal = nutrientSetting.getOptimal();
			} else {
				nutrientOptimal = nutrientSetting.getMax()>=0? nutrientSetting.getMax(): nutrientSetting.getMin();
			}
			
			// type 0 is energy (calories)
			if (nutrientSetting.getType() == 0) {
				calorieOptimal = nutrientOptimal;
				calorieMax = nutrientMax;
				calorieMin = nutrientMin;
			}

        	// The precision shrinks as the target grows. With a target of 2000 and an amount of
        	// 2150.4, "###" prints the target as "2000" and the difference as "+150".
        	DecimalFormat decimalFormat = new DecimalFormat("#.##");

        	if (nutrientOptimal > 1000) {
            	decimalFormat = new DecimalFormat("###");
        	} else if (nutrientOptimal > 100) {
            	decimalFormat = new DecimalFormat("#.#");
        	}

        	float diff = amount - nutrientOptimal;
        	
            // diffLbl holds the target and totLbl the difference, and they are written to optLbl
            // and totLbl respectively.
            String diffLbl = decimalFormat.format(nutrientOptimal);
            String totLbl = (diff>0? "+" : "") + decimalFormat.format(diff);

            // update TextViews to actual data.
			View convertView = nutrientStatMap.get((int) nutrientSetting.getType());
			
			// Settings added after onCreateView have no row and are skipped.
			if (convertView==null){
	        	continue;
	        }

        	TextView totalLabel = (TextView) convertView.findViewById(R.id.totLbl);

        	totalLabel.setText(totLbl);

        	// Over max takes dcn_max, under min takes dcn_min, and a positive amount in range
        	// takes dcn_optimal. An unset max of 0 is never exceeded. An amount of 0 within the
        	// limits keeps its previous colour.
        	if (nutrientMax > 0.0f && amount > nutrientMax) {
        		totalLabel.setTextColor(getResources().getColor(R.color.dcn_max));
        	} else if (amount < nutrientMin) {
        		totalLabel.setTextColor(getResources().getColor(R.color.dcn_min));
        	} else if (amount > 0.0f) {
        		totalLabel.setTextColor(getResources().getColor(R.color.dcn_optimal));
        	}

        	TextView opt = (TextView) convertView.findViewById(R.id.optLbl);
        	opt.setText(diffLbl);
        	
        	int calorieColor;

    		// A colour of 0 means unset and uses the generic nutrient colour.
    		if (nutrientSetting.getColor()==0) {
            	calorieColor = getResources().getColor(R.color.gennutrient);
    		} else {
    			calorieColor = nutrientSetting.getColor();
    		}
    		
    		TextView nameLabel = (TextView) convertView.findViewById(R.id.name);
    		nameLabel.setTextColor(calorieColor);

    		ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.seekBar);

    		// set up rectangle shape
    		ShapeDrawable shape = new ShapeDrawable(new RectShape());
    		shape.getPaint().setColor(calorieColor);
    		// The clip drawable is revealed from the left in proportion to the progress level, so
    		// the bar fills left to right in the nutrient's colour.
    		Drawable layer = new ClipDrawable(shape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    		progressBar.setProgressDrawable(layer);
    		progressBar.setBackgroundColor(getResources().getColor(R.color.log_daysumary_progress_background));
    		
    		// The bar's scale is the max if one is set, else the optimal value, else the min. For
    		// example, max 0 and optimal 2000 give a scale of 2000; ProgressBar clamps any larger
    		// amount to a full bar.
    		if (nutrientMax>0.0f) {
    			progressBar.setMax(Math.round(nutrientMax));
    		} else if (nutrientSetting.getOptimal()>0) {
    			progressBar.setMax(Math.round(nutrientOptimal));
    		} else {
    			progressBar.setMax(Math.round(nutrientMin));
    		}

    		progressBar.setProgress(Math.round(amount));
    		
    		TextView calories = (TextView)convertView.findViewById(R.id.totalLbl);
    		calories.setText(DisplayUtils.decimalFormat.format(amount));
    		calories.setTextColor(calorieColor);
    		
    		TextView measureView = (TextView)convertView.findViewById(R.id.measure);
    		measureView.setTextColor(calorieColor);

    		if (nutrientSetting.getColor()!=0) {
	    		if (nutrientSetting.getType() == 0) {
	    			calorieOptimalColor = nutrientSetting.getColor();
	    		} else if (nutrientSetting.getType() == 1) {
	    			proteinOptimalColor = nutrientSetting.getColor();
	    		} else if (nutrientSetting.getType() == 2) {
	    			fatOptimalColor = nutrientSetting.getColor();
	    		} else if (nutrientSetting.getType() == 3) {
	    			carbsOptimalColor = nutrientSetting.getColor();
	    		}
    		}
        }

		// The carb, fat and protein targets are read again by type code; a failure leaves the
		// remaining targets at 0.
		StatsRepository statsRepository = CalorixApplication.getInstance().getNutrientSettingsDb();

        float carbPerc = 0.0f;
        float fatPerc = 0.0f;
        float proteinPerc = 0.0f;

		float tCarbOpt = 0.0f;
		float tFatOpt = 0.0f;
		float tProteinOpt = 0.0f;
		
		try {
	        NutrientSetting statCarb = statsRepository.findByType(3);
	        tCarbOpt = statCarb!=null? statCarb.getOptimal() : 0.0f;
	        
	        NutrientSetting statFat = statsRepository.findByType(2);
	        tFatOpt = statFat!=null? statFat.getOptimal() : 0.0f;
	        
	        NutrientSetting statProated = statsRepository.findByType(1);
	        tProteinOpt = statProated!=null? statProated.getOptimal() : 0.0f;
		} catch (Exception e) {
    		Log.e(TAG, "Couldn't get nutrient settings", e);
		}
        
        // Each percentage compares the summed entry field with the target. For example, 150 g of
        // carbs against a target of 300 gives 50. A target of 0 gives Infinity, or NaN when the
        // amount is also 0, and both are shown as "-" below.
        carbPerc = 100.0f * tCarb / tCarbOpt;
        fatPerc = 100.0f * tFat / tFatOpt;
        proteinPerc = 100.0f * tProtein / tProteinOpt;
        
        // update day calories
        float calories = tCalories - calorieOptimal;
        // The balance is total calories minus the calorie target. For example, 2150 against 2000
        // shows "+150"; only positive values get the added "+".
        TextView calorieText = (TextView) viewRoot.findViewById(R.id.calorieBalance);
    	calorieText.setText((calories>0? "+" : "") + DisplayUtils.formatKcal(activity, calories));
    	calorieText.setTextColor(calorieOptimalColor);
    	
        // update day Carbs
        TextView carbsText = (TextView) viewRoot.findViewById(R.id.carbsPercent);
        carbsText.setText((Float.isNaN(carbPerc) || Float.isInfinite(carbPerc)? "-" : DisplayUtils.decimalFormat.format(carbPerc))+" %");
        carbsText.setTextColor(carbsOptimalColor);
        
        // update day Fat
        TextView fatText = (TextView) viewRoot.findViewById(R.id.fatPercent);
        fatText.setText((Float.isNaN(fatPerc) || Float.isInfinite(fatPerc)? "-" : DisplayUtils.decimalFormat.format(fatPerc))+" %");
        fatText.setTextColor(fatOptimalColor);
        
        // update day Protein
        TextView proteinText = (TextView) viewRoot.findViewById(R.id.proteinPercent);
    	proteinText.setText((Float.isNaN(proteinPerc) || Float.isInfinite(proteinPerc)? "-" : DisplayUtils.decimalFormat.format(proteinPerc))+" %");
    	proteinText.setTextColor(proteinOptimalColor);
    	
		View handleLayout = viewRoot.findViewById(R.id.handle);
        View statItemList = viewRoot.findViewById(R.id.stat_item_list);
		// The background follows the calorie total: zero gives the unknown style, over a set max
		// gives red, under the min gives yellow, and any other positive total gives green. Because
		// calorieMin is never negative, one of these always applies.
		if (tCalories == 0.0f) {
			statItemList.setBackgroundColor(getResources().getColor(R.color.log_bg_unknown));
        	handleLayout.setBackgroundResource(R.drawable.day_subtotal_unknown);
		} else if (calorieMax > 0.0f && tCalories > calorieMax) {
			statItemList.setBackgroundColor(getResources().getColor(R.color.log_bg_red));
        	handleLayout.setBackgroundResource(R.drawable.day_subtotal_red);
		} else if (tCalories < calorieMin) { 
			statItemList.setBackgroundColor(getResources().getColor(R.color.log_bg_yellow));
        	handleLayout.setBackgroundResource(R.drawable.day_subtotal_yellow);
		}  else if (tCalories > 0.0f) { 
			statItemList.setBackgroundColor(getResources().getColor(R.color.log_bg_green));
        	handleLayout.setBackgroundResource(R.drawable.day_subtotal_green);
		}
   }
}
