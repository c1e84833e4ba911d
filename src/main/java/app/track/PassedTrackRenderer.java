/*
 * Draws the smoothed track in two colours by time: points recorded before passedTimeThreshold use
 * passedColor, and the rest use the inherited smoothColor. It keeps the smoothing from
 * SmoothedTrackRenderer and replaces only drawSegments, which receives the smoothed locations. Set
 * the threshold before drawing; a non-null currentLocation switches on the time split.
 */
package app.track;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.map.TrackPath;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.widget.CachedLocation;

public class PassedTrackRenderer extends SmoothedTrackRenderer {

    /**
     * When non-null, drawSegments draws a passed/remaining split instead of the final
     * single-colour segment.
     */
    Location currentLocation;
    /**
     * Compared with CachedLocation.getTime(); a point strictly earlier than this counts as passed.
     */
    long passedTimeThreshold;
    int passedColor;
    int normalColor;


    public PassedTrackRenderer(Context context){
        super(context);
        normalColor = context.getResources().getColor(R.color.mission_track_color_normal);
        passedColor = context.getResources().getColor(R.color.mission_track_passed_color_normal);
    }

    @Override
    protected void drawSegments(GoogleMap map, ArrayList<TrackPath> trackPaths, int startFrom, List<CachedLocation> cachedLocations) {
        boolean finishLastPolyLine = startFrom == 0 || !cachedLocations.get(startFrom - 1).isValid();
        ArrayList<LatLng> segmentPoints = new ArrayList<LatLng>();
        boolean first = true;

        for (int i = startFrom; i < cachedLocations.size(); i++) {
            CachedLocation cachedLocation = cachedLocations.get(i);
            if( !cachedLocation.isValid()){
                finishLastPolyLine = true;
            }else{
                // At a gap, the collected points are handed over in the colour chosen for the
                // valid point that ends the gap.
                boolean passed = (cachedLocation.getTime() < passedTimeThreshold);
                LatLng lastLatLng = cachedLocation.getLatLng();
                if (finishLastPolyLine) {
                    TrackPolylines.drawSegment(map, trackPaths, segmentPoints, passed?passedColor:smoothColor, first);
                    finishLastPolyLine = false;
                    first = false;
                }
                segmentPoints.add(lastLatLng);
            }
        }

        // With a current location set, every point from startFrom is split by time into two lists,
        // and each list is drawn as one polyline. Example: with threshold 1000, times 900 and 1100
        // put the first point in the passed list and the second in the other.
        if( currentLocation != null){
            ArrayList<LatLng> segmentPointPassed = new ArrayList<LatLng>();
            ArrayList<LatLng> segmentPointNormal = new ArrayList<LatLng>();
            for (int i = startFrom; i < cachedLocations.size(); i++) {
                CachedLocation cachedLocation = cachedLocations.get(i);
                if( cachedLocation.getTime() < passedTimeThreshold){
                    segmentPointPassed.add(cachedLocation.getLatLng());
                }else{
                    segmentPointNormal.add(cachedLocation.getLatLng());
                }
            }
            TrackPolylines.drawSegment(map, trackPaths, segmentPointPassed, passedColor, false);
            TrackPolylines.drawSegment(map, trackPaths, segmentPointNormal, smoothColor, false);
        }else {
            TrackPolylines.drawSegment(map, trackPaths, segmentPoints, smoothColor, first);
        }

        if( currentLocation != null){
            long minDistance = 100000000000000000L;
            LatLng passedPoint = null;
            for (CachedLocation cachedLocation: cachedLocations) {
                long delta = cachedLocation.getTime() - passedTimeThreshold;
                if (Math.abs(delta) < minDistance) {
                    passedPoint = cachedLocation.getLatLng();
                    minDistance = Math.abs(delta);
                }
            }
        }
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setPassedTimeThreshold(long passedTimeThreshold) {
        this.passedTimeThreshold = passedTimeThreshold;
    }


}
