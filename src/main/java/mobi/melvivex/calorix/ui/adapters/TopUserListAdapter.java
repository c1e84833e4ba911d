/*
 * Shows a ranked list of users, with ProgressRow and ETCRow markers that get their own layouts.
 * Each score row shows the rank, the username, the score as an integer and an avatar fetched from
 * the service. The row of the user in the current session gets a different background. One AQuery
 * inflates rows and a second one binds values into the recycled view.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.inmemory.UserScore;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.fragment.motivators.HeroesFragment;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

public class TopUserListAdapter extends ArrayAdapter<UserScore> {
    AQuery aq;
    AQuery aq2;
    Context context;
    /**
     * Shared image settings for every avatar: memory and file caching are on, and a ratio of 1.0
     * makes the height follow the width.
     */
    ImageOptions options;
    HeroesFragment.LoadListener loadListener;

    protected static final String TAG = "TopUserListAdapter";
    
    public TopUserListAdapter(Context context) {
        super(context, R.layout.list_item_user);
        this.context = context;
        aq = new AQuery(context);
        aq2 = new AQuery(context);
        // Common options
        ImageOptions opts = new ImageOptions();
        opts.ratio = 1.0F;
        opts.anchor = Float.MAX_VALUE;
        opts.animation = -1;
        opts.fileCache = true;
        opts.memCache = true;
        options = opts;
    }

    /**
     * Returns a blank View in the given view's context, used for positions that have no item.
     */
    public static View getEmptyView(View view) {
        return new View(view.getContext());
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
		// A position past the end of the list gives a null item, and an empty view is returned for
		// it.
		final UserScore item = (getCount() > position ? getItem(position) : null);
        if (item != null) {
            if (item instanceof ProgressRow) {
                view = aq.inflate(convertView, R.layout.list_item_progress, parent);
            } else if (item instanceof ETCRow) {
                view = aq.inflate(convertView, R.layout.list_item_etc, parent);
            } else {
                view = aq.inflate(convertView, R.layout.list_item_top_user, parent);
                @SuppressWarnings("unchecked")
                AQuery holder = (AQuery) aq2.recycle(view);
				Session session = CalorixApplication.getInstance().session;
                // The numeric user id is turned into a string before it is compared with the
                // session's id; with no session, every row gets background_1. Both branches set a
                // colour because a recycled convertView may still carry the other one.
                if (session != null && Integer.toString(item.getUser()).equals(session.getUserId())) {
					holder.id(R.id.row).getView().setBackgroundColor(context.getResources().getColor(R.color.background_2));
				} else {
					holder.id(R.id.row).getView().setBackgroundColor(context.getResources().getColor(R.color.background_1));
				}
                // A positive rank is shown as it is; otherwise the 1-based position is shown, so
                // rank 0 at position 2 shows 3.
                holder.id(R.id.num).text(Integer.toString(item.getRank()>0 ? item.getRank() : position+1));
                holder.id(R.id.name).text(item.getUsername());
                // The score is cast to int, which drops any fraction: 12.7 shows as 12.
                holder.id(R.id.value).text(Integer.toString((int)item.getValue()));
                // The avatar URL appends the user id to the service base URL, and the view with id
                // progress is shown while the image loads.
                String image = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + item.getUser();
                AQuery aq1 = holder.id(R.id.icon);
                aq1.progress(R.id.progress).image(image, options);
            }
        } else {
            view = getEmptyView(parent);
        }

        return view;
    }

    public static class NoItemsRow extends UserScore {
    }

    public static class ProgressRow extends UserScore {
    }

    public static class ETCRow extends UserScore {
    }

    public static class EmptyRow extends NoItemsRow {
    }

	public void setLoadListener(HeroesFragment.LoadListener loadListener) {
		this.loadListener = loadListener;
	}
}
