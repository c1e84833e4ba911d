/*
 * Base list of users whose rows come from a subclass's getUsers. onResume builds the adapter once
 * and starts reload, which calls getUsers on a background thread and turns the JSON into adapter
 * rows on the UI thread. A counter drops results from older reloads. Tapping a row passes the user
 * to an optional listener. A long press offers a profile item that opens UserActivity with the
 * user id.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.inmemory.UserItem;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.adapters.UserListAdapter;

import needle.UiRelatedTask;
import needle.Needle;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UserListFragment extends ListFragment {
    protected static final String TAG = "UserListFragment";
    protected Activity activity;
    protected ViewGroup viewRoot;
    protected UserListAdapter adapter;
    /**
     * Incremented by each reload; a finished load adds its rows only if no newer reload has
     * started since.
     */
    private int reloadGeneration;
    UserSelectedListener selectedListener;

    public interface UserSelectedListener {
        public void userSelected(UserItem user);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_user_list_view,
                null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null adapter means the list is already set up, so resuming does not reload.
        if (adapter == null) {
            adapter = new UserListAdapter(activity);
            setListAdapter(adapter);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    UserItem selectedUser = adapter.getItem((int) id);
                    // The placeholder for an empty list is not a real user and is not reported to
                    // the listener.
                    if(selectedUser instanceof UserListAdapter.NoItemsRow)
                        return;

                    if(selectedListener != null)
                        selectedListener.userSelected(selectedUser);
                }
            });
            this.reload();
        }

        this.registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (this.getListView() == v) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Stops the menu for positions that no longer exist in the adapter, for example after
            // a reload cleared it.
            if(info.position >= adapter.getCount())
                return;

            UserItem userItem = adapter.getItem(info.position);

            // Rows without a positive id, such as placeholder rows, get no profile menu.
            if(userItem == null || userItem.getId() <= 0)
                return;

            menu.add(Menu.NONE, R.id.menu_profile, Menu.NONE, R.string.btn_profile);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-item selections are offered to every attached fragment, so a fragment the user
        // cannot see returns false and lets another one handle it.
        if(!this.getUserVisibleHint())
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int menuItemIndex = item.getItemId();

        if(info.position >= adapter.getCount())
            return false;

        UserItem userItem = adapter.getItem(info.position);

        // Returns true so that selections on placeholder rows are consumed without doing anything.
        if(userItem == null || userItem.getId() <= 0)
            return true;
        
        if (menuItemIndex == R.id.menu_profile) {
            Intent i = new Intent(activity, UserActivity.class);
            Bundle b = new Bundle();
            b.putInt("userid", userItem.getId());
            i.putExtras(b);
            startActivity(i);
        }
        return true;
    }

    /**
     * Runs on a background thread; any exception becomes the error toast in reload.
     */
    protected abstract JSONArray getUsers() throws Exception;

    /**
     * Clears the list at once, then refills it when the background fetch finishes. Suppose a
     * reload gets generation 1 and a second reload gets generation 2. If the first finishes
     * afterwards, 1 != 2, so its rows are dropped.
     */
    public void reload() {
        adapter.clear();
        final int generation = ++reloadGeneration;
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

            String error = null;
            JSONArray users = null;

            @Override
            protected Integer doWork() {

                try {
                    users = getUsers();
                } catch (Throwable e) {
                    Log.e(TAG, "Couldn't get users", e);
                    error = getResources().getString(R.string.select_user_could_not_get_user_list_error);
                }
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer arg0) {
                if (generation != reloadGeneration)
                    return;

                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        try {
                            JSONObject jobj = (JSONObject) users.get(i);
                            UserItem user = new UserItem();

                            if(jobj.has("id")) {
                                user.setId(jobj.getInt("id"));

                                // The avatar arrives as a string and is parsed here. A value that
                                // is not a number throws, and only this row is skipped.
                                if (jobj.has("avatar")) user.setAvatar(Integer.parseInt(jobj.getString("avatar")));
                                user.setUsername(jobj.getString("username"));
                                user.setLevel(jobj.getInt("level"));

                                adapter.add(user);
                            } else {
                                // Objects without an id become EmptyRow entries instead of users.
                                adapter.add(new UserListAdapter.EmptyRow());
                            }
                            
                        } catch (Throwable e) {
                            Log.e(TAG, "Couldn't add user to list", e);
                        }
                    }

                    // The NoItemsRow placeholder is added only after a successful fetch that
                    // produced no rows. After a failed fetch the list stays empty and a toast
                    // explains why.
                    if(adapter.getCount() == 0)
                        adapter.add(new UserListAdapter.NoItemsRow());
                }

                adapter.notifyDataSetChanged();

                if (error != null) {
                    Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public UserSelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(UserSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    /**
     * Lets callers register the context menu again without passing the list view.
     */
    public void registerForContextMenu() {
        this.registerForContextMenu(getListView());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
