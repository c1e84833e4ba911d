/*
 * Shows a fixed menu of ways to find motivators and opens the matching screen when a row is
 * tapped. onActivityCreated fills a FindInviteAdapter with MyListItem rows, each carrying its own
 * row layout, and makes the fragment the click listener. onItemClick maps the tapped position to
 * an activity: site search, address-book scan, or friend lists from Facebook, Twitter or Google.
 * The mapping holds only while the rows are added in the same order as the MyListItem type
 * constants.
 */
package mobi.melvivex.calorix.ui.fragment.motivators;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.motivators.FacebookFriendsListActivity;
import mobi.melvivex.calorix.ui.activity.motivators.GoogleFriendsListActivity;
import mobi.melvivex.calorix.ui.activity.motivators.ScanAddressBookActivity;
import mobi.melvivex.calorix.ui.activity.motivators.SearchUserActivity;
import mobi.melvivex.calorix.ui.activity.motivators.TwitterFriendsListActivity;

public class FindAndInviteMotivatorsFragment extends ListFragment implements AdapterView.OnItemClickListener {

    Activity activity;
    ViewGroup viewRoot;
    AQuery aq;


    /**
     * Pairs a type constant with the layout resource that draws that row; constants 0 to 4 equal
     * the positions of the rows added in onActivityCreated.
     */
    private class MyListItem {

        public static final int SEARCH_SITE = 0x0;
        public static final int SCAN_ADDRESS_BOOK = 0x1;
        public static final int ADD_FROM_FB = 0x2;
        public static final int ADD_FROM_TWITTER = 0x3;
        public static final int ADD_FROM_GPLUS = 0x4;
        public static final int ADD_FROM_VK = 0x5;
        public static final int ADD_FROM_OK = 0x6;


        public int type;
        public int listItemResource;

        private MyListItem(int type, int listItemResource) {
            this.type = type;
            this.listItemResource = listItemResource;
        }

        public int getListItemResource() {
            return this.listItemResource;
        }

        public void setListItemResource(int listItemResource) {

            this.listItemResource = listItemResource;

        }

    }

    /**
     * getView inflates the item's own layout anew on every call and ignores convertView, so a row
     * never shows a view built for a different layout.
     */
    public class FindInviteAdapter extends ArrayAdapter<MyListItem> {

        public FindInviteAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MyListItem item = this.getItem(position);

            return LayoutInflater.from(getContext()).inflate(item.getListItemResource(), null);

        }


    }

    /**
     * Called in the constructor so the fragment takes part in the options menu from the start.
     */
    public FindAndInviteMotivatorsFragment() {
        setHasOptionsMenu(true);
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity is set in onAttach, which runs before onActivityCreated, so the adapter gets a
        // live context.
        ArrayAdapter adapter = new FindAndInviteMotivatorsFragment.FindInviteAdapter(activity);

        // Order matters: onItemClick treats the position as the type, so the first row must be
        // SEARCH_SITE, the second SCAN_ADDRESS_BOOK, and so on.
        adapter.add(new MyListItem(MyListItem.SEARCH_SITE, R.layout.list_item_find_invite_search_site));
        adapter.add(new MyListItem(MyListItem.SCAN_ADDRESS_BOOK, R.layout.list_item_find_invite_scan_phone));
        adapter.add(new MyListItem(MyListItem.ADD_FROM_FB, R.layout.list_item_find_invite_fb));
        adapter.add(new MyListItem(MyListItem.ADD_FROM_TWITTER, R.layout.list_item_find_invite_twitter));
        adapter.add(new MyListItem(MyListItem.ADD_FROM_GPLUS, R.layout.list_item_find_invite_gplus));

        // getListView needs the view returned by onCreateView, which exists by the time
        // onActivityCreated runs.
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }


    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        this.activity = activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_find_invite_motivators_view, null);
        aq = new AQuery(viewRoot);

        return viewRoot;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Switches on position, not on the item's type field; tapping the third row (position 2)
        // opens the Facebook list because ADD_FROM_FB is 2.
        switch (position) {
            case MyListItem.SEARCH_SITE: {
                Intent intent = new Intent(activity, SearchUserActivity.class);

                // The bundle is empty; the target screens get no extras from here.
                Bundle b = new Bundle();


                intent.putExtras(b);

                // Only the site search is started for a result, under request code 995; the other
                // screens are started without one.
                this.startActivityForResult(intent, 995);

                break;
            }
            case MyListItem.SCAN_ADDRESS_BOOK: {
                Intent intent = new Intent(activity, ScanAddressBookActivity.class);

                Bundle b = new Bundle();

                intent.putExtras(b);

                this.startActivity(intent);

                break;
            }
            case MyListItem.ADD_FROM_FB: {

                Intent intent = new Intent(activity, FacebookFriendsListActivity.class);

                Bundle b = new Bundle();

                intent.putExtras(b);

                this.startActivity(intent);

                break;
            }
            case MyListItem.ADD_FROM_TWITTER: {

                Intent intent = new Intent(activity, TwitterFriendsListActivity.class);

                Bundle b = new Bundle();

                intent.putExtras(b);

                this.startActivity(intent);

                break;
            }
            case MyListItem.ADD_FROM_GPLUS: {

                Intent intent = new Intent(activity, GoogleFriendsListActivity.class);

                Bundle b = new Bundle();

                intent.putExtras(b);

                this.startActivity(intent);

                break;
            }
        }

        return;

    }


    /**
     * Lets a caller supply the activity directly, replacing the one stored by onAttach.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
