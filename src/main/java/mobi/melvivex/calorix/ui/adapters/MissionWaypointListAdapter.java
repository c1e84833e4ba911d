/*
 * Lists a mission's waypoints, each with a name, a description, an audio marker and a picture. The
 * picture comes from a local photo when there is one, and otherwise from the server for the
 * signed-in user. A fresh row is inflated on each call, and a null item gives an empty view.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;

import com.androidquery.callback.ImageOptions;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.sync.entity.Session;

public class MissionWaypointListAdapter extends ArrayAdapter<Waypoint> {
    /**
     * Logging tag
     */
    protected static final String TAG = "MissionWaypointListAdapter";

    Context context;
    AQuery aq;
    AQuery aq2;
    ImageOptions options;

    public MissionWaypointListAdapter(Context context) {
        super(context, R.layout.list_item_user);

        this.context = context;
        aq = new AQuery(context);
        aq2 = new AQuery(context);

        // These options apply only to server images: a square ratio with memory and file caching.
        options = new ImageOptions();
        options.ratio = 1f;
        options.anchor = Float.MAX_VALUE;
        options.fileCache = true;
        options.memCache = true;
    }

    public static View getEmptyView(View view) {
        return new View(view.getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Waypoint entry = null;
        if (this.getCount() > position) {
            entry = this.getItem(position);
        }

        if (entry != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so no state carries over between rows and each optional
            // field starts from the layout's default.
            View rowView = inflater.inflate(R.layout.list_item_mission_waypoint, null);
            // This local aq hides the field of the same name and is bound only to the new row.
            AbstractAQuery<AQuery> aq = new AQuery(rowView);
            aq.id(R.id.wp_name).text(entry.getName());

            // The audio icon is only ever made visible; a row without audio keeps the layout's
            // default.
            if (entry.getAudioUrl() != null && entry.getAudioUrl().length() > 0) {
                aq.id(R.id.audio_icon).visible();
            }

            if (entry.getDescription() != null) {
                // A null description leaves the layout's address text as it is.
                aq.id(R.id.wp_address).text(entry.getDescription());
            }

            // A local photo that fails to decode leaves the icon unset, and the error is logged.
            if (entry.getPhotoUrl() != null) {
                try {
                    Bitmap bm = DisplayUtils.decodeSampledBitmap(context, Uri.parse(entry.getPhotoUrl()), 1024f);
                    aq.id(R.id.icon).progress(R.id.progress).image(bm, 0.99f);
                } catch (Exception e) {
                    Log.e(TAG, "Could not load waypoint photo: " + entry.getPhotoUrl(), e);
                }
            } else {
                // Without a session or user id no image is requested, and the icon keeps its
                // layout default.
                Session session = CalorixApplication.getInstance().session;

                if (session != null && session.getUserId() != null) {
                    // The server image is keyed by the user id and the waypoint's created value,
                    // joined by a colon.
                    String avatarUrl = ServiceLocator.getServiceUrl() + "/a?t=uf&orig=true&guid=" + session.getUserId() + ":" + entry.getCreated();
                    aq.id(R.id.icon).progress(R.id.progress).image(avatarUrl, this.options);
                }
            }

            convertView = rowView;
        } else {
            convertView = getEmptyView(parent);
        }

        return convertView;
    }

    public static class NoItemsRow extends Mission {
    }
}
