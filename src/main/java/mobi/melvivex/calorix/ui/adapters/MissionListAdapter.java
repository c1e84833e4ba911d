/*
 * Renders a list of missions, each with an icon, an optional background picture, and the distance
 * and time of its stored track. Each row also has an activity-type label and either a running
 * label or the distance from the last known location to the track start. Every bind loads the
 * mission's track from the track repository, and a NoItemsRow item shows a not-found layout
 * instead. setLocation only stores the location, so the distance shown changes on the next bind.
 */
package mobi.melvivex.calorix.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.fragment.mission.MissionListFragment;
import mobi.melvivex.calorix.util.ActivityIcons;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.FormatUtils;
import mobi.melvivex.calorix.util.LocationUtils;
import mobi.melvivex.calorix.util.ServiceLocator;

import app.db.exercise.TrackRepository;

public class MissionListAdapter extends ArrayAdapter<Mission> {
    /**
     * Logging tag
     */
    protected static final String TAG = "TrackListAdapter";

    Context context;
    AQuery aq;
    AQuery aq2;
    Location location;
    MissionListFragment.LoadListener loadListener;

    public MissionListAdapter(Context context) {
        super(context, R.layout.list_item_user);

        this.context = context;
        // aq inflates rows and aq2 is re-pointed at each one to fill it.
        aq = new AQuery(context);
        aq2 = new AQuery(context);
    }

    public static View getEmptyView(View view) {
        return new View(view.getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Mission entry = null;
        if (this.getCount() > position) {
            entry = this.getItem(position);
        }

        if (entry != null) {
            if (entry instanceof NoItemsRow) {
                // AQuery.inflate reuses convertView only if it came from the same layout, so a
                // not-found row is never filled as a mission row.
                convertView = aq.inflate(convertView, R.layout.list_item_not_found, parent);
                return convertView;
            }

            final TrackRepository trackDb = CalorixApplication.getInstance().getTrackDb();
            // This may be null when no track is stored. The distance and time then stay blank, and
            // the distance-to field shows "?".
            Track track = trackDb.loadTrack(entry.getTrackId());

            convertView = aq.inflate(convertView, R.layout.list_item_mission, parent);
            AQuery myAq = (AQuery) aq2.recycle(convertView);

            String icon = entry.getIcon();
            // Without an icon of its own, one is requested from the server keyed by the mission's
            // created value.
            if (icon == null) {
                icon = ServiceLocator.getServiceUrl() + "/a?t=m&e=" + entry.getCreated();
            }

            ((AQuery) (myAq.id(R.id.icon).progress(R.id.progress))).image(icon, true, true, 0, 0, null, ViewGroup.LayoutParams.WRAP_CONTENT, Float.MAX_VALUE);

            View container = myAq.id(R.id.item_container).getView();
            // The row's own background is saved once, in a tag holding a one-element array, the
            // first time the view is bound.
            if (container.getTag(R.id.item_container) == null) {
                container.setTag(R.id.item_container, new Drawable[] { container.getBackground() });
            }
            // Restoring the saved background on every bind stops a recycled row from keeping the
            // previous mission's picture when this mission has none or its decoding fails.
            container.setBackground(((Drawable[]) container.getTag(R.id.item_container))[0]);
            if (entry.getPicture() != null) {
                try {
                    if (entry.getPicture() != null && entry.getPicture().length() > 0) {
                        // The local picture is decoded through DisplayUtils.decodeSampledBitmap
                        // with 1024 as its size argument and centred as the row background. A
                        // decoding error is logged and the saved background stays.
                        Bitmap bm = DisplayUtils.decodeSampledBitmap(context, Uri.parse(entry.getPicture()), 1024f);
                        final Drawable bitmapDrawable = new BitmapDrawable(bm);
                        ((BitmapDrawable)bitmapDrawable).setGravity(Gravity.CENTER);
                        myAq.id(R.id.item_container).getView().setBackground(bitmapDrawable);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't load local image: " + entry.getPicture(), e);
                }
            }

            myAq.id(R.id.name).text(entry.getName());
            // Distance and time are cleared first, because a recycled row would otherwise show the
            // previous mission's values.
            myAq.id(R.id.distance).text("");
            myAq.id(R.id.time).text("");
            // The running mission's id comes from the profile. Its row shows the running label and
            // hides the distance to the start.
            if (UserProfile.getInstance().getRunningMissionId() == entry.getId()) {
                myAq.id(R.id.runningLbl).visible();
                myAq.id(R.id.distance_to).gone();
            } else {
                myAq.id(R.id.runningLbl).gone();
                myAq.id(R.id.distance_to).visible().text("?");

                if (track != null && track.getTripStatistics() != null) {
                    // Distances use metric units unless the profile is set to pounds.
                    String distanceStr = FormatUtils.formatDistance(context, track.getTripStatistics().getTotalDistance(), !UserProfile.getInstance().isPoundMeasure());
                    myAq.id(R.id.distance).text(distanceStr);
                    String timeStr = FormatUtils.formatDurationPadded(track.getTripStatistics().getTotalTime());
                    myAq.id(R.id.time).text(timeStr);

                    // The "?" set above stays unless both the current location and the track's
                    // first valid point pass LocationUtils.isValid.
                    if (location != null && LocationUtils.isValid(location)) {
                        Location trackStart = trackDb.getFirstValidTrackPoint(track.getId());
                        if (trackStart != null && LocationUtils.isValid(trackStart)) {
                            myAq.id(R.id.distance_to).text("~ " + FormatUtils.formatDistance(context, location.distanceTo(trackStart),
                                    !UserProfile.getInstance().isPoundMeasure()));
                        }
                    }
                }
            }

            // A null or blank category shows the no-type string; otherwise, for example, "Running"
            // shows as "[ running ]".
            myAq.id(R.id.activity_type_ro).text(
                    entry.getCategory() == null || (entry.getCategory()).trim().length() == 0
                            ? context.getString(R.string.no_activity_type)
                            : "[ " + (entry.getCategory()).toLowerCase() + " ]");

            // The same icon value is used here as a key into ActivityIcons for the activity-type
            // image.
            myAq.id(R.id.activity_type_icon_ro).image(ActivityIcons.getIconResource(entry.getIcon()));
        } else {
            convertView = getEmptyView(parent);
        }

        return convertView;
    }

    public static class NoItemsRow extends Mission {
    }

    public void setLoadListener(MissionListFragment.LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
