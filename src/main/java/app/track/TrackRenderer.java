/*
 * Renders cached locations onto a map as track paths, starting from a given index, and answers a
 * yes/no test against trip statistics.
 */
package app.track;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import app.map.TrackPath;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;
import mobi.melvivex.calorix.ui.widget.CachedLocation;

public interface TrackRenderer {
    void draw(GoogleMap map, ArrayList<TrackPath> trackPaths, int startFrom, List<CachedLocation> locations);

    boolean matches(TripStatistics trip);
}
