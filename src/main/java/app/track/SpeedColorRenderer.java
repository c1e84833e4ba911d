/*
 * Colours the track by speed. Each valid location gets the slow, normal or fast colour from the
 * thresholds, and consecutive points of the same colour form one polyline. A new run starts at a
 * colour change or after an invalid location. matches is delegated to the thresholds, so they
 * decide when a trip change is reported.
 */
package app.track;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.map.TrackPath;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;
import mobi.melvivex.calorix.ui.widget.CachedLocation;

public class SpeedColorRenderer implements TrackRenderer {

    private final TrackColorThresholds thresholds;
    private final int slowColor;
    private final int normalColor;
    private final int fastColor;

    public SpeedColorRenderer(Context context, TrackColorThresholds thresholds) {
        this.thresholds = thresholds;
        slowColor = context.getResources().getColor(R.color.track_color_slow);
        normalColor = context.getResources().getColor(R.color.track_color_normal);
        fastColor = context.getResources().getColor(R.color.track_color_fast);
    }

    @Override
    public void draw(GoogleMap map, ArrayList<TrackPath> trackPaths, int startFrom, List<CachedLocation> cachedLocations) {
        if (map == null) {
            return;
        }
        if (startFrom >= cachedLocations.size()) {
            return;
        }

        boolean finishLastPolyLine = startFrom == 0 || !cachedLocations.get(startFrom - 1).isValid();
        LatLng lastLatLng = null;
        // Used to join a new colour run to the point before it, including the last point of an
        // earlier draw.
        if (startFrom != 0) {
            lastLatLng = cachedLocations.get(startFrom - 1).getLatLng();
        }

        int lastSpeedColor;
        ArrayList<LatLng> segmentPoints = new ArrayList<LatLng>();
        // The last existing path's colour becomes the current run's colour, so a resumed draw
        // continues it; trackPaths must not be null here. With no paths, the run starts as
        // slowColor.
        if (trackPaths.size() != 0) {
            lastSpeedColor = trackPaths.get(trackPaths.size() - 1).getColor();
        } else lastSpeedColor = slowColor;
        boolean first = true; // первый вызов отрисовки сегмента
        for (int i = startFrom; i < cachedLocations.size(); i++) {
            CachedLocation cachedLocation = cachedLocations.get(i);

            if (!cachedLocation.isValid()) {
                finishLastPolyLine = true;
                // Cleared so the next segment is not joined across the gap.
                lastLatLng = null;
                continue;
            }
            LatLng newLatLng = cachedLocation.getLatLng();

            int speedColor = colorForSpeed(cachedLocation.getSpeed());

            if (finishLastPolyLine) {
                TrackPolylines.drawSegment(map, trackPaths, segmentPoints, lastSpeedColor, first);
                lastSpeedColor = speedColor;
                finishLastPolyLine = false;
                first = false;
            }

            if (lastSpeedColor == speedColor) {
                segmentPoints.add(newLatLng);
            } else {
                // On a colour change, the run so far is drawn in the old colour. The new run then
                // begins with the previous point, so adjacent colours share a vertex and leave no
                // visible gap.
                TrackPolylines.drawSegment(map, trackPaths, segmentPoints, lastSpeedColor, first);

                if (lastLatLng != null) {
                    segmentPoints.add(lastLatLng);
                }
                segmentPoints.add(newLatLng);

                first = false;
                lastSpeedColor = speedColor;
            }

            lastLatLng = newLatLng;
        }

        TrackPolylines.drawSegment(map, trackPaths, segmentPoints, lastSpeedColor, first);
    }

    /**
     * Each bound belongs to the slower band, and both bounds are read again for every point.
     * Example: with lower 10 and upper 20, a speed of 10 is slow, 15 and 20 are normal, and 25 is
     * fast.
     */
    protected int colorForSpeed(double speed) {
        if (speed <= thresholds.getLowerBound()) {
            return slowColor;
        } else if (speed <= thresholds.getUpperBound()) {
            return normalColor;
        } else {
            return fastColor;
        }
    }

    @Override
    public boolean matches(TripStatistics trip) {
        return thresholds.matches(trip);
    }
}
