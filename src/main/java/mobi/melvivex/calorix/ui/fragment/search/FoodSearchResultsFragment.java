package mobi.melvivex.calorix.ui.fragment.search;

import android.app.SearchManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchActivity;
import mobi.melvivex.calorix.ui.adapters.SearchEntityAdapter;
import mobi.melvivex.calorix.ui.fragment.db.DBViewFragment;
import mobi.melvivex.calorix.ui.list.NoItemsRow;
import mobi.melvivex.calorix.ui.list.ProgressRow;
import mobi.melvivex.calorix.ui.list.SearchOnlineRow;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.DbItem;
import app.db.exercise.ItemGroup;
import app.db.exercise.NamedItem;
import app.db.exercise.SyncManager;

/**
 * The results of a typed food search: the own foods, exercises and catalogs that match (the
 * full-text table, then the catalogs' index), then a row that searches the server's online foods
 * and adds them to the list. Tapping a result acts as in the food databases.
 */
public class FoodSearchResultsFragment extends DBViewFragment implements SearchEntityAdapter.SearchOnlineListener {

	protected static final String TAG = "FoodSearchResults";
	private static final int PAGE = 50;

	protected String query;

	/** The local results, without any of the server's foods. */
	private List<NamedItem> local;

	public FoodSearchResultsFragment() {
		super();
		reloadOnResume = false;
		showSubcategories = true;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args != null) {
			query = args.getString(SearchManager.QUERY);
			logDate = args.getLong("p_selected_date", 0);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_results_menu_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void reload() {
		viewRoot.findViewById(R.id.breadcrumb_container).setVisibility(View.GONE);
		items = new ArrayList<NamedItem>();
		setListAdapter(adapter = new SearchEntityAdapter(activity, this));
		getListView().setOnItemClickListener(this);
		adapter.add(new ProgressRow());

		Needle.onBackgroundThread().execute(new UiRelatedTask<List<NamedItem>>() {
			@Override
			protected List<NamedItem> doWork() {
				return find();
			}

			@Override
			protected void thenDoUiRelatedWork(List<NamedItem> found) {
				items = local = found;
				show(items);
				if (searchesOnlineAtOnce()) {
					searchOnline(null);
				}
			}
		});
	}

	/** Whether the server is asked as soon as the local results show; the barcode search always asks. */
	protected boolean searchesOnlineAtOnce() {
		return UserProfile.getInstance().isAlwaysSearchOnline();
	}

	/** The local results; the barcode search finds them elsewhere. */
	protected List<NamedItem> find() {
		return new SyncManager(activity).searchFoods(query, 0, PAGE);
	}

	/** The server's results. */
	protected List<ExtendedFood> findOnline() throws Exception, WSError {
		String key = CalorixApplication.getInstance().session != null ? CalorixApplication.getInstance().session.getKey() : null;
		return ServiceLocator.getService().searchForeignFoods(query, activity.getString(R.string.locale), key, 0, PAGE);
	}

	protected void show(List<NamedItem> list) {
		adapter.clear();
		for (NamedItem item : list) {
			adapter.add(item);
		}
		if (list.isEmpty()) {
			adapter.add(new NoItemsRow());
		}
		adapter.add(new SearchOnlineRow());
		adapter.notifyDataSetChanged();
		updateMenuItems();
	}

	/**
	 * A category or folder hit opens in the food databases, as the search screen's suggestions
	 * do; any other row acts as in the food databases.
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		NamedItem item = adapter.getItem((int) id);
		if (!item.isCategory()) {
			super.onItemClick(list, view, position, id);
			return;
		}
		if (item instanceof ItemGroup) {
			startActivity(FoodSearchActivity.browseIntent(activity, ((ItemGroup) item).getId(), null, logDate));
		} else {
			startActivity(FoodSearchActivity.browseIntent(activity, ((DbItem) item).getDbId(), item.getName(), logDate));
		}
	}

	@Override
	public void searchOnline(View v) {
		adapter.remove(adapter.getItem(adapter.getCount() - 1));
		adapter.add(new ProgressRow());
		Needle.onBackgroundThread().execute(new UiRelatedTask<List<ExtendedFood>>() {
			@Override
			protected List<ExtendedFood> doWork() {
				try {
					return findOnline();
				} catch (Throwable e) {
					Log.e(TAG, "Couldn't search online", e);
					return new ArrayList<ExtendedFood>();
				}
			}

			@Override
			protected void thenDoUiRelatedWork(List<ExtendedFood> online) {
				showOnline(online);
			}
		});
	}

	/** Adds the server's foods after the local ones. */
	protected void showOnline(List<ExtendedFood> online) {
		List<NamedItem> all = new ArrayList<NamedItem>(local != null ? local : items);
		for (ExtendedFood food : online) {
			if (food != null) {
				all.add(food);
			}
		}
		items = all;
		show(items);
	}

	@Override
	public void searchOnlineInstantly(boolean instant) {
		UserProfile.getInstance().setAlwaysSearchOnline(instant);
		if (instant) {
			searchOnline(null);
		}
	}
}
