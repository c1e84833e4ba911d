/*
 * Shows users found by a search, each with an avatar and a username, plus two marker row types:
 * NoItemsRow draws a not-found message and its EmptyRow subclass draws a blank view. One AQuery
 * inflates or reuses the row layout and a second one binds the avatar and name into it.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.inmemory.UserItem;
import mobi.melvivex.calorix.util.ServiceLocator;

public class UserListAdapter extends ArrayAdapter<UserItem> {
    protected static final String TAG = "UserListAdapter";
    AQuery aq;
    AQuery aq2;
    Context context;

    public UserListAdapter(Context context) {
        super(context, R.layout.list_item_user);
        this.context = context;
        aq = new AQuery(context);
        aq2 = new AQuery(context);
    }

    public static View getEmptyView(View view) {
        return new View(view.getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A position past the end of the list gives a null item, which gets a blank view.
        final UserItem item = (getCount() > position ? getItem(position) : null);
        if (item != null) {
            // EmptyRow is checked inside the NoItemsRow branch because, as a subclass, it would
            // otherwise get the not-found layout.
            if (item instanceof NoItemsRow) {
                if (item instanceof EmptyRow) {
                    view = getEmptyView(parent);
                } else {
                    view = aq.inflate(convertView, R.layout.list_item_not_found, parent);
                }
            } else {
                view = aq.inflate(convertView, R.layout.list_item_user, parent);
                @SuppressWarnings("unchecked")
                AQuery holder = (AQuery) aq2.recycle(view);
                String image = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + item.getId();
                // The avatar loads with memory and file caching on and the progress view shown
                // during loading; its URL ends with the user's id.
                holder.id(R.id.icon).progress(R.id.progress).image(image, true, true, 0, 0, null, -2, Float.MAX_VALUE);
                holder.id(R.id.username_name).text(item.getUsername());
            }
        } else {
            view = getEmptyView(parent);
        }

        return view;
    }

    public static class NoItemsRow extends UserItem {
    }

    public static class EmptyRow extends NoItemsRow {
    }
}
