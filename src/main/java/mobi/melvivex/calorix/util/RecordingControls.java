package mobi.melvivex.calorix.util;

import android.content.Context;

import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.WaypointCreationRequest;
import mobi.melvivex.calorix.service.TrackRecordingService;
import mobi.melvivex.calorix.service.TrackRecordingServiceConnection;

/**
 * What the mission screens ask of the recording service through their connection.
 */
public class RecordingControls {

    /** Whether the service keeps the GPS on, or a track records (the service turns it on). */
    public static boolean isGpsActive(Context context) {
        return TrackRecordingService.isGpsOn() || UserProfile.getInstance().getRecordingTrackId() > 0;
    }

    /** Binds to the service when a track records. */
    public static void connectService(Context context, TrackRecordingServiceConnection connection) {
        if (isGpsActive(context)) {
            connection.bindIfStarted();
        }
    }

    /** A waypoint at the current fix of the recording track; its id, or -1. */
    public static long addWaypoint(Context context, TrackRecordingServiceConnection connection, WaypointCreationRequest request) {
        TrackRecordingService service = connection.getService();
        return service == null ? -1 : service.insertWaypoint(request);
    }

    public static void pauseRecording(TrackRecordingServiceConnection connection) {
        if (connection.getService() != null) {
            connection.getService().pauseCurrentTrack();
        }
    }

    public static void resumeRecording(TrackRecordingServiceConnection connection) {
        if (connection.getService() != null) {
            connection.getService().resumeCurrentTrack();
        }
    }

    /** Ends the recording track; stopService also stops the service. */
    public static void stopRecording(Context context, TrackRecordingServiceConnection connection, boolean stopService) {
        if (connection.getService() != null) {
            connection.getService().endCurrentTrack();
        }
        if (stopService) {
            connection.release();
        }
    }

    public static void cancelMission(Context context, TrackRecordingServiceConnection connection) {
        if (connection.getService() != null) {
            connection.getService().cancelMission();
        }
    }
}
