/*
 * Shows a list of blog categories and turns taps into launches of other screens. A tap on a list
 * row starts the message list activity, with one flag or tag in its extras chosen by row position.
 * The options menu adds an item that opens the message editor and a search item that opens blog
 * search. The activity reference is set in onAttach or through setActivity and is the context of
 * every launch intent, so it must be set before any menu or row click.
 */
package mobi.melvivex.calorix.ui.fragment.blog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageEditActivity;
import mobi.melvivex.calorix.ui.activity.blog.BlogMessageListActivity;
import mobi.melvivex.calorix.ui.activity.search.BlogSearchActivity;

public class BlogCategoriesFragment extends Fragment {

    protected static final String TAG = "BlogCategoriesFragment";

    protected ViewGroup viewRoot;

    MenuItem searMenuItem;

    Activity activity;

    /**
     * Row positions 0 and 1 are fixed entries; every row after them is treated as a tag, see
     * onItemClick.
     */
    private final static int POSITION_ALL_POSTS = 0;

    private final static int POSITION_SUBSCRIPTIONS = 1;

    public BlogCategoriesFragment() {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the add and search items would not appear.
        setHasOptionsMenu(true);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater f) {
        f.inflate(R.menu.blog_categories_menu_items, m);
        searMenuItem = m.findItem(R.id.menu_search);
        MenuItem pubMenuItem = m.findItem(R.id.menu_add_post);
        pubMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent contractsIntent = new Intent(activity, BlogMessageEditActivity.class);
                contractsIntent.putExtras(new Bundle());
                startActivity(contractsIntent);
                return true;
            }
        });
        super.onCreateOptionsMenu(m, f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params of the XML root are not applied; the
        // next line sets match-parent on both axes instead.
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_blog_categories, null);
        viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ListView categories = (ListView) viewRoot.findViewById(R.id.categories);
        categories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent contractsIntent = new Intent(activity, BlogMessageListActivity.class);
                Bundle args = new Bundle();
                // Only one extra key is set per launch. Example: row 0 sends all=true, row 1 sends
                // sub=true, and row 3 sends tag set to that row item's toString().
                if (i == POSITION_ALL_POSTS) {
                    args.putBoolean("all", true);
                } else if (i == POSITION_SUBSCRIPTIONS) {
                    args.putBoolean("sub", true);
                } else {
                    String tagNane = adapterView.getItemAtPosition(i).toString();
                    args.putString("tag", tagNane);
                }
                contractsIntent.putExtras(args);
                startActivity(contractsIntent);
            }
        });
        return viewRoot;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_search: {
                Intent i = new Intent(activity, BlogSearchActivity.class);
                i.putExtras(new Bundle());
                startActivity(i);
                break;
            }
            default:
                // Any item other than search falls to the default handler; the add-post item has
                // its own listener returning true, which consumes the click before this method is
                // reached.
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Another way to supply the launch context besides onAttach; whichever runs last wins.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
