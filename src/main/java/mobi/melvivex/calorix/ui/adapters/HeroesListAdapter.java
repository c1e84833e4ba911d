/*
 * Lists users with a name, a minus-prefixed weight value and a server avatar. It tells a load
 * listener when the last row is drawn, so more rows can be fetched. A ProgressRow item shows a
 * progress layout instead of a user row, and a null item gives a blank view.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.inmemory.UserValue;
import mobi.melvivex.calorix.ui.fragment.motivators.HeroesFragment;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;

public class HeroesListAdapter extends ArrayAdapter<UserValue> {
    /**
     * Logging tag
     */
    protected static final String TAG = "HeroesListAdapter";

    Context context;
    AQuery aq;
    AQuery aq2;
    ImageOptions options;
    HeroesFragment.LoadListener loadListener;

    public HeroesListAdapter(Context context) {
        super(context, R.layout.list_item_user);

        this.context = context;
        // aq inflates rows and aq2 is re-pointed at each row to fill it, so one pair of AQuery
        // objects serves every row.
        aq = new AQuery(context);
        aq2 = new AQuery(context);

        options = new ImageOptions();
        options.ratio = 1f;
        options.anchor = Float.MAX_VALUE;
        options.animation = -1;
        options.fileCache = true;
        options.memCache = true;
    }

    public static View getEmptyView(View parent) {
        return new View(parent.getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            UserValue entry = null;
            if (this.getCount() > position) {
                entry = this.getItem(position);
            }

            if (entry != null) {
                if (entry instanceof ProgressRow) {
                    // AQuery.inflate reuses convertView only when it was inflated from the same
                    // layout, so progress rows and hero rows are never mixed up.
                    convertView = aq.inflate(convertView, R.layout.list_item_progress, parent);
                    return convertView;
                }

                convertView = aq.inflate(convertView, R.layout.list_item_hero, parent);
                // recycle points aq2 at this row. row is that same object, so the calls that
                // follow fill only this row's views.
                final AQuery row = (AQuery)aq2.recycle(convertView);

                row.id(R.id.name).text(entry.getUsername());
                row.id(R.id.value).text("-" + DisplayUtils.formatWeight(entry.getValue(), UserProfile.getInstance().isPoundMeasure(), context));

                String avatarUrl = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + entry.getUser();
                (row.id(R.id.icon).progress(R.id.progress)).image(avatarUrl, options);
            } else {
                convertView = getEmptyView(parent);
            }
        } finally {
            // This runs in finally, so the listener also fires for a ProgressRow, which returns
            // early, and when filling a row throws. For example, with 20 items, drawing position
            // 19 calls viewLastItem(19).
            if (position == this.getCount() - 1 && this.loadListener != null) {
                this.loadListener.viewLastItem(position);
            }
        }

        return convertView;
    }

    public static class EmptyRow extends NoItemsRow {
    }

    public static class NoItemsRow extends UserValue {
    }

    public static class ProgressRow extends UserValue {
    }

    public void setLoadListener(HeroesFragment.LoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
