/*
 * Shows a paged list of blog posts fetched from a web service for the current query and sort
 * order, with menu items to subscribe or unsubscribe, sort, search and write a new post. When
 * forceRefresh is set, onResume resets the paging counters and installs a new adapter. That
 * adapter's load listener calls getPage when the last row comes into view. getPage asks the server
 * in the background for ten posts starting at currentIndex and marks each one bookmarked from the
 * local database. Back on the main thread it appends the rows, moves currentIndex forward and
 * stops paging after a short page. updateUI picks the progress, error, empty or list view from
 * nowLoading, noConnectionError and the adapter count.
 */
package mobi.melvivex.calorix.ui.fragment.blog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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

import com.androidquery.AQuery;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.inmemory.Post;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageActivity;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageEditActivity;
import mobi.melvivex.calorix.ui.activity.search.BlogSearchActivity;
import mobi.melvivex.calorix.ui.adapters.BlogMessageListAdapter;
import mobi.melvivex.calorix.util.WSError;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;

import needle.Needle;
import needle.UiRelatedTask;

import app.db.exercise.FoodRepository;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogMessageListFragment extends ListFragment implements AdapterView.OnItemClickListener {
    AQuery aq;
    Activity activity;
    BlogMessageListAdapter adapter;
    /**
     * Offset sent with the next page request; it counts the rows appended by completed loads and
     * goes back to 0 on each forced refresh.
     */
    int currentIndex = 0;
    MenuItem menuSubscribe;
    MenuItem menuUnSubscribe;
    boolean noConnectionError;
    /**
     * Holds index + 1 of the last row that started a load, so repeated viewLastItem calls for the
     * same last row do not start another load.
     */
    int m_PreviousTotalCount;
    /**
     * nowLoading blocks a second getPage while one runs, forceRefresh makes the next onResume
     * rebuild the list, and onlineStorageExhausted stops paging once a page returns fewer than ten
     * posts.
     */
    boolean nowLoading, forceRefresh,
            onlineStorageExhausted;
    /**
     * Blog shown by this list; whether it has a "subscribed" key decides which subscribe item is
     * visible, and the subscribe tasks add or remove that key.
     */
    private JSONObject blog;
    MenuItem[] sortItems;
    MenuItem sortMenuItem;
    MenuItem searchMenuItem;
    /**
     * Filter passed to searchBlog; "sub" or a "search" prefix hides sorting, a "blog" prefix shows
     * the submenu, and "bookmarks" changes the empty-list texts.
     */
    private String query = "";
    /**
     * Index into sortItems (0 to 6) and the sort code sent to the server; onCreate replaces this
     * default with the value stored in the user profile.
     */
    private int sortBy = 3;
    /**
     * Posted to the main thread by the loader on service or I/O errors; the flag it sets makes
     * updateUI show the error view.
     */
    protected Runnable returnError = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
            noConnectionError = true;
        }
    };
    protected static final String TAG = "BlogMessageListFragment";

    public BlogMessageListFragment() {
        super();
        setHasOptionsMenu(true);
    }

    /**
     * Starts one page load and does nothing while a load runs or after the last page. A progress
     * row is appended first so the list shows a spinner at its end until the results arrive.
     */
    private void getPage() {
        if (!onlineStorageExhausted && !nowLoading) {
            nowLoading = true;
            noConnectionError = false;
            updateUI();
            final BlogMessageListAdapter.ProgressRow progressRow = new BlogMessageListAdapter.ProgressRow();
            adapter.add(progressRow);
            adapter.notifyDataSetChanged();
            Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

                final List<BlogMessageListAdapter.BlogMessageContainer> items = new ArrayList<BlogMessageListAdapter.BlogMessageContainer>();
                private boolean error;
                // Snapshots of the adapter and offset at start time; the request uses this offset
                // even if currentIndex changes meanwhile, and the adapter is used to detect a
                // refresh.
                final BlogMessageListAdapter target = adapter;
                final int offset = currentIndex;
                private boolean exhausted;

                @Override
                protected Integer doWork() {
                    try {
                        if (!onlineStorageExhausted) {
                            CalorixWebApi service = ServiceLocator.getService();
                            try {
                                String key = CalorixApplication.getInstance().session.getKey();
                                // Requests ten posts from offset; for example, after two full
                                // pages currentIndex is 20, so this page starts at 20.
                                JSONArray result = service.searchBlog(query, key,
                                        offset, 10, sortBy);
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject item = result.getJSONObject(i);
                                    Post bo = Post.parse(item);
                                    BlogMessageListAdapter.BlogMessageContainer container = new BlogMessageListAdapter.BlogMessageContainer();
                                    container.setMessage(bo);
                                    items.add(container);
                                    // Each post is marked bookmarked if the local database holds a
                                    // note for its guid; an SQL failure is only logged and leaves
                                    // the flag as Post.parse set it.
                                    FoodRepository dbHelper = CalorixApplication.getInstance().createMyDb();
                                    try {
                                        bo.setBookmarked(dbHelper.findNoteByTarget(bo.getGuid()) != null);
                                    } catch (SQLException e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                                // For example, 7 results mark the list exhausted, so no more
                                // requests follow; exactly 10 allow another request, which may
                                // come back empty.
                                exhausted = result.length() < 10;
                            } catch (WSError e) {
                                Log.d(TAG, "Unexpected exception", e);
                                Needle.onMainThread().execute(returnError);
                            } catch (IOException e) {
                                Needle.onMainThread().execute(returnError);
                                Log.d(TAG, "Unexpected exception", e);
                            } catch (Exception e) {
                                Log.e(TAG, "Unexpected exception", e);
                                Needle.onMainThread().execute(returnError);
                            }
                        }
                    } catch (Exception e) {
                        error = true;
                        Log.e(TAG, "Unexpected exception", e);
                    }
                    // Each container is loaded on the background thread, before the UI step adds
                    // it.
                    for (BlogMessageListAdapter.BlogMessageContainer container : items) {
                        container.load(activity);
                    }
                    return 0;
                }

                @Override
                protected void thenDoUiRelatedWork(Integer result) {
                    // If a refresh installed a new adapter during this load, the results belong to
                    // the old list and are dropped.
                    if (target != adapter) {
                        return;
                    }
                    for (BlogMessageListAdapter.BlogMessageContainer container : items) {
                        adapter.add(container);
                        // currentIndex advances by each appended row, so the next request starts
                        // right after them.
                        currentIndex++;
                    }
                    onlineStorageExhausted = exhausted;
                    // The progress row is removed only after the new rows are added, so the list
                    // never looks empty between the two steps.
                    adapter.remove(progressRow);
                    adapter.notifyDataSetChanged();
                    if (error) {
                        Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                    }
                    // nowLoading is cleared before updateUI so it shows the list, empty or error
                    // view rather than the spinner.
                    nowLoading = false;
                    updateUI();
                }
            });
        }
    }

    /**
     * Does nothing for the subscribe items until both the blog and the menu exist. The sort item
     * is shown only when the adapter holds more than one row.
     */
    private void updateMenu() {
        if (blog != null && menuSubscribe != null) {
            if (blog.has("subscribed")) {
                menuSubscribe.setVisible(false);
                menuUnSubscribe.setVisible(true);
            } else {
                menuSubscribe.setVisible(true);
                menuUnSubscribe.setVisible(false);
            }
        }

        if (sortMenuItem != null)
            sortMenuItem.setVisible(adapter != null && adapter.getCount() > 1);
    }

    /**
     * Unchecks every sort item and checks the one at sortBy; needs sortItems built and sortBy
     * between 0 and 6.
     */
    private void updateMenuItems() {
        for (int i = 0; i < sortItems.length; i++) {
            sortItems[i].setChecked(false);
        }

        sortItems[sortBy].setChecked(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for toasts, intents and the adapter.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the query saved by onSaveInstanceState; a null bundle keeps the current query.
        parseArguments(savedInstanceState);
        sortBy = UserProfile.getInstance().getBlogMessageSortBy();
        // Makes the first onResume build the adapter and load the first page.
        forceRefresh = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.blog_message_list_menu_items, menu);

        searchMenuItem = menu.findItem(R.id.menu_search);
        sortMenuItem = menu.findItem(R.id.menu_sort_menu);

        // Sort items are wired only when the query is neither "sub" nor starts with "search";
        // otherwise sorting and the submenu are hidden.
        if (!"sub".equals(query) && !query.startsWith("search")) {
            sortItems = new MenuItem[7];
            sortItems[0] = menu.findItem(R.id.menu_sort_by_day_rating);
            sortItems[1] = menu.findItem(R.id.menu_sort_by_week_rating);
            sortItems[2] = menu.findItem(R.id.menu_sort_by_month_rating);
            sortItems[3] = menu.findItem(R.id.menu_sort_by_rating);
            sortItems[4] = menu.findItem(R.id.menu_sort_by_date_desc);
            sortItems[5] = menu.findItem(R.id.menu_sort_by_date);
            sortItems[6] = menu.findItem(R.id.menu_sort_by_commented_date);

            updateMenuItems();

            MenuItem.OnMenuItemClickListener onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The item's menu order minus one gives the index, for example an item with
                    // order 5 yields sortBy 4, the entry in sortItems[4].
                    sortBy = item.getOrder() - 1;
                    UserProfile.getInstance().setBlogMessageSortBy(sortBy);
                    updateMenuItems();
                    // The new order is stored in the profile, and calling onResume with
                    // forceRefresh set reloads from the first page right away.
                    forceRefresh = true;
                    onResume();
                    return true;
                }
            };

            for (MenuItem menuItem : sortItems) {
                menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
            }
        } else {
            sortMenuItem.setVisible(false);
            menu.findItem(R.id.menu_submenu).setVisible(false);
        }

        if (query.startsWith("blog"))
            menu.findItem(R.id.menu_submenu).setVisible(true);

        menuSubscribe = menu.findItem(R.id.menu_subscribe);
        menuUnSubscribe = menu.findItem(R.id.menu_unsubscribe);
        menuSubscribe.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // Captures the current blog so the task updates this object even if setBlog
                // replaces it; with a null blog the lookup throws, the Throwable catch sets
                // failed, and the failure toast shows.
                final JSONObject obj = blog;
                Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

                    @Override
                    protected Integer doWork() {
                        try {
                            CalorixWebApi service = ServiceLocator.getService();
                            String key = CalorixApplication.getInstance().session.getKey();
                            service.subscribeBlog(obj.getInt("id"), key);
                            // Adding the key is what updateMenu reads to switch to the unsubscribe
                            // item.
                            obj.put("subscribed", 1);
                        } catch (Throwable t) {
                            failed = true;
                            Log.e(TAG, "Couldn't unblock user", t);
                        }
                        return 0;
                    }

                    private boolean failed;

                    @Override
                    protected void thenDoUiRelatedWork(Integer result) {
                        // Runs on both outcomes; after a failure the key is unchanged, so the menu
                        // stays as it was.
                        updateMenu();
                        if (failed) {
                            Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(activity, getString(R.string.blog_list_blog_now_subscribed), Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            }
        });

        menuUnSubscribe.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                final JSONObject obj = blog;
                Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {

                    @Override
                    protected Integer doWork() {
                        try {
                            CalorixWebApi service = ServiceLocator.getService();
                            String key = CalorixApplication.getInstance().session.getKey();
                            service.unsubscribeBlog(obj.getInt("id"), key);
                            // Removing the key makes updateMenu show the subscribe item again.
                            obj.remove("subscribed");
                        } catch (Throwable t) {
                            failed = true;
                            Log.e(TAG, "Couldn't unblock user", t);
                        }
                        return 0;
                    }

                    private boolean failed;

                    @Override
                    protected void thenDoUiRelatedWork(Integer result) {
                        updateMenu();
                        if (failed) {
                            Toast.makeText(activity, R.string.sync_error_server_unavailable, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(activity, getString(R.string.blog_list_blog_now_unsubscribed), Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            }
        });

        MenuItem menuItem = menu.findItem(R.id.menu_add_post);

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens the post editor with an empty bundle, which starts a new post.
                Intent intent = new Intent(activity, BlogMessageEditActivity.class);
                Bundle bundleExtra = new Bundle();
                intent.putExtras(bundleExtra);
                startActivity(intent);
                return true;
            }
        });

        updateMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params are set explicitly to fill the container.
        ViewGroup onCreateView = (ViewGroup) inflater.inflate(R.layout.fragment_blog_message_list_view,
                null);
        aq = new AQuery(onCreateView);
        onCreateView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        aq.id(R.id.breadcrumb_container).gone();
        // Clears the rows, then reloads the list from the first page.
        aq.id(R.id.btn_retry).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clear();
                forceRefresh = true;
                onResume();
            }
        });

        // Only the bookmarks list gets its own empty-list message and hint.
        if (query.equals("bookmarks")) {
            aq.id(R.id.norows_message).text(getString(R.string.blog_message_no_message_bookmarks));
            aq.id(R.id.norows_message_hint).text(getString(R.string.blog_message_no_message_bookmarks_hint));
        }

        return onCreateView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is indexed by the row id, and the no-items placeholder row does not open
        // anything.
        if (adapter.getItem((int) id) instanceof BlogMessageListAdapter.NoItemsRow)
            return;

        Post message = adapter.getItem((int) id).getMessage();
        Log.d("Click", "(" + id + ")-(" + position + ")");
        Bundle bundeExtra = new Bundle();
        Intent intent = new Intent(activity, BlogMessageActivity.class);
        bundeExtra.putInt("id", message.getId());
        intent.putExtras(bundeExtra);
        // Opens the post by its id, with request code 997.
        startActivityForResult(intent, 997);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Resources resources = activity.getResources();
        switch (item.getItemId()) {
            // The connection error item asks to retry; choosing try again forces a reload from the
            // first page, and no does nothing.
            case R.id.menu_connection_error:
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(resources.getString(R.string.сhat_list_alert_menu));
                alert.setMessage(resources.getString(R.string.сhat_list_connection_error));
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setPositiveButton(resources.getString(R.string.сhat_btn_try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forceRefresh = true;
                        onResume();
                    }
                }).setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
                return true;
            // Opens the search screen with empty extras.
            case R.id.menu_search:
                Bundle bundleExtra = new Bundle();
                Intent intent = new Intent(activity, BlogSearchActivity.class);
                intent.putExtras(bundleExtra);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the paging state and swaps in a fresh adapter. It runs only after onCreate,
        // refresh(), a sort change or a retry.
        if (forceRefresh) {
            currentIndex = 0;
            m_PreviousTotalCount = 0;
            nowLoading = false;
            onlineStorageExhausted = false;
            adapter = new BlogMessageListAdapter(activity);
            adapter.setLoadListener(new LoadListener() {

                @Override
                public void viewLastItem(int index) {
                    Log.d(TAG, "Load more");
                    // Index 0 never loads. Each new last-row index loads once: for example,
                    // viewLastItem(9) on a ten-row page sets the count to 10 and calls getPage,
                    // and later calls with 9 are ignored.
                    if (index != 0 && adapter != null && m_PreviousTotalCount != index + 1) {
                        m_PreviousTotalCount = index + 1;
                        getPage();
                    }
                }
            });

            // The adapter must be attached before getPage, which adds the progress row to it.
            setListAdapter(adapter);
            getPage();
            forceRefresh = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the query so onCreate can restore it after recreation.
        outState.putString("query", query);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Row taps go to onItemClick, and the list gets a context menu.
        getListView().setOnItemClickListener(this);
        registerForContextMenu(getListView());
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Reads the query as soon as arguments are set, before onCreate runs.
        parseArguments(args);
    }

    public void setBlog(JSONObject blog) {
        this.blog = blog;

        // Shows the right subscribe item for the new blog.
        updateMenu();
    }

    /**
     * Hides all four views, then shows one. While loading, a list with at most one row (just the
     * progress row) shows the full spinner; otherwise the list stays visible. When idle, a failed
     * fetch shows the error view, else the empty message or the list. Needs aq, so it must run
     * after onCreateView.
     */
    void updateUI() {
        updateMenu();

        aq.id(R.id.progress).gone();
        aq.id(R.id.norows_msg).gone();
        aq.id(android.R.id.list).gone();
        aq.id(R.id.error_msg).gone();

        if (nowLoading) {
            if (adapter == null || adapter.getCount() <= 1) {
                aq.id(R.id.progress).visible();
            } else {
                aq.id(android.R.id.list).visible();
            }
        } else if (noConnectionError) {
            aq.id(R.id.error_msg).visible();
        } else {
            if (adapter == null || adapter.getCount() <= 0) {
                aq.id(R.id.norows_msg).visible();
            } else {
                aq.id(android.R.id.list).visible();
            }
        }
    }

    /**
     * A bundle without "query" sets query to null, since Bundle.getString returns null for a
     * missing key.
     */
    private void parseArguments(Bundle args) {
        if (args != null) {
            query = args.getString("query");
        }
    }

    /**
     * Only marks the list stale; the reload happens at the next onResume.
     */
    public void refresh() {
        forceRefresh = true;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Called by the adapter with the position of the last row shown, which drives paging.
     */
    public interface LoadListener {

        public void viewLastItem(int index);
    }
}
