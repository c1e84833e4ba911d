package mobi.melvivex.calorix.model.bo;

import android.location.Location;

/**
 * Told by a TrackDataHub about the selected track: its points, waypoints and statistics, and the
 * settings that change how it is shown. Calls may come off the UI thread.
 */
public interface TrackDataListener {

    void clearTrackPoints();

    void clearWaypoints();

    void onSampledInTrackPoint(Location location);

    void onSampledOutTrackPoint(Location location);

    /** A break in the track: the points after it start a new line. */
    void onSegmentSplit(Location location);

    void onNewTrackPointsDone();

    void onNewWaypoint(Waypoint waypoint);

    void onNewWaypointsDone();

    void onTrackUpdated(Track track);

    boolean onMapTypeChanged(int mapType);

    boolean onMetricUnitsChanged(boolean metric);

    boolean onRecordingDistanceIntervalChanged(int interval);

    boolean onRecordingGpsAccuracy(int accuracy);

    boolean onReportSpeedChanged(boolean reportSpeed);
}
