/*
 * Draws the track in one fixed colour from startFrom onward, breaking the polyline wherever a
 * location is invalid.
 */
package app.track;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.map.TrackPath;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;
import mobi.melvivex.calorix.ui.widget.CachedLocation;

public class SolidColorRenderer implements TrackRenderer {

    protected int color;

    public SolidColorRenderer(Context context, int color) {
        this.color = color;
    }

    @Override
    public void draw(GoogleMap map, ArrayList<TrackPath> trackPaths, int startFrom, List<CachedLocation> cachedLocations) {
        if(map == null) {
            return;
        }

        if(startFrom >= cachedLocations.size()) {
            return;
        }

        // When resuming after a valid location, the flag starts false, so new points continue the
        // previous line without a flush first. After an invalid location they start a new segment.
        boolean finishLastPolyLine = startFrom == 0 || !cachedLocations.get(startFrom - 1).isValid();
        ArrayList<LatLng> segmentPoints = new ArrayList<LatLng>();
        boolean first = true;

        for (int i = startFrom; i < cachedLocations.size(); i++) {
            CachedLocation cachedLocation = cachedLocations.get(i);
            if (!cachedLocation.isValid()) {
                finishLastPolyLine = true;
            }
            else {
                LatLng lastLatLng = cachedLocation.getLatLng();
                if (finishLastPolyLine) {
                    TrackPolylines.drawSegment(map, trackPaths, segmentPoints, color, first);

                    finishLastPolyLine = false;
                    first = false;
                }
                segmentPoints.add(lastLatLng);
            }
        }

        // If no gap split the points, first is still true here, so a run with no gaps is drawn in
        // a single call with first set.
        TrackPolylines.drawSegment(map, trackPaths, segmentPoints, color, first);
    }

    /**
     * Always false, so solid colouring never reports a trip change.
     */
    @Override
    public boolean matches(TripStatistics trip) {
        return false;
    }
}
