package app.track;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.map.TrackPath;

/**
 * Draws the renderers' segments into a track's paths.
 */
public class TrackPolylines {

    /**
     * Draws the points in the colour and empties the list. The first segment of a drawing pass
     * continues the last drawn path when it has the same colour; any other segment starts a path,
     * reusing one that was reset before making a new one.
     */
    public static void drawSegment(GoogleMap map, ArrayList<TrackPath> trackPaths, ArrayList<LatLng> points, int color, boolean first) {
        if (points.isEmpty()) {
            return;
        }
        TrackPath last = null;
        TrackPath free = null;
        for (TrackPath path : trackPaths) {
            if (!path.isEmpty()) {
                last = path;
            } else if (free == null) {
                free = path;
            }
        }
        TrackPath target;
        if (first && last != null && last.getColor() == color) {
            target = last;
        } else if (free != null) {
            target = free;
            target.setColor(color);
        } else {
            target = new TrackPath(map, color);
            trackPaths.add(target);
        }
        target.addPoints(points);
        points.clear();
    }
}
