package mobi.melvivex.calorix.ui.widget;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import app.map.TrackPath;
import app.track.FixedSpeedThreshold;
import app.track.PercentSpeedThreshold;
import app.track.SmoothedTrackRenderer;
import app.track.SolidColorRenderer;
import app.track.SpeedColorRenderer;
import app.track.TrackRenderer;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;

/**
 * The user's recorded track on the map: its points drawn by the renderer that the track colour
 * mode setting picks, its waypoints as markers titled with their ids, and an end marker.
 */
public class UserTrackOverlay {

    /** Colour modes: one colour, speed colours by fixed or by percent thresholds, or smoothed. */
    public static final String MODE_SOLID = "SOLID";
    public static final String MODE_SPEED_FIXED = "SPEED_FIXED";
    public static final String MODE_SPEED_PERCENT = "SPEED_PERCENT";

    protected final Context context;
    protected final List<CachedLocation> locations = new ArrayList<CachedLocation>();
    protected final List<Waypoint> waypoints = new ArrayList<Waypoint>();
    protected TrackRenderer renderer;
    protected int drawn;
    private boolean showEndMarker;
    private final List<Marker> markers = new ArrayList<Marker>();

    public UserTrackOverlay(Context context) {
        this.context = context;
        this.renderer = createRenderer(UserProfile.getInstance().getUserTrackColorMode());
    }

    protected TrackRenderer createRenderer(String mode) {
        if (MODE_SOLID.equals(mode)) {
            return new SolidColorRenderer(context, context.getResources().getColor(R.color.mission_track_color_normal));
        } else if (MODE_SPEED_FIXED.equals(mode)) {
            return new SpeedColorRenderer(context, new FixedSpeedThreshold(context));
        } else if (MODE_SPEED_PERCENT.equals(mode)) {
            return new SpeedColorRenderer(context, new PercentSpeedThreshold(context));
        }
        return new SmoothedTrackRenderer(context);
    }

    public void addLocation(Location location) {
        locations.add(new CachedLocation(location));
    }

    /** The next point starts a new line. */
    public void addSegmentSplit() {
        locations.add(new CachedLocation());
    }

    public void clearPoints() {
        locations.clear();
        drawn = 0;
    }

    public void addWaypoint(Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public void clearWaypoints() {
        waypoints.clear();
    }

    public void setShowEndMarker(boolean show) {
        showEndMarker = show;
    }

    public void setSmoothFactor(int smoothFactor) {
        if (renderer instanceof SmoothedTrackRenderer) {
            ((SmoothedTrackRenderer) renderer).setSmoothFactor(smoothFactor);
        }
    }

    /**
     * Draws the points added since the last drawing; the whole track when the statistics call
     * for new colours. Returns true when it drew the whole track.
     */
    public boolean update(GoogleMap map, ArrayList<TrackPath> paths, TripStatistics statistics) {
        if (map == null) {
            return false;
        }
        if (statistics != null && renderer.matches(statistics)) {
            reload(map, paths);
            return true;
        }
        renderer.draw(map, paths, drawn, locations);
        drawn = locations.size();
        drawMarkers(map);
        return false;
    }

    /** Draws the whole track anew, in new lines (the map may have been cleared). */
    public void reload(GoogleMap map, ArrayList<TrackPath> paths) {
        if (map == null) {
            return;
        }
        for (TrackPath path : paths) {
            path.remove();
        }
        paths.clear();
        renderer.draw(map, paths, 0, locations);
        drawn = locations.size();
        drawMarkers(map);
    }

    protected void drawMarkers(GoogleMap map) {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (Waypoint waypoint : waypoints) {
            markers.add(map.addMarker(new MarkerOptions().title(Long.toString(waypoint.getId()))
                    .position(new com.google.android.gms.maps.model.LatLng(waypoint.getLatitude(), waypoint.getLongitude()))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))));
        }
        CachedLocation end = getEndLocation();
        if (showEndMarker && end != null) {
            markers.add(map.addMarker(new MarkerOptions().position(end.getLatLng())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))));
        }
    }

    /** The first and the last fix of the track, or null without one. */
    public CachedLocation getStartLocation() {
        for (CachedLocation location : locations) {
            if (location.isValid()) {
                return location;
            }
        }
        return null;
    }

    public CachedLocation getEndLocation() {
        for (int i = locations.size() - 1; i >= 0; i--) {
            if (locations.get(i).isValid()) {
                return locations.get(i);
            }
        }
        return null;
    }
}
