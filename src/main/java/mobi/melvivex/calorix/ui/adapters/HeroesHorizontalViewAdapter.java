/*
 * Shows a horizontal strip of users, each with a name, a weight value prefixed with a minus sign
 * and an avatar loaded from the server by user id.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import com.androidquery.callback.ImageOptions;

import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.inmemory.UserValue;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;

public class HeroesHorizontalViewAdapter extends ArrayAdapter<UserValue> {
    /**
     * Logging tag
     */
    protected static final String TAG = "HeroesHorizontalViewAdapter";

    Activity activity;
    ImageOptions options;

    public HeroesHorizontalViewAdapter(final Activity activity, List<UserValue> data) {
        super(activity, R.layout.list_item_hero_horizontal, data);
        this.activity = activity;

        // Avatar images are shown at a 1:1 ratio and cached both in memory and on file.
        options = new ImageOptions();
        options.ratio = 1f;
        options.anchor = Float.MAX_VALUE;
        options.animation = -1;
        options.fileCache = true;
        options.memCache = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserValue entry = this.getItem(position);

        if (entry != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, so convertView is never reused. A null item
            // returns whatever view was passed in.
            convertView = inflater.inflate(R.layout.list_item_hero_horizontal, null);
            final AQuery aq = new AQuery(convertView);

            try {
                aq.id(R.id.name).text(entry.getUsername());
                // The weight is formatted in pounds or the other unit, according to the user's
                // profile setting.
                aq.id(R.id.value).text("-" + DisplayUtils.formatWeight(entry.getValue(), UserProfile.getInstance().isPoundMeasure(), activity));

                String avatarUrl = ServiceLocator.getServiceUrl() + "/a?t=p&e=" + entry.getUser();
                aq.id(R.id.icon).progress(R.id.progress).image(avatarUrl, options);

            } catch (Exception e) {
                // Any rendering failure is logged and the partly filled row is still returned.
                Log.e(TAG, "Coulnd't render hero", e);
            }
        }

        return convertView;
    }
}
