/*
 * Keeps a registry of listeners, each with the set of DataTable kinds it asked for, and pushes the
 * selected track's data to them. A full pass sends the settings, then the track, clears and
 * resends every point, then the waypoints; it runs on start, on loadTrack for all listeners and on
 * registration for the newcomer alone. While started, content observers and a settings listener
 * push changes as they happen. Points go out incrementally from lastPointId, which each pass
 * advances.
 */
package mobi.melvivex.calorix.model.bo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.db.exercise.TrackRepository;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.LocationUtils;

/**
 * Hands the selected track to its listeners: each listener first gets everything stored for the
 * tables it asked for (the track, its points, then its waypoints), then what the track
 * repository writes while the hub runs (it watches the track provider's URIs) and the display
 * settings as they change.
 */
public class TrackDataHub {

    private final Context context;
    private final TrackRepository repository;
    /**
     * LinkedHashMap serves listeners in registration order; registering the same listener again
     * only replaces its table set.
     */
    private final Map<TrackDataListener, EnumSet<DataTable>> listeners = new LinkedHashMap<TrackDataListener, EnumSet<DataTable>>();
    /**
     * Observer callbacks are posted through this main-looper handler, so incremental sends run on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no track; the send paths skip track, point and waypoint data while it is negative.
     */
    private int selectedTrackId = -1;
    /**
     * Last point id counted as delivered; -1 restarts from the first point.
     */
    private long lastPointId = -1;
    private boolean started;

    private final ContentObserver pointsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Only points newer than lastPointId go out, so listeners receive appended points
            // without a reset.
            if (selectedTrackId >= 0) {
                sendPoints(listeners.keySet(), lastPointId);
            }
        }
    };

    private final ContentObserver waypointsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Waypoints are not incremental: sendWaypoints clears and resends the whole list.
            for (TrackDataListener listener : listeners.keySet()) {
                sendWaypoints(listener);
            }
        }
    };

    private final ContentObserver trackObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            for (TrackDataListener listener : listeners.keySet()) {
                sendTrack(listener);
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Passes the changed key so only the matching setting is resent; other keys send
            // nothing.
            for (TrackDataListener listener : listeners.keySet()) {
                sendPreference(listener, key);
            }
        }
    };

    private TrackDataHub(Context context) {
        this.context = context;
        this.repository = CalorixApplication.getInstance().getTrackDb();
    }

    public static TrackDataHub newInstance(Context context) {
        return new TrackDataHub(context);
    }

    public void start() {
        if (started) {
            return;
        }
        // Set first so a second start is a no-op and each observer is registered once;
        // notifyForDescendants true also catches changes to single-row URIs. The closing full pass
        // serves listeners that registered earlier.
        started = true;
        context.getContentResolver().registerContentObserver(TrackPoint.CONTENT_URI, true, pointsObserver);
        context.getContentResolver().registerContentObserver(Waypoint.CONTENT_URI, true, waypointsObserver);
        context.getContentResolver().registerContentObserver(Track.CONTENT_URI, true, trackObserver);
        UserProfile.getInstance().getSettings().registerOnSharedPreferenceChangeListener(preferenceListener);
        sendAll(listeners.keySet());
    }

    public void stop() {
        if (!started) {
            return;
        }
        // Only detaches the observers; listeners and the selected track are kept, so a later start
        // resends everything.
        started = false;
        context.getContentResolver().unregisterContentObserver(pointsObserver);
        context.getContentResolver().unregisterContentObserver(waypointsObserver);
        context.getContentResolver().unregisterContentObserver(trackObserver);
        UserProfile.getInstance().getSettings().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Selects the track and sends it to every listener anew; each is told its points are done
     * once all listeners have them, as listeners may share what they draw.
     */
    public void loadTrack(int trackId) {
        selectedTrackId = trackId;
        // Without this, Math.max would keep the previous track's higher id: after a track ending
        // at id 500, a track ending at 120 would leave it at 500, and its new points 121 to 500
        // would be skipped.
        lastPointId = -1;
        sendAll(listeners.keySet());
    }

    public int getSelectedTrackId() {
        return selectedTrackId;
    }

    public boolean isSelectedTrackRecording() {
        // Ids of 0 or below never count as recording.
        return selectedTrackId > 0 && selectedTrackId == UserProfile.getInstance().getRecordingTrackId();
    }

    public void registerTrackDataListener(TrackDataListener listener, EnumSet<DataTable> tables) {
        listeners.put(listener, tables);
        // A full pass for this listener alone, so existing listeners get no repeated data.
        sendAll(java.util.Collections.singleton(listener));
    }

    public void unregisterTrackDataListener(TrackDataListener listener) {
        listeners.remove(listener);
    }

    private boolean wants(TrackDataListener listener, DataTable table) {
        EnumSet<DataTable> tables = listeners.get(listener);
        return tables != null && tables.contains(table);
    }

    private void sendAll(Iterable<TrackDataListener> targets) {
        for (TrackDataListener listener : targets) {
            // Settings go out even when no track is selected.
            sendPreference(listener, null);
        }
        if (selectedTrackId < 0) {
            return;
        }
        for (TrackDataListener listener : targets) {
            sendTrack(listener);
            if (wants(listener, DataTable.SAMPLED_IN_TRACK_POINTS_TABLE)) {
                // Cleared before the points are resent from the start, so a listener never holds a
                // point twice.
                listener.clearTrackPoints();
            }
        }
        // All targets share one pass over the points; passing -1 asks for points from id 0 on.
        sendPoints(targets, -1);
        for (TrackDataListener listener : targets) {
            sendWaypoints(listener);
        }
    }

    private void sendTrack(TrackDataListener listener) {
        if (selectedTrackId >= 0 && wants(listener, DataTable.TRACKS_TABLE)) {
            // Queries the repository once for each listener that wants the track.
            listener.onTrackUpdated(repository.loadTrack(selectedTrackId));
        }
    }

    private void sendWaypoints(TrackDataListener listener) {
        if (selectedTrackId < 0 || !wants(listener, DataTable.WAYPOINTS_TABLE)) {
            return;
        }
        listener.clearWaypoints();
        Cursor ids = repository.queryWaypointIds(selectedTrackId, -1, -1);
        try {
            while (ids != null && ids.moveToNext()) {
                Waypoint waypoint = repository.loadWaypoint(ids.getInt(0));
                if (waypoint != null) {
                    listener.onNewWaypoint(waypoint);
                }
            }
        } finally {
            if (ids != null) {
                ids.close();
            }
        }
        // Sent even when the cursor is null or empty, so after the clear the listener ends with an
        // empty list.
        listener.onNewWaypointsDone();
    }

    /**
     * The points stored after the point id "after" to each listener that wants them (a point
     * that is no fix splits the track), then the end of the points to each.
     */
    private void sendPoints(Iterable<TrackDataListener> targets, long after) {
        java.util.List<TrackDataListener> receivers = new java.util.ArrayList<TrackDataListener>();
        for (TrackDataListener listener : targets) {
            if (wants(listener, DataTable.SAMPLED_IN_TRACK_POINTS_TABLE)) {
                receivers.add(listener);
            }
        }
        if (receivers.isEmpty()) {
            return;
        }
        // Taken before iterating, so the id marked as delivered is the last one stored when this
        // pass began.
        long lastStoredId = repository.getLastTrackPointId(selectedTrackId);
        // Asks for points from after + 1, e.g. from 42 when 41 was the last delivered.
        TrackRepository.LocationIterator points = repository.iterateTrackPoints(selectedTrackId, after + 1, false,
                TrackRepository.defaultLocationFactory);
        try {
            while (points.hasNext()) {
                Location location = points.next();
                for (TrackDataListener listener : receivers) {
                    if (LocationUtils.isValid(location)) {
                        listener.onSampledInTrackPoint(location);
                    } else {
                        listener.onSegmentSplit(location);
                    }
                }
            }
        } finally {
            // Closed even when a listener throws mid-iteration.
            points.close();
        }
        // max keeps the marker from ever moving backwards.
        lastPointId = Math.max(lastPointId, lastStoredId);
        for (TrackDataListener listener : receivers) {
            listener.onNewTrackPointsDone();
        }
    }

    private void sendPreference(TrackDataListener listener, String key) {
        if (!wants(listener, DataTable.PREFERENCE)) {
            return;
        }
        UserProfile profile = UserProfile.getInstance();
        // A null key, as a full pass sends, fires every callback; otherwise only the matching one
        // fires.
        if (key == null || key.equals(UserProfile.MAP_TYPE_KEY)) {
            listener.onMapTypeChanged(profile.getMapType());
        }
        if (key == null || key.equals("p_weightMeasure")) {
            // Metric is the inverse of the pound setting, e.g. pounds selected sends false.
            listener.onMetricUnitsChanged(!profile.isPoundMeasure());
        }
        if (key == null || key.equals(UserProfile.RECORDING_DISTANCE_INTERVAL_KEY)) {
            listener.onRecordingDistanceIntervalChanged(profile.getRecordingDistanceInterval());
        }
        if (key == null || key.equals(UserProfile.RECORDING_GPS_ACCURACY_KEY)) {
            listener.onRecordingGpsAccuracy(profile.getRecordingGpsAccuracy());
        }
    }
}
