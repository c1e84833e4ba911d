package mobi.melvivex.calorix.ui.widget;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;

import app.map.TrackPath;
import app.track.PassedTrackRenderer;
import app.track.TrackRenderer;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;

/**
 * A mission's track on the map. Beside the user track's drawing it has a start marker, the run's
 * cursor (the part of the track before the cursor's time is drawn as passed) and, before a start,
 * the way from the current location to the start with a circle round the start that shows
 * whether the user stands inside it.
 */
public class MissionTrackOverlay extends UserTrackOverlay {

    /** The radius of the start circle: a run starts within it. */
    public static final int START_RADIUS = 25;

    private Location currentLocation;
    private Location cursor;
    private boolean showToStartElements;
    private boolean insideStartCircle;
    private Marker startMarker;
    private Marker cursorMarker;
    private Polyline toStartLine;
    private Circle startCircle;

    public MissionTrackOverlay(Context context) {
        super(context);
        this.renderer = createRenderer(UserProfile.getInstance().getMissionTrackColorMode());
    }

    @Override
    protected TrackRenderer createRenderer(String mode) {
        return UserProfile.MISSION_TRACK_COLOR_MODE_DEFAULT.equals(mode) ? new PassedTrackRenderer(context) : super.createRenderer(mode);
    }

    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }

    public void setCursor(Location location) {
        cursor = location;
        if (renderer instanceof PassedTrackRenderer) {
            ((PassedTrackRenderer) renderer).setCurrentLocation(location);
        }
    }

    public void setCursorTime(long time) {
        if (renderer instanceof PassedTrackRenderer) {
            ((PassedTrackRenderer) renderer).setPassedTimeThreshold(time);
        }
    }

    /** Draws the track anew on a cleared map, split at the cursor. */
    public void updateCursor(GoogleMap map, ArrayList<TrackPath> paths) {
        startMarker = null;
        cursorMarker = null;
        toStartLine = null;
        startCircle = null;
        reload(map, paths);
    }

    @Override
    protected void drawMarkers(GoogleMap map) {
        super.drawMarkers(map);
        CachedLocation start = getStartLocation();
        if (startMarker != null) {
            startMarker.remove();
        }
        startMarker = start == null ? null : map.addMarker(new MarkerOptions().position(start.getLatLng())
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        if (cursorMarker != null) {
            cursorMarker.remove();
        }
        cursorMarker = cursor == null ? null : map.addMarker(new MarkerOptions().position(new LatLng(cursor.getLatitude(), cursor.getLongitude())));
    }

    public void setShowToStartElements(boolean show) {
        showToStartElements = show;
    }

    public void setLocationInsidePointCircle() {
        insideStartCircle = true;
    }

    public void setLocationOutsidePointCircle() {
        insideStartCircle = false;
    }

    /** The line from the current location to the start and the start circle, green inside it. */
    public void updateToStartElements(GoogleMap map) {
        CachedLocation start = getStartLocation();
        if (map == null || !showToStartElements || start == null) {
            return;
        }
        int color = context.getResources().getColor(insideStartCircle ? R.color.track_color_fast : R.color.track_color_slow);
        if (startCircle == null) {
            startCircle = map.addCircle(new CircleOptions().center(start.getLatLng()).radius(START_RADIUS).strokeColor(color));
        }
        startCircle.setFillColor(color & 0x40ffffff);
        if (currentLocation != null) {
            LatLng here = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            if (toStartLine == null) {
                toStartLine = map.addPolyline(new PolylineOptions().color(color));
            }
            toStartLine.setColor(color);
            toStartLine.setPoints(Arrays.asList(here, start.getLatLng()));
        }
    }
}
