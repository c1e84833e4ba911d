/*
 * Draws a simplified track. Raw locations are averaged in windows of up to smoothFactor points,
 * passed through a series filter and a Smoother, and the result is drawn as polylines split at
 * invalid points. Each draw resets trackPaths and redraws the whole smoothed track from index 0.
 * smoothedTrack keeps earlier averaged points between calls, so a later draw can resume part way.
 * Subclasses change only how the smoothed locations become polylines, by overriding drawSegments.
 */
package app.track;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.map.TrackPath;
import app.smoothing.PointSeries;
import app.smoothing.Sample;
import app.smoothing.SeriesFilter;
import app.smoothing.SeriesRange;
import app.smoothing.Smoother;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;
import mobi.melvivex.calorix.ui.widget.CachedLocation;

public class SmoothedTrackRenderer implements TrackRenderer {

    final int smoothingWindowMin = 3;
    Context context;
    protected int smoothColor;
    protected int realColor;

    int smoothFactor;

    /**
     * Averaged points carried between draw calls; null forces a full rebuild.
     */
    PointSeries smoothedTrack = null;

    public SmoothedTrackRenderer(Context context) {
        this.context = context;
        smoothColor = context.getResources().getColor(R.color.track_color_smooth_filter);
        realColor = context.getResources().getColor(R.color.track_color_real_filter);

        this.smoothFactor = UserProfile.getInstance().getTrackSmoothFactor();
    }

    /**
     * Reads a point laid out as time, latitude, longitude, rounding the time to a whole long.
     */
    private CachedLocation toCachedLocation(double[] smoothedPoint) {
        Location location = new Location("smooth");
        location.setTime(Math.round(smoothedPoint[0]));
        location.setLatitude(smoothedPoint[1]);
        location.setLongitude(smoothedPoint[2]);

        return new CachedLocation(location);
    }

    @Override
    public void draw(GoogleMap map, ArrayList<TrackPath> trackPaths, int startFrom, List<CachedLocation> cachedLocations) {
        if(map == null) {
            return;
        }

        // Stops when there is nothing new to draw. This also keeps the get(size - 1) below from
        // running on an empty list.
        if(startFrom >= cachedLocations.size()) {
            return;
        }

        // shrink the window until the track holds at least four windows of points
        int smoothWindowValue = this.smoothFactor;
        // Example: factor 5 with 12 locations: 12/5 = 2, so the window drops to 4; 12/4 = 3, so it
        // drops to 3; 12/3 = 4, so it stops at 3. The window never goes below 1.
        while(smoothWindowValue > 1 && (cachedLocations.size() / smoothWindowValue) < 4) {
            smoothWindowValue--;
        }

        // A shrunken window or a draw from the first location discards the cached series, so
        // averages from another window size are not mixed in.
        if (smoothWindowValue != this.smoothFactor || startFrom == 0) {
            smoothedTrack = null;
        }

        int startPoint = 0;
        if(smoothedTrack == null) {
            smoothedTrack = new PointSeries();
            //сбрасываем Треки для сглаженнного трека
            if (trackPaths != null) {
                for (TrackPath trackPath : trackPaths) {
                    trackPath.reset();
                }
            }
        } else {
            // Paths are reset here too, because drawSegments redraws the full smoothed track from
            // index 0.
            if (trackPaths != null) {
                for (TrackPath trackPath : trackPaths) {
                    trackPath.reset();
                }
            }
            // удаляем 3 последние точки
            smoothedTrack.removeAt(smoothedTrack.size() - 1);
            smoothedTrack.removeAt(smoothedTrack.size() - 1);
            smoothedTrack.removeAt(smoothedTrack.size() - 1);

            while (smoothedTrack.count() > 0) {
                smoothedTrack.removeFirst(0);
            }

            // вычисляем количество уже сглаженыых точек, которые надо пропустить при сглаживании
            startPoint = smoothedTrack.size() > 0 ? (smoothedTrack.size() * smoothWindowValue) - 1 : 0;
        }

        int count = 0;
        double timeSum = 0.0D;
        double latSum = 0.0D;
        double lonSum = 0.0D;

        // On a fresh build, the first raw location is added unaveraged so the line starts exactly
        // where the track does. It is still counted again in the first window below.
        if(startPoint == 0 && cachedLocations.get(startPoint).getLatLng() != null) {
            CachedLocation cachedLocation = cachedLocations.get(startPoint);
            timeSum = cachedLocation.getLocation().getTime();
            latSum = cachedLocation.getLatLng().latitude;
            lonSum = cachedLocation.getLatLng().longitude;
            smoothedTrack.add(smoothedPoint(timeSum, latSum, lonSum));

            timeSum = 0;
            latSum = 0;
            lonSum = 0;
        }

        // A window is emitted only when the next location arrives with count at the window size,
        // so the last window always falls through to the tail below. Locations without a LatLng
        // are skipped and not counted. Example: with window 3 and seven valid points, the averages
        // of points 0-2 and 3-5 are added at i = 3 and i = 6, and point 6 alone becomes the tail.
        for (int i = startPoint; i < cachedLocations.size(); i ++) {
            CachedLocation cachedLocation = cachedLocations.get(i);
            if (count == smoothWindowValue) {
                smoothedTrack.add(smoothedPoint(timeSum/smoothWindowValue, latSum/smoothWindowValue, lonSum/smoothWindowValue));
                timeSum = 0;
                latSum = 0;
                lonSum = 0;
                count = 0;
            }
            if (cachedLocation.getLatLng() != null) {
                count++;
                timeSum = timeSum + cachedLocation.getLocation().getTime();
                latSum = latSum + cachedLocation.getLatLng().latitude;
                lonSum = lonSum + cachedLocation.getLatLng().longitude;
            }
        }
        // A partial window is averaged by its own count, not by the window size.
        if (count > 0){
            smoothedTrack.add(smoothedPoint(timeSum/count, latSum/count, lonSum/count));
        }

        // The newest raw location is appended as-is, so the drawn line ends at the latest fix.
        CachedLocation cachedLocation = cachedLocations.get(cachedLocations.size() - 1);
        if (cachedLocation != null && cachedLocation.getLocation() != null && cachedLocation.getLatLng() != null) {
            smoothedTrack.add(smoothedPoint(cachedLocation.getLocation().getTime(), cachedLocation.getLatLng().latitude, cachedLocation.getLatLng().longitude));
        }

        SeriesFilter seriesFilter = new SeriesFilter(smoothedTrack, new SeriesRange("0:n-1",smoothedTrack.size()));
        seriesFilter.setEnabled(true);
        smoothedTrack.apply(seriesFilter);

        Smoother smoother = new Smoother(3);
        smoother.setFactor(1.0d);
        // Each sample is fed into the smoother, and the output is read back from the smoother. The
        // drawn point count is therefore smoother.size(), not the series size.
        for (int i = 0; i < smoothedTrack.count(); i++) {
            smoothedTrack.get(i).apply(smoother);
        }

        List<CachedLocation> cachedLocationsSmoothed = new ArrayList<CachedLocation>(smoother.size());

        for (int i =0; i < smoother.size(); i++) {
            cachedLocationsSmoothed.add(toCachedLocation(smoother.get(i)));
        }

        // startFrom is 0 because the smoothed list is rebuilt on each call.
        drawSegments(map, trackPaths, 0, cachedLocationsSmoothed);
    }

    /**
     * Splits the line at invalid locations. On the first valid point after a gap, or at the start,
     * the points gathered so far go to drawSegment, and collection then continues. Example: for A,
     * B, invalid, C, drawSegment is called first with nothing and first set, then with A and B,
     * and once more after the loop. first is true only until the first call.
     */
    protected void drawSegments(GoogleMap map, ArrayList<TrackPath> trackPaths, int startFrom, List<CachedLocation> cachedLocations) {
        boolean finishLastPolyLine = startFrom == 0 || !cachedLocations.get(startFrom - 1).isValid();
        ArrayList<LatLng> segmentPoints = new ArrayList<LatLng>();
        boolean first = true;

        for (int i = startFrom; i < cachedLocations.size(); i++) {
            CachedLocation cachedLocation = cachedLocations.get(i);
            if (!cachedLocation.isValid()) {
                finishLastPolyLine = true;
            }else {
                LatLng lastLatLng = cachedLocation.getLatLng();
                if (finishLastPolyLine) {
                    TrackPolylines.drawSegment(map, trackPaths, segmentPoints, smoothColor, first);

                    finishLastPolyLine = false;
                    first = false;
                }
                segmentPoints.add(lastLatLng);
            }
        }

        TrackPolylines.drawSegment(map, trackPaths, segmentPoints, smoothColor, first);
    }

    /**
     * Wraps the values as a Sample whose getLocation returns the same array on every call, in the
     * time, latitude, longitude order that toCachedLocation expects.
     */
    private static Sample smoothedPoint(final double time, final double latitude, final double longitude) {
        final double[] point = new double[] {time, latitude, longitude};
        return new Sample() {
            @Override
            public double[] getLocation() {
                return point;
            }
        };
    }

    public void setSmoothFactor(int smoothFactor) {
        this.smoothFactor = smoothFactor;
    }

    @Override
    public boolean matches(TripStatistics trip) {
        return false;
    }
}
