/*
 * Shows a paged list of users fetched from the web API, ten rows per request, appended to a
 * HeroesListAdapter. onResume builds the adapter once, installs a LoadListener that calls getPage
 * again when the adapter reports a viewed index, and loads the first page. getPage is guarded by
 * the nowLoading and onlineStorageExhausted flags. It shows a progress row while a background task
 * fetches and parses rows, then replaces that row with the results on the main thread. Tapping a
 * row, or choosing it from the context menu, opens UserActivity for that user; the options menu
 * offers search and an about dialog.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.inmemory.UserValue;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.motivators.SelectUserActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.adapters.HeroesListAdapter;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;

public class HeroesFragment extends ListFragment implements AdapterView.OnItemClickListener {

    protected static final String TAG = "DBView";

    /**
     * Posted to the main thread from the request's catch blocks so the toast is shown from the UI
     * thread; it reads activity when it runs, not when it is posted.
     */
    protected Runnable returnError = new Runnable() {
        public void run() {
            Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
        }
    };

    protected ViewGroup viewRoot;

    protected HeroesListAdapter adapter;

    protected Activity activity;

    protected List<UserValue> items;

    /**
     * Page size sent to getHeroes; a reply shorter than this marks the server list as exhausted.
     */
    public final static int ROWS = 10;

    public HeroesFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnItemClickListener(this);
        // Long presses on rows raise a context menu whose selection is handled in
        // onContextItemSelected.
        registerForContextMenu(getListView());
    }

    /**
     * Callback through which the adapter reports a viewed row index; the implementation installed
     * in onResume decides whether to fetch another page.
     */
    public interface LoadListener {
        void viewLastItem(int index);
    }

    /**
     * Set once a page comes back with fewer than ROWS items; from then on getPage returns without
     * doing anything, and nothing in this class clears it.
     */
    boolean onlineStorageExhausted;

    /**
     * True from the start of getPage until its UI step finishes, so repeated viewLastItem reports
     * during a request do not start a second one.
     */
    boolean nowLoading;

    private void getPage() {
        if (!onlineStorageExhausted && !nowLoading) {
            nowLoading = true;
            // The progress row goes at the end of the list and is removed by reference once the
            // request finishes, whatever its outcome.
            final HeroesListAdapter.ProgressRow pr = new HeroesListAdapter.ProgressRow();
            adapter.add(pr);
            adapter.notifyDataSetChanged();

            Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

                // Set only by the outer catch, which sees exceptions raised outside the inner try,
                // such as from ServiceLocator.getService; failures of the request itself are
                // reported through returnError instead.
                private boolean error;

                // Collects this page's rows on the background thread; it is read only in
                // thenDoUiRelatedWork, after doWork has returned.
                final List<UserValue> items = new ArrayList<UserValue>();

                protected Integer doWork() {
                    try {
                        if (!onlineStorageExhausted) {
                            CalorixWebApi api = ServiceLocator.getService();
                            try {
                                String az = CalorixApplication.getInstance().session.getKey();
                                // currentIndex is the offset of the next row to ask for; for
                                // example, after two full pages it is 20, so this call asks for at
                                // most 10 rows starting at 20.
                                JSONArray array = api.getHeroes(currentIndex, ROWS, false, az);
                                for (int i = 0; i < array.length(); i++) {
                                    UserValue dm = UserValue.parse(array.getJSONObject(i));
                                    items.add(dm);
                                    // The offset advances per parsed row, so if parsing fails
                                    // partway, the offset still matches the rows that reach the
                                    // adapter.
                                    currentIndex++;
                                }

                                // For example, a reply of 7 rows ends paging, while a reply of
                                // exactly 10 allows one more request, which may come back empty.
                                if (array.length() < ROWS)
                                    onlineStorageExhausted = true;

                            } catch (WSError e) {
                                Log.e(TAG, "Unexpected exception", e);
                                Needle.onMainThread().execute(returnError);
                            } catch (IOException e) {
                                Needle.onMainThread().execute(returnError);
                                Log.e(TAG, "Unexpected exception", e);
                            } catch (Exception e) {
                                Log.e(TAG, "Unexpected exception", e);
                                Needle.onMainThread().execute(returnError);
                            }
                        }
                    } catch (Exception e) {
                        error = true;
                        Log.e(TAG, "Unexpected exception", e);
                    }
                    return 0;
                }

                // Runs on the main thread after doWork; the rows are appended in server order
                // before the progress row is taken out.
                protected void thenDoUiRelatedWork(Integer result) {

                    for (int i = 0; i < items.size(); i++) {
                        adapter.add(items.get(i));
                    }
                    adapter.remove(pr);

                    // The empty marker is added only when a page is empty and the list has no rows.
                    if (items.size() == 0 && adapter.getCount() == 0)
                        adapter.add(new HeroesListAdapter.NoItemsRow());

                    // The NoItemsRow check reads getCount after the progress row is removed, so
                    // that row is not counted.
                    adapter.notifyDataSetChanged();
                    if (error)
                        Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG)
                            .show();

                    // Cleared last, so the next page can only be requested once this page's rows
                    // are in the adapter.
                    nowLoading = false;

                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        activity.getResources();
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The long-pressed row's position is used directly as the index into the adapter.
        final UserValue objectInfo = adapter.getItem(menuInfo.position);
        Intent intent = new Intent(activity, UserActivity.class);
        Bundle mBundle = new Bundle();
        // The chosen user's id travels to UserActivity under the "userid" key; onItemClick uses
        // the same key.
        mBundle.putInt("userid", objectInfo.getUser());
        intent.putExtras(mBundle);
        startActivity(intent);

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.heroes_menu_items, menu);
        MenuItem item = menu.findItem(R.id.menu_about);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem aboutItem) {
                // The about dialog has a single positive button whose listener is empty, so
                // pressing it only closes the dialog.
                final int positiveButtonId = android.R.string.yes;
                final String titleStr = activity.getResources().getString(R.string.heroes_title);
                final String aboutStr = activity.getResources()
                        .getString(R.string.heroes_menu_about_description);
                // Construction du dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(titleStr).setMessage(aboutStr)
                        .setPositiveButton(HeroesFragment.this.getString(positiveButtonId),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).show();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // Inflating with a null parent drops the layout root's XML layout params, so fill-parent
        // params are set by hand below.
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_heroes_list, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return viewRoot;
    }

    /**
     * Offset of the next row to request from getHeroes; it is advanced only on the background
     * thread in getPage.
     */
    int currentIndex = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The row id, cast to int, is used as the adapter index rather than position.
        UserValue o = adapter.getItem((int) id);
        Intent intent = new Intent(activity, UserActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putInt("userid", o.getUser());
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        activity.getResources();
        // The search item opens SelectUserActivity with an empty bundle; any other item is left to
        // the superclass.
        switch (item.getItemId()) {
        case R.id.menu_search:
            Intent intent = new Intent(activity, SelectUserActivity.class);
            final Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivity(intent);
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup runs only on the first resume; later resumes keep the existing rows, offset and
        // paging flags.
        if (adapter != null)
            return;

        adapter = new HeroesListAdapter(activity);
        adapter.setLoadListener(new LoadListener() {

            @Override
            public void viewLastItem(int index) {
                Log.d(TAG, "Load more");
                // Index 0 is ignored. m_PreviousTotalCount stores index + 1 so the same index
                // reported twice loads only once: index 9 sets it to 10 and loads, a repeated 9
                // does nothing, and a later 19 loads again.
                if (index != 0) {
                    if (adapter != null && (m_PreviousTotalCount != index + 1)) {
                        m_PreviousTotalCount = index + 1;
                        getPage();
                    }
                }
            }

        });

        setListAdapter(adapter);

        getPage();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * index + 1 of the last viewed index that triggered a load, compared in the LoadListener.
     */
    int m_PreviousTotalCount;

    /**
     * Stores the host activity, which the toasts, intents and dialog all use; setActivity allows
     * setting it before attachment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

}
