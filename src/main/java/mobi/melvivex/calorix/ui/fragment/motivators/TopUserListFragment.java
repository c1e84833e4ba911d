/*
 * Shows one ranked list of user scores, fetched in a single request for the period and title set
 * through the fragment's arguments. onResume creates the adapter on the first resume and calls
 * getPage. getPage runs the request on a background thread, then on the main thread adds the rows
 * and drops its progress row. Each score with a rank above zero is preceded by an ETCRow, and a
 * NoItemsRow is shown when the reply is empty. Clicking or long-pressing a row opens UserActivity
 * only when that row's user id is above zero.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.inmemory.UserScore;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.motivators.SelectUserActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.adapters.TopUserListAdapter;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;

public class TopUserListFragment extends ListFragment implements AdapterView.OnItemClickListener {

    protected static final String TAG = "DBView";

    /**
     * Posted to the main thread from the request's catch blocks so the failure toast is shown from
     * the UI thread.
     */
    protected Runnable returnError = new Runnable() {
        public void run() {
            Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
        }
    };

    protected ViewGroup viewRoot;

    protected TopUserListAdapter adapter;

    protected Activity activity;

    protected List<UserScore> items;

    public final static int ROWS = 10;

    public TopUserListFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnItemClickListener(this);
        registerForContextMenu(getListView());
    }

    public interface LoadListener {
        void viewLastItem(int index);
    }

    /**
     * Argument keys read by parseArguments; the period is read as a String and the title as an
     * int.
     */
    public final static String PERIOD_PARAM = "period";
    public final static String TITLE_PARAM = "userTitle";

    /**
     * Defaults used for the request when the arguments lack the matching key.
     */
    int userTitle = 0;

    String period = "7";

    private void getPage() {
        // Unlike the paged lists, there are no loading flags here; it runs once per adapter, from
        // onResume.
        final TopUserListAdapter.ProgressRow pr = new TopUserListAdapter.ProgressRow();
        adapter.add(pr);
        adapter.notifyDataSetChanged();

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

            // Only the outer catch sets this, for exceptions raised outside the inner try; request
            // failures go through returnError.
            private boolean error;

            // Filled on the background thread and read only in thenDoUiRelatedWork after doWork
            // has returned.
            final List<UserScore> items = new ArrayList<UserScore>();

            protected Integer doWork() {
                try {
                    CalorixWebApi api = ServiceLocator.getService();
                    try {
                        String az = CalorixApplication.getInstance().session.getKey();
                        // All rows come back in one call; there is no offset or page size here.
                        JSONArray array = api.getTopItems(userTitle, period, az);
                        for (int i = 0; i < array.length(); i++) {
                            UserScore dm = UserScore.parse(array.getJSONObject(i));
                            items.add(dm);
                        }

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
                } catch (Exception e) {
                    error = true;
                    Log.e(TAG, "Unexpected exception", e);
                }
                return 0;
            }

            protected void thenDoUiRelatedWork(Integer result) {

                // An ETCRow is inserted before each score whose rank is above zero; for ranks 0,
                // 0, 5 the rows are score, score, ETCRow, score.
                for (UserScore us : items) {
                    if (us.getRank() > 0)
                        adapter.add(new TopUserListAdapter.ETCRow());
                    adapter.add(us);
                }
                // The progress row is removed after the scores are added; it is removed whether or
                // not the request succeeded.
                adapter.remove(pr);

                // The adapter starts empty and is filled only once, so an empty reply alone
                // decides the NoItemsRow.
                if (items.size() == 0)
                    adapter.add(new TopUserListAdapter.NoItemsRow());

                adapter.notifyDataSetChanged();

                if (error)
                    Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        activity.getResources();
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final UserScore objectInfo = adapter.getItem(menuInfo.position);
        // Rows whose user id is zero or below do nothing but still consume the selection.
        if (objectInfo.getUser() > 0) {
            Intent intent = new Intent(activity, UserActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("userid", objectInfo.getUser());
            intent.putExtras(mBundle);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // Reuses the heroes list layout; the null parent means fill-parent params must be set
        // explicitly.
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_heroes_list, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return viewRoot;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        UserScore o = adapter.getItem((int) id);
        // Same user-id check as the context menu: only ids above zero open UserActivity.
        if (o.getUser() > 0) {
            Intent intent = new Intent(activity, UserActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putInt("userid", o.getUser());
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        activity.getResources();
        switch (item.getItemId()) {
        // Search opens SelectUserActivity with an empty bundle; other items go to the superclass.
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

        // Setup and loading happen only on the first resume; later resumes keep the list as it is.
        if (adapter != null)
            return;

        adapter = new TopUserListAdapter(activity);
        setListAdapter(adapter);

        getPage();
    }

    @Override
    public void setArguments(Bundle args) {
        // Arguments are parsed as soon as they are set, so period and userTitle are in place
        // before onResume issues the request.
        super.setArguments(args);
        parseArguments(args);
    }

    private void parseArguments(Bundle arguments) {
        // A null bundle, or a missing key, leaves the matching default untouched.
        if (arguments != null) {
            if (arguments.containsKey(PERIOD_PARAM))
                period = arguments.getString(PERIOD_PARAM);
            if (arguments.containsKey(TITLE_PARAM))
                userTitle = arguments.getInt(TITLE_PARAM);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    int m_PreviousTotalCount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stores the host activity used for toasts, intents and the adapter.
        this.activity = activity;
    }

}
