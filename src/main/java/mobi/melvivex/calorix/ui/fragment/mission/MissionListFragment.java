/*
 * Shows the stored missions as a list ordered by a sort choice kept in the user profile, and opens
 * MissionActivity with different extras to view, run, edit or create a mission. Each onResume
 * builds a fresh MissionListAdapter and fills it through getPage from the track database; the sort
 * menu and the connection retry dialog both reload by calling onResume. sortBy is shared by
 * getPage, which passes it plus one to listMissions, and by the options menu, where a clicked
 * item's order minus one sets it. When the database returns no missions, or the last one is
 * deleted, a NoItemsRow placeholder fills the list, and the context menu skips it.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.mission.MissionActivity;
import mobi.melvivex.calorix.ui.adapters.MissionListAdapter;

public class MissionListFragment extends ListFragment implements AdapterView.OnItemClickListener{
	protected static final String TAG = "MissionListFragment";
	public static final int ROWS = 10;

	Activity activity;
	MissionListAdapter adapter;
	/**
	 * Set by getPage and cleared only in onResume, so getPage reads the database at most once per
	 * resume.
	 */
	boolean nowLoading;
	AQuery aq;
	private String query = "";
	/**
	 * Zero-based index into sortItems; 3 holds only until onCreate replaces it with the profile's
	 * saved choice.
	 */
	private int sortBy = 3;
	boolean onlineStorageExhausted;
	/**
	 * Last position plus one reported by the load listener, kept so a repeated report of the same
	 * list end does not load again.
	 */
	int m_PreviousTotalCount;
	MenuItem[] sortItems;
	int currentIndex = 0;
	
	public MissionListFragment() {
		setHasOptionsMenu(true);
	}
	
	/**
	 * Shows a long toast that the sync server is unavailable; it uses the activity stored in
	 * onAttach, and as a Runnable it can be posted to the UI thread.
	 */
	protected Runnable returnError = new Runnable() {
        public void run() {
            Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
        }
	};

	private void updateMenu() {
	}

	private void getPage()
	{
		// Returns at once while a load is marked in progress or storage is flagged exhausted;
		// onResume clears both flags before loading.
		if (onlineStorageExhausted || nowLoading)
			return;
		
		nowLoading = true;
	
		// listMissions numbers its orders from 1, the menu's sortBy from 0.
		List<Mission> missions = CalorixApplication.getInstance().getTrackDb().listMissions(sortBy + 1);
		
		// An empty result gets one NoItemsRow placeholder so the list always has a row.
		if (missions.size() > 0)
			for (Mission mission : missions)
				adapter.add(mission);
		else
			adapter.add(new MissionListAdapter.NoItemsRow());
        
        adapter.notifyDataSetChanged();
	}
	
	private void updateMenuItems() {
		// Every sort item is unchecked first so exactly one ends up checked; sortBy must lie in
		// 0..4 or the array index throws.
		for (int i = 0; i < sortItems.length; i++)
			sortItems[i].setChecked(false);
		
		sortItems[sortBy].setChecked(true);
	}
	
	public interface LoadListener {
		void viewLastItem(int position);
	}

	/**
	 * The stored activity is used for intents, dialogs and toasts throughout, instead of
	 * getActivity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int itemId = item.getItemId();
		// The placeholder row is fetched too, so each action below is skipped for it while the
		// method still reports the item as handled.
		final Mission mission = adapter.getItem(info.position);

		if (!(mission instanceof MissionListAdapter.NoItemsRow)) {
			// Starting passes run_mode true with the mission id; opening passes the id alone, and
			// editing adds edit_mode true.
			if (itemId == R.id.btn_start_mission) {
				Bundle bundle = new Bundle();			
				Intent intent = new Intent(activity, MissionActivity.class);

				bundle.putInt("mission_id", mission.getId());
				bundle.putBoolean("run_mode", true);
				
				intent.putExtras(bundle);
	        	startActivity(intent);
			} 
			else if (itemId == R.id.btn_open) {
				Bundle bundle = new Bundle();			
				Intent intent = new Intent(activity, MissionActivity.class);

				bundle.putInt("mission_id", mission.getId());
				intent.putExtras(bundle);
	        	startActivity(intent);
			} 
			else if (itemId == R.id.btn_rate || itemId == R.id.btn_share) {
				// RATE / SHARE
			}
			else if (itemId == R.id.btn_edit) {
				Bundle bundle = new Bundle();			
				Intent intent = new Intent(activity, MissionActivity.class);

				bundle.putInt("mission_id", mission.getId());
				bundle.putBoolean("edit_mode", true);
				
				intent.putExtras(bundle);
	        	startActivity(intent);
			} 
			else if (itemId == R.id.btn_delete) {
				new AlertDialog.Builder(activity)
			        .setTitle(getString(R.string.mission_edit_delete_dialog_title))
			        .setMessage(getString(R.string.mission_edit_delete_dialog_msg))
			        .setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Remove mission
							CalorixApplication.getInstance().getTrackDb().deleteMission(mission);
							// Runs after the database row is deleted; if removing the entry
							// empties the adapter, a NoItemsRow is added back so the list keeps a
							// row.
							adapter.remove(mission);
							if (adapter.getCount() == 0)
								adapter.add(new MissionListAdapter.NoItemsRow());
						}
			        })
			        .setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
			        	
			        }).show();
			}
		}
		
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the query saved by onSaveInstanceState; the sort index then comes from the user
		// profile, not from saved state.
		parseArguments(savedInstanceState);
		
		// select first sort criteria from settings
		
		sortBy = UserProfile.getInstance().getMissionSortBy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the list view, registered in onViewCreated, gets a context menu, and the
		// placeholder row gets none.
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Mission mission_item = adapter.getItem(info.position);
			
			if (!(mission_item instanceof MissionListAdapter.NoItemsRow)) {
				menu.setHeaderTitle(getResources().getString(R.string.mission_list_context_menu_header)+ " "+ mission_item.getName());

				// Open, start, rate and share are offered for every mission; the author check
				// below needs the session user id to be a decimal integer string, or
				// Integer.parseInt throws NumberFormatException.
				menu.add(Menu.NONE, R.id.btn_open, Menu.NONE, R.string.btn_open);
				menu.add(Menu.NONE, R.id.btn_start_mission, Menu.NONE, R.string.btn_start_mission);
				// Only the mission's author gets the owner specific menu items
				if (mission_item.getAuthor() == Integer.parseInt(CalorixApplication.getInstance().session.getUserId())) {
					menu.add(Menu.NONE, R.id.btn_edit, Menu.NONE, R.string.btn_edit);
					menu.add(Menu.NONE, R.id.btn_delete, Menu.NONE, R.string.btn_delete);
				}
				menu.add(Menu.NONE, R.id.btn_rate, Menu.NONE, R.string.btn_rate_mission);
				menu.add(Menu.NONE, R.id.btn_share, Menu.NONE, R.string.btn_share);
		
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mission_list_menu_items, menu);
		// The click listener sets sortBy to a clicked item's order minus one, so each item's order
		// must be its index here plus one for the check mark to land on the clicked item.
		sortItems = new MenuItem[5];

		// advanced menu items
		sortItems[0] = menu.findItem(R.id.menu_sort_by_distance);
		sortItems[1] = menu.findItem(R.id.menu_sort_by_owner);
		sortItems[2] = menu.findItem(R.id.menu_sort_by_tried);
		sortItems[3] = menu.findItem(R.id.menu_sort_by_date_desc);
		sortItems[4] = menu.findItem(R.id.menu_sort_by_rating);
		
		updateMenuItems();
		
		MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Example: a clicked item with order 4 gives sortBy 3, saves 3 in the profile,
				// checks sortItems[3], and onResume then reloads with listMissions(4).
				sortBy = item.getOrder() - 1;
				UserProfile.getInstance().setMissionSortBy(sortBy);
				updateMenuItems();
				onResume();
				return true;
			}
		};

		// Set the listener to all advanced sort items
		for (MenuItem menuitem : sortItems) 
			menuitem.setOnMenuItemClickListener(listener);
		
		// Adding a mission opens MissionActivity with edit_mode true and no mission_id.
		MenuItem menuitem = menu.findItem(R.id.menu_add_mission);
		menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(activity, MissionActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("edit_mode", true);
				intent.putExtras(bundle);
				startActivity(intent);
				return true;
			}
		});
				
        updateMenu();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so fill-parent layout params are set explicitly next.
		ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.fragment_mission_list_view, null);

		aq = new AQuery(layout);

		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		aq.id(android.R.id.list).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(activity, MissionActivity.class);
				Bundle bundle = new Bundle();
				
				bundle.putLong("mission_id", id);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
			
		});
		
		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Looks up the mission by the row id cast to int, then opens MissionActivity with that
		// mission's own id as an int extra.
		Mission mission = adapter.getItem((int)id);
    	Log.d("Click", "("+id+")-("+position+")");
    	Bundle bundle = new Bundle();			
    	Intent intent = new Intent(activity, MissionActivity.class);

    	bundle.putInt("mission_id", mission.getId());
    	intent.putExtras(bundle);
    	startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Resources resources = activity.getResources();


		int menuItemId = item.getItemId();
		// The connection-error item offers a retry that reloads by calling onResume; any other
		// item goes to the default handling.
		if (menuItemId == R.id.menu_connection_error) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(resources.getString(R.string.сhat_list_alert_menu));
			builder.setMessage(resources.getString(R.string.сhat_list_connection_error));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(resources.getString(R.string.сhat_btn_try_again),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onResume();
						}

					}).setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Resets paging state and replaces the adapter, so each resume, sort change or retry
		// rebuilds the list from the database instead of appending to the old rows.
		currentIndex = 0;
		nowLoading = false;
		onlineStorageExhausted = false;
		
		adapter = new MissionListAdapter(activity);

		adapter.setLoadListener(new LoadListener() {

			@Override
			public void viewLastItem(int position) {
			Log.d(TAG, "Load more");
            // Position 0 never triggers a load. Example: reaching position 9 stores 10 and calls
            // getPage; a second report of position 9 finds 10 already stored and returns.
            if (position != 0 && adapter != null) {
                if (m_PreviousTotalCount == position + 1)
                    return;

                m_PreviousTotalCount = position + 1;

                getPage();
            }				
			}							
		});
		
		// The adapter is attached before getPage, whose notifyDataSetChanged then shows the loaded
		// rows.
		setListAdapter(adapter);
		getPage();		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the query survives recreation; the sort order lives in UserProfile.
		outState.putString("query", query);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The fragment itself handles item clicks, and registering the list makes long presses
		// build the menu in onCreateContextMenu.
		getListView().setOnItemClickListener(this);

		registerForContextMenu(getListView());

	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);

		parseArguments(args);
	}

	/**
	 * Reads query from saved state or fragment arguments alike; Bundle.getString returns null for
	 * a missing key, so query can become null, while a null bundle leaves query unchanged.
	 */
	private void parseArguments(Bundle savedInstanceState) {
		Bundle bundle = null;
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		}

		if (bundle != null) {
			query = bundle.getString("query");
		}
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setLocation(Location location) {
		// Needs the adapter that onResume creates; before the first resume the adapter field is
		// null.
		adapter.setLocation(location);
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	/**
	 * Refresh the list after the user's current location changed.
	 * 
	 */
	public void updateCurrentLocation() {
		adapter.notifyDataSetChanged();
	}
}
