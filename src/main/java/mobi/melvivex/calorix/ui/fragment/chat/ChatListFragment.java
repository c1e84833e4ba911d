/*
 * Shows the user's chats as a list, loading them from the local message store first and then
 * syncing with the server. reload() resets the list and adapter, then runs getItems on a
 * background thread; getItems reads the stored chats and posts returnRes to the main thread to
 * fill the adapter. After that, reload starts getOnlineItems in a second background task, which
 * re-runs getItems if the sync changed anything and records a failed connection check in
 * connectionError. processMsg moves a chat with a new message to the top without a reload, and an
 * empty store shows a single NoItemsRow that item clicks ignore.
 */
package mobi.melvivex.calorix.ui.fragment.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.chat.ChatActivity;
import mobi.melvivex.calorix.ui.activity.motivators.SelectUserActivity;
import mobi.melvivex.calorix.ui.activity.motivators.UserActivity;
import mobi.melvivex.calorix.ui.adapters.ChatListAdapter;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.ChatStore;
import app.db.exercise.SyncManager;

public class ChatListFragment extends ListFragment {
    /**
     * Set by onAttach or setActivity and used as the Context for intents, dialogs and the adapter.
     */
    private Activity activity;

    protected static final String TAG = "ChatListView";

    /**
     * Replaced with an empty list by reload, then with the store's chats by getItems; returnRes
     * copies it into the adapter.
     */
    protected List<Chat> items;
    private ChatListAdapter adapter;
    protected ViewGroup viewRoot;

    /**
     * Null until onCreateOptionsMenu runs, which is why reload and the sync callback check it
     * before use.
     */
    protected MenuItem menuConnectionError;
    protected MenuItem menuNewChat;

    /**
     * Placeholder row added when there are no chats; it carries no chat data, so the click handler
     * returns early on it.
     */
    public class NoItemsRow extends Chat {}

    /**
     * Touches the adapter and list view, so it must run on the main thread (getItems posts it
     * through Needle). It replaces the adapter's rows, as it runs again after a roster sync.
     */
    protected Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            adapter.clear();
            if (items != null && items.size() > 0) {
                for (int i = 0; i<items.size(); i++)
                    adapter.add(items.get(i));
            }
            adapter.notifyDataSetChanged();

            // The listener is set again on every run; a click opens ChatActivity with the row's
            // getWith() value in the "with" extra.
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Chat item = adapter.getItem((int) id);
                    if (item instanceof NoItemsRow)
                        return;

                    if (item instanceof Chat) {
                        Intent i = new Intent(activity, ChatActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("with", ((Chat) item).getWith());
                        i.putExtras(b);
                        startActivity(i);
                    }
                }
            });
        }
    };

    /**
     * Runs on a background thread from reload(). Sync failures, a WSError included, are dropped
     * silently; only a failing connection check sets connectionError.
     */
    private void getOnlineItems() {
        // Sync chat messages with the server and reload the list if anything changed
        try {
            CalorixWebApi api = ServiceLocator.getService();
            String token = CalorixApplication.getInstance().session.getKey();
            SyncManager sm = new SyncManager(activity);
            // The result tells whether the sync changed any stored messages; only then are the
            // local chats re-read, so an unchanged sync leaves the list as it is.
            boolean changed = sm.updateChatMessages(api, token, System.currentTimeMillis(), 0L);
            if (changed)
                getItems();
        } catch (Exception | WSError e) {
        }

        try {
            // Runs whether or not the sync above succeeded; a failure sets connectionError, which
            // reload's final UI step reads to show the error icon.
            CalorixApplication.getInstance().checkConnection();
        } catch (Exception e) {
            Log.e(TAG, "BACKGROUND_PROC", e);
            connectionError = true;
        }
    }

    /**
     * Called off the main thread, from reload's first task and from getOnlineItems after a changed
     * sync. It only touches the adapter through returnRes on the main thread, and it registers the
     * list view for the context menu each time it runs.
     */
    protected void getItems() {
        ChatStore wd;

        wd = CalorixApplication.getInstance().getMessageStore();

        items = wd.getAllChats();
        // The list returned by getAllChats is modified here, so it must be mutable.
        if (items.size() == 0)
            items.add(new NoItemsRow());

        Needle.onMainThread().execute(returnRes);

        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Reset to false by reload and set to true only by a failed connection check;
     * onCreateOptionsMenu and the sync callback read it to show the error icon.
     */
    private boolean connectionError = false;

    public ChatListFragment() {
        super();

        // Without this, onCreateOptionsMenu would not be called and the new-chat and error items
        // would never exist.
        setHasOptionsMenu(true);
        // With this false, onResume loads only while items is still null, that is, on the first
        // resume.
        reloadOnResume = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id2 = item.getItemId();

        // info.position indexes the current adapter contents, which may include the placeholder
        // row.
        Chat chat = adapter.getItem(info.position);

        if (id2 == R.id.btn_delete) {
            ChatStore wd = CalorixApplication.getInstance().getMessageStore();
            try {
                // The store deletion comes first, so the row leaves the adapter only if it
                // succeeds; on SQLException the list is unchanged and a toast is shown.
                wd.deleteChat(chat);
                adapter.remove(chat);
                // Keeps the placeholder visible once the last chat is deleted.
                if (adapter.getCount() == 0)
                    adapter.add(new NoItemsRow());
                adapter.notifyDataSetChanged();
            } catch (SQLException e) {
                Log.e("ChatListView", "Couldn't remove chat");
                Toast.makeText(activity, getString(R.string.сhat_dialog_remove_message_error), Toast.LENGTH_SHORT).show();
            }
        } else if (id2 == R.id.menu_profile) {
            Intent i = new Intent(activity, UserActivity.class);
            Bundle b = new Bundle();
            // The chat's getWith() value is passed as "userid" to the profile screen.
            b.putInt("userid", chat.getWith());
            i.putExtras(b);
            startActivity(i);
        }

        // Every context item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Chat chat = adapter.getItem(info.position);

            menu.add(Menu.NONE, R.id.btn_delete, Menu.NONE, R.string.btn_delete);

            // Delete is always offered; the profile entry is added only when
            // ChatStore.isNotPositive returns false for the chat's with value.
            if (!ChatStore.isNotPositive(chat.getWith()))
                menu.add(Menu.NONE, R.id.menu_profile, Menu.NONE, R.string.btn_profile);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_list_menu_items, menu);

        menuConnectionError = menu.findItem(R.id.menu_connection_error);
        menuNewChat = menu.findItem(R.id.menu_add_chat);

        super.onCreateOptionsMenu(menu, inflater);

        // If an earlier sync already failed before the menu was built, the error icon is shown
        // right away.
        if (connectionError) {
            menuConnectionError.setVisible(true);
        }

        menuNewChat.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(activity, SelectUserActivity.class);
                Bundle b = new Bundle();
                i.putExtras(b);
                // Opens the user picker for a result with request code 995; returning false lets
                // the click also be dispatched to onOptionsItemSelected.
                startActivityForResult(i, 995);

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout params are set here to fill the container.
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_chat_list_view, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        return viewRoot;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Resources res = activity.getResources();
        int id2 = item.getItemId();

        // The error item opens a dialog whose retry button calls reload; the negative button only
        // dismisses it.
        if (id2 == R.id.menu_connection_error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(res.getString(R.string.сhat_list_alert_menu));
            builder.setMessage(res.getString(R.string.сhat_list_connection_error));
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(res.getString(R.string.сhat_btn_try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    reload();
                }
            }).setNegativeButton(res.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    protected boolean reloadOnResume;

    @Override
    public void onResume() {
        super.onResume();

        // Example: on the first resume items is null, so reload runs; on later resumes items is
        // set and reloadOnResume is false, so it returns.
        if (!reloadOnResume && items != null)
            return;

        reload();
    }

    /**
     * May be called from any thread, so the adapter work is posted to the main thread. Only a chat
     * already in the adapter, matched by getId(), is moved; recCh replaces the old object at
     * position 0, and an unmatched chat is not added.
     */
    public void processMsg(final Chat recCh, final Message recMsg) {
        if (activity != null) {
            // Move the updated chat to the top of the list
            Needle.onMainThread().execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i<adapter.getCount(); i++) {
                        Chat ch2 = adapter.getItem(i);
                        if (ch2.getId() == recCh.getId()) {
                            adapter.remove(ch2);
                            adapter.insert(recCh, 0);
                            break;
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    public void reload() {
        items = new ArrayList<>();
        // A new empty adapter clears stale rows at once; it is stored in the field so returnRes
        // and processMsg fill this adapter.
        setListAdapter(adapter = new ChatListAdapter(activity, new ArrayList<Chat>()));
        // Clears the previous failure and hides its icon before retrying.
        connectionError = false;

        if (menuConnectionError != null) {
            menuConnectionError.setVisible(false);
            activity.invalidateOptionsMenu();
        }

        // Load local chats first, then sync with the server
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

            @Override
            protected Integer doWork() {
                getItems();
                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer aInteger) {
                // The sync starts only after the local load's UI step, so stored chats can appear
                // before the network work begins.
                Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

                    @Override
                    protected Integer doWork() {
                        getOnlineItems();
                        return 0;
                    }

                    @Override
                    protected void thenDoUiRelatedWork(Integer aInteger) {
                        // The icon is shown only when the connection check failed and the options
                        // menu has already been created.
                        if (connectionError && menuConnectionError != null) {
                            menuConnectionError.setVisible(true);
                            activity.invalidateOptionsMenu();
                        }
                    }
                });
            }
        });

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
