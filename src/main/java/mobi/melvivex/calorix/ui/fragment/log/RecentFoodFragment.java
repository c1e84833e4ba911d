/*
 * Lists the most recently logged food items, reusing DBViewFragment's list, adapter and menu
 * handling. reload hides the breadcrumb bar and installs a fresh adapter. It then loads up to 20
 * recent items from the log store on a background thread. Back on the main thread it fills the
 * adapter, registers the context menu and hides the add item. An uninitialized store or an empty
 * result shows a single NoItemsRow.
 */
package mobi.melvivex.calorix.ui.fragment.log;

import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.adapters.DBEntityAdapter;
import mobi.melvivex.calorix.ui.fragment.db.DBViewFragment;
import mobi.melvivex.calorix.ui.list.NoItemsRow;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.LogStore;
import app.db.exercise.NamedItem;

public class RecentFoodFragment extends DBViewFragment {

    public RecentFoodFragment() {
        super();
        setHasOptionsMenu(true);

        // With reloadOnResume false, reload runs on resume only under the base class's rules;
        // showSubcategories is passed to each new adapter.
        reloadOnResume = false;
        showSubcategories = true;
    }

    protected static final String TAG = "RecentFoodView";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_results_menu_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        activity.getResources();
        item.getItemId();

        // All menu handling is delegated to the base fragment.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reload() {
        viewRoot.findViewById(R.id.breadcrumb_container).setVisibility(View.GONE);

        items = new ArrayList<NamedItem>();
        // A fresh adapter drops the previous rows, and this fragment handles item clicks.
        setListAdapter(adapter = new DBEntityAdapter(activity, showSubcategories));
        getListView().setOnItemClickListener(this);

        Needle.onBackgroundThread().execute(
                new UiRelatedTask<Integer>() {

                    @Override
                    protected Integer doWork() {
                        try {
                            // Load at most 20 recently logged items
                            LogStore store = CalorixApplication.getInstance().getLogStore();
                            // An uninitialized store yields an empty list and so the placeholder
                            // row, not an error.
                            if (store.isInitialized())
                                items = store.getRecentFood(0, 20);
                            else
                                items = new ArrayList<NamedItem>();

                            if (items.size() == 0)
                                items.add(new NoItemsRow());
                        } catch (Throwable e) {
                            Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
                        }
                        return 0;
                    }

                    @Override
                    protected void thenDoUiRelatedWork(Integer aInteger) {
                        // Runs on the main thread, so the adapter may be touched here.
                        adapter.clear();
                        if (items != null && items.size() > 0) {
                            for (int i = 0; i<items.size(); i++)
                                adapter.add(items.get(i));
                        }
                        adapter.notifyDataSetChanged();

                        try {
                            // A failure is logged and not rethrown, so updateMenuItems still runs.
                            registerForContextMenu(getListView());
                        } catch (Throwable e) {
                            Log.e(TAG, "Couldn't register for context menu.. strange exception", e);
                        }

                        updateMenuItems();
                    }
                }
        );
    }

    /**
     * Hides the add item whenever the menu has created it.
     */
    @Override
    protected void updateMenuItems() {
        if (addMenuItem != null) {
            addMenuItem.setVisible(false);
        }
    }
}
