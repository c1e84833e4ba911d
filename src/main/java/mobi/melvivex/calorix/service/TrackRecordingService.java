package mobi.melvivex.calorix.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.db.exercise.TrackRepository;

import com.google.android.gms.location.ActivityRecognition;

import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.TrackPoint;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.WaypointCreationRequest;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;
import mobi.melvivex.calorix.model.db.CalorixApplication;

/**
 * Records tracks from the GPS. It keeps the GPS on while a screen asks for it or a track records;
 * each fix of a recording, unpaused track becomes a track point and updates the track's
 * statistics. While a track records it asks Play services for activity recognition. During a
 * mission run the user's track is held against the mission's: the run's cursor moves along the
 * mission's points to the one nearest ahead, and the distance from it and the time behind the
 * mission set the run's state (warnings, failed, complete). The state lives in the recording
 * settings (p_rec_trackId, p_rec_paused, p_run_missionId, p_run_cursorId, p_run_mission_state)
 * that the screens follow. Screens bind to it in this process and call it directly.
 */
public class TrackRecordingService extends Service {

    private static final String TAG = "TrackRecordingService";

    /** How often (ms) a recording asks for the user's activity. */
    static final long ACTIVITY_DETECTION_INTERVAL = 30000;

    /** A run is complete within this distance (m) of the mission's last point. */
    static final int MISSION_END_DISTANCE = 25;

    public class LocalBinder extends Binder {
        public TrackRecordingService getService() {
            return TrackRecordingService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private TrackRepository repository;
    private LocationManager locationManager;
    /** Whether the service keeps the GPS on (one service per process). */
    private static boolean gpsOn;
    private Location lastFix;
    private List<Location> missionPoints;
    private List<Long> missionPointIds;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        repository = CalorixApplication.getInstance().getTrackDb();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsOn = false;
        if (UserProfile.getInstance().getRecordingTrackId() > 0) {
            int runningMissionId = UserProfile.getInstance().getRunningMissionId();
            if (runningMissionId != UserProfile.RUNNING_MISSION_ID_DEFAULT) {
                loadMissionPoints(repository.loadMission(runningMissionId));
            }
            startGps();
        }
    }

    /** Loads the mission's track points for following its run. */
    private void loadMissionPoints(Mission mission) {
        missionPoints = new ArrayList<Location>();
        missionPointIds = new ArrayList<Long>();
        for (TrackPoint point : repository.loadTrackPoints(mission.getTrackId(), 0, false, 0, Integer.MAX_VALUE)) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            repository.applyTrackPoint(point, location);
            missionPoints.add(location);
            missionPointIds.add(point.getId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopGps();
        super.onDestroy();
    }

    private void startGps() {
        if (gpsOn) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            gpsOn = true;
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
    }

    private void stopGps() {
        locationManager.removeUpdates(locationListener);
        gpsOn = false;
    }

    public static boolean isGpsOn() {
        return gpsOn;
    }

    /** Turns the GPS on without recording. */
    public void startRecording() throws RemoteException {
        startGps();
    }

    /** Turns the GPS off unless a track records. */
    public void stopRecording() throws RemoteException {
        if (UserProfile.getInstance().getRecordingTrackId() <= 0) {
            stopGps();
        }
    }

    /** Starts recording a new mission track for the mission; returns the track's id. */
    public int startNewTrack(int missionId) throws RemoteException {
        return startTrack(missionId, Track.MISSION_TRACK_TYPE);
    }

    /**
     * Starts a run of the mission: records the user's attempt track and the mission's last trying
     * date; returns the track's id.
     */
    public int startMissionRun(int missionId) throws RemoteException {
        Mission mission = repository.loadMission(missionId);
        mission.setLastTryingDate(System.currentTimeMillis());
        repository.updateMission(mission);
        loadMissionPoints(mission);
        int trackId = startTrack(missionId, Track.USER_ATTEMP_TRACK_TYPE);
        UserProfile profile = UserProfile.getInstance();
        profile.setRunningMissionId(missionId);
        profile.setRunningCursorId(UserProfile.RUNNING_MISSION_CURSOR_ID_DEFAULT);
        profile.setRunningMissionState(UserProfile.RUNNING_MISSION_STATE_RUNNING);
        return trackId;
    }

    private int startTrack(int missionId, int type) {
        Track track = new Track();
        track.setMissionId(missionId);
        track.setTrackType(type);
        track.setStartTime(System.currentTimeMillis());
        track.setTripStatistics(new TripStatistics());
        repository.saveTrack(track);
        lastFix = null;
        UserProfile.getInstance().setRecordingPaused(false);
        UserProfile.getInstance().setRecordingTrackId(track.getId());
        UserProfile.getInstance().setActivityRecognitionType(UserProfile.ACTIVITY_RECOGNITION_TYPE_DEFAULT);
        ActivityRecognition.getClient(this).requestActivityUpdates(ACTIVITY_DETECTION_INTERVAL, activityUpdates());
        startGps();
        return track.getId();
    }

    public void pauseCurrentTrack() {
        UserProfile.getInstance().setRecordingPaused(true);
    }

    public void resumeCurrentTrack() {
        lastFix = null;
        UserProfile.getInstance().setRecordingPaused(false);
    }

    /** Ends the recording track and turns the GPS off. */
    public void endCurrentTrack() {
        UserProfile.getInstance().setRecordingTrackId(-1);
        UserProfile.getInstance().setRecordingPaused(false);
        ActivityRecognition.getClient(this).removeActivityUpdates(activityUpdates());
        stopGps();
    }

    /** Where Play services send the recognised activities: ActivityRecognitionIntentService. */
    private PendingIntent activityUpdates() {
        return PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** Ends a run without a result: its state becomes cancelled. */
    public void cancelMission() {
        endRun(UserProfile.RUNNING_MISSION_STATE_CANCELED);
    }

    /** The state first, while the run's mission is still set: the screens check it. */
    private void endRun(int state) {
        missionPoints = null;
        UserProfile.getInstance().setRunningMissionState(state);
        UserProfile.getInstance().setRunningMissionId(UserProfile.RUNNING_MISSION_ID_DEFAULT);
        endCurrentTrack();
    }

    /** A waypoint at the last fix of the recording track; its id, or -1 without either. */
    public long insertWaypoint(WaypointCreationRequest request) {
        int trackId = UserProfile.getInstance().getRecordingTrackId();
        if (trackId <= 0 || lastFix == null) {
            return -1;
        }
        Waypoint waypoint = new Waypoint();
        waypoint.setTrackId(trackId);
        waypoint.setType(request.getType());
        waypoint.setName(request.getName());
        waypoint.setCategory(request.getCategory());
        waypoint.setDescription(request.getDescription());
        waypoint.setIcon(request.getIconUrl());
        waypoint.setPhotoUrl(request.getPhotoUrl());
        waypoint.setCreated(System.currentTimeMillis());
        waypoint.setLocation(new Location(lastFix));
        repository.saveWaypoint(waypoint);
        return waypoint.getId();
    }

    void onFix(Location location) {
        UserProfile profile = UserProfile.getInstance();
        int trackId = profile.getRecordingTrackId();
        if (trackId <= 0 || profile.getRecordingPaused()) {
            return;
        }
        TrackPoint point = repository.saveTrackPoint(location, trackId);
        Track track = repository.loadTrack(trackId);
        TripStatistics statistics = track.getTripStatistics();
        if (lastFix == null) {
            if (statistics.getStartTime() == 0) {
                statistics.setStartTime(location.getTime());
            }
        } else {
            double step = lastFix.distanceTo(location);
            long time = location.getTime() - lastFix.getTime();
            statistics.setTotalDistance(statistics.getTotalDistance() + step);
            if (step > 0) {
                statistics.setMovingTime(statistics.getMovingTime() + time);
            }
            if (time > 0) {
                statistics.setMaxSpeed(Math.max(statistics.getMaxSpeed(), step / (time / 1000d)));
            }
        }
        statistics.setTotalTime(location.getTime() - statistics.getStartTime());
        // the track's bounds, in millionths of a degree, frame it on the map
        statistics.getLatitudeExtremities().update(location.getLatitude() * 1E6);
        statistics.getLongitudeExtremities().update(location.getLongitude() * 1E6);
        if (track.getStartId() <= 0 && point != null) {
            track.setStartId(point.getId());
        }
        if (point != null) {
            track.setStopId(point.getId());
        }
        track.setNumPoints(track.getNumPoints() + 1);
        repository.updateTrack(track, System.currentTimeMillis());
        getContentResolver().notifyChange(Track.CONTENT_URI, null);
        lastFix = location;
        if (missionPoints != null && profile.getRunningMissionId() != UserProfile.RUNNING_MISSION_ID_DEFAULT) {
            followRun(location, statistics);
        }
    }

    /**
     * Moves the cursor forward from where it is while the next mission point is nearer the fix,
     * so a loop's end (at its start) is reached only round the loop, and sets the run's state:
     * failed far from the track or too late, complete at its end, else a warning or running.
     */
    private void followRun(Location location, TripStatistics statistics) {
        if (missionPoints.isEmpty()) {
            return;
        }
        UserProfile profile = UserProfile.getInstance();
        int nearest = Math.max(0, missionPointIds.indexOf(profile.getRunningCursorId()));
        while (nearest + 1 < missionPoints.size()
                && location.distanceTo(missionPoints.get(nearest + 1)) <= location.distanceTo(missionPoints.get(nearest))) {
            nearest++;
        }
        Location cursor = missionPoints.get(nearest);
        float distance = location.distanceTo(cursor);
        long latency = statistics.getTotalTime() - (cursor.getTime() - missionPoints.get(0).getTime());
        profile.setRunningCursorId(missionPointIds.get(nearest));
        int state;
        if (distance > UserProfile.MISSION_FAILURE_DISTANCE || latency > UserProfile.MISSION_FAILURE_LATENCY) {
            endRun(UserProfile.RUNNING_MISSION_STATE_FAILED);
            return;
        } else if (nearest == missionPoints.size() - 1 && distance <= MISSION_END_DISTANCE) {
            endRun(UserProfile.RUNNING_MISSION_STATE_COMPLETE);
            return;
        } else if (distance > UserProfile.MISSION_FAILURE_WARNING_2_DISTANCE) {
            state = UserProfile.RUNNING_MISSION_STATE_WARNING_DISTANCE_2;
        } else if (distance > UserProfile.MISSION_FAILURE_WARNING_1_DISTANCE) {
            state = UserProfile.RUNNING_MISSION_STATE_WARNING_DISTANCE_1;
        } else if (latency > UserProfile.MISSION_FAILURE_WARNING_1_LATENCY) {
            state = UserProfile.RUNNING_MISSION_STATE_WARNING_TIME_1;
        } else if (latency > UserProfile.MISSION_FAILURE_WARNING_2_LATENCY) {
            state = UserProfile.RUNNING_MISSION_STATE_WARNING_TIME_2;
        } else {
            state = UserProfile.RUNNING_MISSION_STATE_RUNNING;
        }
        profile.setRunningMissionState(state);
    }
}
