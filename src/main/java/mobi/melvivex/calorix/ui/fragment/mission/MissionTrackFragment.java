/*
 * Shows a mission's planned track and the user's live track on a Google map, keeps the camera on
 * the current position, and drives a track recording controller. The host sets the mission, two
 * track data hubs, two overlays, click listeners and a service connection through setters before
 * the view and resume steps use them. On resume, with fine location permission granted, the
 * fragment creates a location manager, starts the map asynchronously, registers one listener on
 * each hub and binds the controller; onPause undoes the listener and location work. The hub
 * listeners feed points and waypoints to the overlays and post drawing to the UI thread. The
 * activity's mission callbacks flip the running, recording and paused flags and push them to the
 * controller.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.EnumSet;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.DataTable;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.TrackDataHub;
import mobi.melvivex.calorix.model.bo.TrackDataListener;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.TrackRecordingServiceConnection;
import mobi.melvivex.calorix.ui.activity.mission.MissionActivity;
import mobi.melvivex.calorix.ui.activity.mission.WaypointDetailsActivity;
import mobi.melvivex.calorix.ui.widget.MissionTrackOverlay;
import mobi.melvivex.calorix.ui.widget.UserTrackOverlay;
import mobi.melvivex.calorix.util.GpsUtils;
import mobi.melvivex.calorix.util.LocationUtils;
import mobi.melvivex.calorix.util.ViewUtils;

import controller.TrackController;
import location.LocationChangeListener;
import com.google.android.gms.maps.model.Marker;
import app.map.TrackPath;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import app.db.exercise.TrackRepository;
import location.TrackLocationManager;
import com.androidquery.AQuery;

/**
 * Receives the mission activity's state callbacks; isRuning, isRecording and isPaused mirror those
 * callbacks and are passed as a triple to every TrackController state update.
 */
public class MissionTrackFragment extends SupportMapFragment implements MissionActivity.MissionStateListener{

    protected static final String TAG = "MissionTrackFragment";
    /**
     * Bundle key for a copy of currentLocation, read back in onActivityCreated only when the
     * keep-visible flag was also saved as true.
     */
    public static final String CURRENT_LOCATION_KEY = "current_location_key";
    public static final String KEEP_CURRENT_LOCATION_VISIBLE_KEY = "keep_current_location_visible_key";
    /**
     * Pixel padding passed to newLatLngBounds so the fitted track keeps a margin inside the map
     * view.
     */
    public static final int MAP_VIEW_PADDING = 64;
    /**
     * Fallback position used by getDefaultLatLng only when the repository has no last valid track
     * point.
     */
    public static final double DEFAULT_LATITUDE = 37.423;
    public static final double DEFAULT_LONGITUDE = -122.084;
    /**
     * Zoom used whenever the camera jumps to a single point: the first location fix and a shown
     * waypoint marker.
     */
    public static final float DEFAULT_ZOOM_LEVEL = 18.0f;

    /**
     * Set by setActivity and used for AQuery, permission checks and TrackController; it must be
     * set before onCreateView and onResume dereference it.
     */
    Activity activity;

    /**
     * True from missionStarted or missionResumed until missionComplete or missionCanceled; it
     * decides whether user track points are drawn and whether the mission listener redraws only
     * its cursor.
     */
    boolean isRuning;
    boolean isRecording;

    Mission mission;
    protected ViewGroup viewRoot;
    AQuery aq;
    /**
     * In edit mode onResume requests location updates from the manager; outside it, updates start
     * only through showMyLocation.
     */
    boolean editMode = false;
    /**
     * Set by loadTrack before data arrives; the mission listener fits the camera to the track
     * after its next point batch and then clears it.
     */
    boolean loadingTrack = false;
    /**
     * Mirrors the profile's mission speech setting and chooses which of the two speech buttons is
     * visible.
     */
    boolean speechSettings = true;

    /**
     * Raised just before each programmatic camera animation so the camera change listener can tell
     * it apart from a user gesture; that listener clears it again on the next change.
     */
    private boolean autoMoveCamera;
    /**
     * Accuracy limit in meters for the GPS message: a fix reporting 30 passes, while 50 or 60
     * still asks for a better signal because the test is strictly less than.
     */
    private int recordingGpsAccuracy = 50;
    private Track missionTrack;
    private Track userTrack;

    /**
     * Starts true and is changed only by the mission state callbacks.
     */
    boolean isPaused = true;
    boolean reloadPaths = true;
    /**
     * Last sampled point from whichever hub reported most recently; both listeners write it and
     * read it after their point batch.
     */
    private Location lastTrackPoint;
    private View mapView;
    /**
     * Work queued by missionResumed while the map is not ready; onMapReady runs it, and the
     * runnable nulls this field itself.
     */
    Runnable delayedMapWorks = null;

    private Location currentLocation;
    /**
     * Callback handed over by the map's location source; the blue location dot moves only when
     * this fragment pushes a Location into it.
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    /**
     * The single active location listener; every place that installs a new one removes the
     * previous one first.
     */
    private LocationChangeListener locationListener;

    private GoogleMap googleMap;
    private TrackController trackController;
    private TrackLocationManager myTracksLocationManager;
    private TrackDataHub missionTrackDataHub;
    private TrackDataHub userTrackDataHub;
    /**
     * Created once so that the same instances can be registered in resumeTrackDataHub and
     * unregistered in pauseTrackDataHub.
     */
    UserTrackDataListener userTrackDataListener = new UserTrackDataListener();
    MissionTrackDataListener missionTrackDataListener = new MissionTrackDataListener();
    private MissionTrackOverlay missionTrackOverlay;

    private UserTrackOverlay userTrackOverlay;
    /**
     * When true, new fixes may pan the camera; user taps and user camera moves clear it, and
     * showMyLocation and onResume set it again.
     */
    private boolean keepCurrentLocationVisible;

    private TextView messageTextView;
    private ImageButton speechOnImageButton;
    private ImageButton speechOffImageButton;

    private ImageButton myLocationImageButton;

    View redrawProgressView;
    Marker cursorMarker;

    /**
     * Path lists owned here and handed to the overlays on each update and reload.
     */
    private ArrayList<TrackPath> missionTrackPaths = new ArrayList<>();
    private ArrayList<TrackPath> userTrackPaths = new ArrayList<>();
    private SharedPreferences sharedPreferences;
    TrackRecordingServiceConnection trackRecordingServiceConnection;

    /**
     * These four listeners are passed to TrackController in onCreateView, so their setters must be
     * called before the view is created.
     */
    View.OnClickListener recordListener;
    View.OnClickListener pauseListener;
    View.OnClickListener stopListener;
    View.OnClickListener cancelListener;
    MapReadyListener mapReadyListener;


    /**
     * A listener for SharedPreferenceChangeEvent.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                // Runs while the fragment is between onStart and onStop, the span during which the
                // listener is registered.
                @Override
                public void onSharedPreferenceChanged(
                        SharedPreferences sharedPreferences, String key) {

                    // A null key is handled like a change of the smoothing factor, so both
                    // overlays are rebuilt with the profile's current value.
                    if (key == null || key.equals("p_rec_track_smooth_factor")){
                        // Nothing is drawn before the map is ready, so the change is dropped and
                        // the overlays pick up the factor on their next update.
                        if (googleMap == null){
                            return;
                        }
                        if (missionTrackOverlay != null){
                            missionTrackOverlay.setSmoothFactor(UserProfile.getInstance().getTrackSmoothFactor());
                            // The overlay is updated from the track statistics and then reloaded
                            // so the new smoothing applies to paths already drawn.
                            missionTrackOverlay.update(googleMap,missionTrackPaths,missionTrack.getTripStatistics());
                            missionTrackOverlay.reload(googleMap,missionTrackPaths);

                        }
                        // The user overlay is redrawn only while a mission is running, since only
                        // then does it hold user points.
                        if (isRuning && userTrackOverlay != null){
                            userTrackOverlay.setSmoothFactor(UserProfile.getInstance().getTrackSmoothFactor());
                            userTrackOverlay.update(googleMap,userTrackPaths,userTrack.getTripStatistics());
                            userTrackOverlay.reload(googleMap, userTrackPaths);
                        }

                    }else if ("p_mission_speech".equals(key)){
                        // Speech state is re-read from the profile; the buttons are refreshed only
                        // once onCreateView has created them.
                        speechSettings = UserProfile.getInstance().getMissionSpeechSettings();
                        if (speechOnImageButton != null){
                            updateSpeechControls();
                        }
                    }


                }
            };

    /**
     * Restores the follow flag and last known location saved by onSaveInstanceState.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*
        * Restore
        * */
        if (savedInstanceState != null){
            // A missing key defaults to true, so follow mode is on unless it was explicitly saved
            // as off.
            keepCurrentLocationVisible = savedInstanceState.getBoolean(
                    KEEP_CURRENT_LOCATION_VISIBLE_KEY, true);
            if (keepCurrentLocationVisible){
                Location location = savedInstanceState.getParcelable(CURRENT_LOCATION_KEY);
                if (location != null){
                    // Restored through setCurrentLocation so the field is set without moving the
                    // camera yet.
                    setCurrentLocation(location);
                }
            }
        }
    }
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The preference listener is registered on this instance in onStart, so it must exist
        // before then.
        sharedPreferences = activity.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Read here so updateSpeechControls shows the right button when onCreateView first calls
        // it.
        this.speechSettings = UserProfile.getInstance().getMissionSpeechSettings();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map view built by SupportMapFragment is placed at index 0 of map_container so the
        // layout's own children draw above it.
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_mission_track_view,container,false);
        aq = new AQuery(activity,viewRoot);
        RelativeLayout mapContainer = (RelativeLayout) aq.find(R.id.map_container).getView();
        mapContainer.addView(mapView,0);
        // A full size transparent layer added above the map.
        FrameLayout trackOverlaysContainer = new FrameLayout(getActivity());
        trackOverlaysContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mapContainer.addView(trackOverlaysContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        speechOnImageButton = (ImageButton) viewRoot.findViewById(R.id.speech_on);
        // The button shown while speech is on writes false to the profile; the off button does the
        // reverse, and visibility follows the speechSettings field.
        speechOnImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfile.getInstance().setMissionSpeechSettings(false);
                updateSpeechControls();
            }
        });
        speechOffImageButton = (ImageButton) viewRoot.findViewById(R.id.speech_off);
        speechOffImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfile.getInstance().setMissionSpeechSettings(true);
                updateSpeechControls();
            }
        });
        updateSpeechControls();
        myLocationImageButton = (ImageButton) viewRoot.findViewById(R.id.map_my_location);
        myLocationImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMyLocation();
            }
        });
        messageTextView = (TextView) viewRoot.findViewById(R.id.map_message);


        // The click listeners are read here once, so later setter calls do not reach the
        // controller.
        trackController = new TrackController(activity,viewRoot,false,
                recordListener,pauseListener,stopListener,cancelListener);


        redrawProgressView = viewRoot.findViewById(R.id.loading_spinner);
        // loadTrack or edit may have been called before the view existed; their visible state is
        // replayed here.
        if (loadingTrack){
            showLoadProgress();
        }

        if (editMode){
            editUpdateUI();
        }


        return viewRoot;
    }

    /**
     * Resets the controller and enables it, then pushes the current state flags to it.
     */
    private void editUpdateUI() {
        if (trackController != null){
            trackController.reset();
            updateTrackController(true);
        }
    }

    public void setMapReadyListener(MapReadyListener mapReadyListener) {
        this.mapReadyListener = mapReadyListener;
    }

    /**
     * Stops the hub listeners, the location listener and the controller in the reverse of the
     * order onResume set them up.
     */
    @Override
    public void onPause() {
        pauseTrackDataHub();

        // The listener is removed before the manager is closed, because removal needs the open
        // manager.
        if (locationListener != null){
            myTracksLocationManager.removeLocationUpdates(locationListener);
            locationListener = null;
        }
        if (myTracksLocationManager != null){
            myTracksLocationManager.close();
        }
        if (trackController != null){
            trackController.pause();
        }
        super.onPause();
    }

    /**
     * Request code 123 is the one used by showMyLocation; a grant does nothing here, and the
     * location work starts on the next resume or tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 123:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(activity,getString(R.string.gps_access_denied_by_user),Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * Everything after the permission check, including hub listener registration and controller
     * binding, runs only when fine location is granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        int hasLocationPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // A new manager is created on every resume and closed in onPause.
            myTracksLocationManager = new TrackLocationManager(getActivity(), Looper.myLooper(), true);
            boolean enabled = myTracksLocationManager.isGpsProviderEnabled();
            setGPSWarningMessage(enabled);
            // With a map already present only the location layer is toggled to match the GPS
            // state; otherwise the map is set up asynchronously.
            if (googleMap != null) {
                try {
                    googleMap.setMyLocationEnabled(enabled);
                } catch (SecurityException e) {
                    Log.e(TAG, "Permision denied", e);
                }
            } else {
                initGoogleMap();
            }
            resumeTrackDataHub();
            TrackRepository trackRepository = CalorixApplication.getInstance().getTrackDb();

            // The mission track is loaded from the repository once and later replaced by hub
            // updates through onTrackUpdated.
            if (missionTrack == null) {
                missionTrack = trackRepository.loadTrack(mission.getTrackId());
            }
            // Without a running mission the mission end marker is hidden while its hub records;
            // with one, the mission end is shown and the user end appears only once the user hub
            // stops recording.
            if (!isRuning) {
                missionTrackOverlay.setShowEndMarker(!missionTrackDataHub.isSelectedTrackRecording());
                userTrackOverlay.setShowEndMarker(false);
            } else {
                missionTrackOverlay.setShowEndMarker(true);
                userTrackOverlay.setShowEndMarker(!userTrackDataHub.isSelectedTrackRecording());
            }


            // The saved location is reapplied with a zoom only while one of the hubs records;
            // otherwise a blank Location is handed to the map's location source instead.
            if (keepCurrentLocationVisible && currentLocation != null
                    && (missionTrackDataHub.isSelectedTrackRecording()
                            || userTrackDataHub.isSelectedTrackRecording())) {
                updateCurrentLocation(true);
            } else {
                if (onLocationChangedListener != null) {
                    onLocationChangedListener.onLocationChanged(new Location(""));
                }
            }
            // Set after the check above, so follow mode is always on after a resume.
            keepCurrentLocationVisible = true;
            if (locationListener != null) {
                myTracksLocationManager.removeLocationUpdates(locationListener);
                locationListener = null;
            }
            // This listener zooms in only on the first fix after currentLocation was null, and
            // afterwards just pans when follow mode allows it.
            locationListener = new LocationChangeListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!isResumed()) {
                        return;
                    }
                    boolean firstLocation = setCurrentLocation(location);
                    updateCurrentLocation(firstLocation);
                }
            };
            // Updates are requested with zero time and zero distance intervals, so every fix the
            // manager delivers reaches the listener.
            if (editMode && hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                myTracksLocationManager.addListener(locationListener);
                myTracksLocationManager.requestLocationUpdates(0L, 0.0F, locationListener);
            }

            // Binding happens on each resume so the controller reflects the current service
            // connection and state flags.
            trackController.bind(trackRecordingServiceConnection);
            trackController.updateControls(isRuning, isRecording, isPaused);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when false, so a restore keeps follow mode off.
        outState.putBoolean(KEEP_CURRENT_LOCATION_VISIBLE_KEY,keepCurrentLocationVisible);
        if (currentLocation != null){
            // A copy is stored so later changes to currentLocation do not alter the saved state.
            outState.putParcelable(CURRENT_LOCATION_KEY,new Location(currentLocation));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so preference changes are handled only while the
        // fragment is started.
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    public void onStop() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        super.onStop();
    }

    /**
     * Unregisters the track data listeners from both track data hubs.
     */
    private synchronized void pauseTrackDataHub(){
        // Null checks are needed because onPause can run before the hubs were set.
        if (missionTrackDataHub != null){
            missionTrackDataHub.unregisterTrackDataListener(missionTrackDataListener);
        }
        if (userTrackDataHub != null){
            userTrackDataHub.unregisterTrackDataListener(userTrackDataListener);
        }

    }

    /**
     * Both hubs get the same table set: tracks, waypoints, sampled in and sampled out points, and
     * preferences; the hubs must already be set because there is no null check.
     */
    private synchronized void resumeTrackDataHub(){
        missionTrackDataHub.registerTrackDataListener(missionTrackDataListener,
                EnumSet.of(DataTable.TRACKS_TABLE,DataTable.WAYPOINTS_TABLE,
                        DataTable.SAMPLED_IN_TRACK_POINTS_TABLE,
                        DataTable.SAMPLED_OUT_TRACK_POINTS_TABLE,
                        DataTable.PREFERENCE));
        userTrackDataHub.registerTrackDataListener(userTrackDataListener,
                EnumSet.of(DataTable.TRACKS_TABLE,DataTable.WAYPOINTS_TABLE,
                        DataTable.SAMPLED_IN_TRACK_POINTS_TABLE,
                        DataTable.SAMPLED_OUT_TRACK_POINTS_TABLE,
                        DataTable.PREFERENCE));
    }



    /**
     * Returns true only on the change from no location to a location: null then a fix gives true,
     * a fix then another fix gives false, and a null argument gives false.
     */
    private boolean setCurrentLocation(Location location) {
        boolean firstLocation = currentLocation == null && location != null;
        currentLocation = location;
        return firstLocation;
    }

    /**
     * A null message hides the text view; when GPS is off a toast is shown as well and tapping the
     * message opens the location settings.
     */
    private void setGPSWarningMessage(boolean enabled) {
        String message = getGPSWarningMessage(enabled);
        if (message == null){
            messageTextView.setVisibility(View.GONE);
            return;
        }
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
        if (enabled){
            messageTextView.setOnClickListener(null);
        }else{
            Toast.makeText(getActivity(),R.string.gps_not_found,Toast.LENGTH_LONG).show();
            messageTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings are opened only while resumed, since a tap can arrive as the
                    // fragment pauses.
                    if (isResumed()){
                        startActivity(GpsUtils.getLocationSettingsIntent(getActivity()));
                    }
                }
            });
        }
    }

    /**
     * Returns null when neither hub records; otherwise GPS off, then a missing or stale fix, then
     * poor accuracy are checked in that order, and null means the signal is good.
     */
    private String getGPSWarningMessage(boolean enabled) {
        boolean isRecording = missionTrackDataHub.isSelectedTrackRecording() ||
                userTrackDataHub.isSelectedTrackRecording();
        if (!isRecording){
            return null;
        }
        if (!enabled){
            return GpsUtils.getGpsWarningMessage(getActivity());
        }
        boolean hasLocation = currentLocation != null;
        boolean hasLocationFix = false;
        boolean hasAccuracy = false;
        if (hasLocation){
            // With no current location both flags stay false, so the wait-for-signal message wins.
            hasLocationFix = LocationUtils.isStale(currentLocation) == false;
            hasAccuracy = currentLocation.hasAccuracy() && currentLocation.getAccuracy() < recordingGpsAccuracy;
        }
        if (!hasLocationFix){
            return getString(R.string.gps_wait_for_signal);
        }
        if (!hasAccuracy){
            return getString(R.string.gps_wait_for_better_signal);
        }
        return null;
    }



    /**
     * The spinner view may not exist yet; loadTrack keeps the flag and onCreateView shows it
     * later.
     */
    private void showLoadProgress(){
        if (redrawProgressView != null){
            redrawProgressView.setVisibility(View.VISIBLE);
        }
    }
    private void hideLoadProgress(){
        if (redrawProgressView != null){
            redrawProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for fine location if missing, shows a toast if GPS is off, and otherwise turns on
     * follow mode and installs a fresh location listener.
     */
    private void showMyLocation(){
        int hasLocationPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the request is made only from the dialog's positive button;
            // cancelling leaves the permission unrequested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.permission_fine_location_title);
                builder.setMessage(R.string.permission_fine_location_message);
                builder.setNegativeButton(android.R.string.cancel,null);
                builder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                123);
                    }
                });
                builder.show();
            }else{
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        123);
            }
            // The method stops after requesting; the location work runs on a later tap once
            // permission is granted.
            return;
        }
        if (!myTracksLocationManager.isGpsProviderEnabled()){
            String gpsDisabledStr = GpsUtils.getGpsDisabledMessage(getActivity());
            Toast.makeText(getActivity(),gpsDisabledStr,Toast.LENGTH_LONG).show();
            return;
        }

        keepCurrentLocationVisible = true;
        if (locationListener != null){
            myTracksLocationManager.removeLocationUpdates(locationListener);
            locationListener = null;
        }
        // While the mission hub records, the listener is only attached to the manager and
        // recenters with a zoom on every fix.
        if (missionTrackDataHub.isSelectedTrackRecording()) {
            locationListener = new LocationChangeListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!isResumed()) {
                        return;
                    }
                    setCurrentLocation(location);
                    updateCurrentLocation(true);
                }
            };
            myTracksLocationManager.addListener(locationListener);
        } else {
            // Otherwise currentLocation is cleared so the next fix counts as the first and zooms
            // in once; later fixes only pan while follow mode holds.
            locationListener = new LocationChangeListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!isResumed()) {
                        return;
                    }
                    boolean firstLocation = setCurrentLocation(location);
                    updateCurrentLocation(firstLocation);
                }
            };
            currentLocation = null;
            if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                myTracksLocationManager.requestLocationUpdates(0L, 0.0F, locationListener);

            }

        }
    }

    /**
     * Picks the user track when one exists, otherwise the mission track; with fewer than 2 points
     * the camera goes to the default position at the map's minimum zoom.
     */
    private void showTrack(){
        if (googleMap == null) {
            return;
        }
        if (missionTrack == null) {
            return;
        }

        Track track = userTrack != null ? userTrack : missionTrack;
        if (track.getNumPoints() < 2) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getDefaultLatLng(),
                    googleMap.getMinZoomLevel()));
            return;
        }
        if (mapView == null) {
            return;
        }
        // A map view with zero size cannot fit bounds, so the camera move waits for the next
        // layout pass.
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!isResumed()) {
                            return;
                        }
                        // The layout listener removes itself so the camera is fitted only once.
                        ViewUtils.getInstance().removeOnGlobalLayoutListener(mapView.getViewTreeObserver(), this);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isResumed()) {
                                    return;
                                }
                                moveCameraOverTrack();

                            }
                        });
                    }
                });
            }
        }else{
            moveCameraOverTrack();
        }
    }

    /**
     * Fits the camera to the bounding box in the track statistics, and returns without moving if
     * the map, the track or the view size is not ready.
     */
    private void moveCameraOverTrack(){
        // The user track is used only with at least 2 points, matching showTrack.
        Track track = userTrack != null && userTrack.getNumPoints() >= 2? userTrack : missionTrack;
        try {
            if (googleMap == null || track == null || track.getNumPoints() < 2){
                return;
            }
            if (mapView == null || mapView.getWidth() == 0 || mapView.getHeight() == 0){
                return;
            }
            TripStatistics stats = track.getTripStatistics();
            // Spans are in millionths of a degree, and must be positive and below 180 and 360
            // degrees: a top of 37,500,000 and a bottom of 37,400,000 give 100,000, which is 0.1
            // degree.
            int latSpanE6 = stats.getTop() - stats.getBottom();
            int lonSpanE6 = stats.getRight() - stats.getLeft();
            if (latSpanE6 <= 0 || latSpanE6 >= 180e6 || lonSpanE6 <= 0 || lonSpanE6 >= 360e6) {
                return;
            }
            LatLng southWest = new LatLng(stats.getBottomDegrees(), stats.getLeftDegrees());
            LatLng northEast = new LatLng(stats.getTopDegrees(), stats.getRightDegrees());
            // The box is built from the southwest and northeast corners so newLatLngBounds can
            // center it in the view size.
            LatLngBounds latLngBounds = LatLngBounds.builder().include(southWest).include(northEast).build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                    latLngBounds,
                    mapView.getWidth(),
                    mapView.getHeight(),
                    MAP_VIEW_PADDING);

            googleMap.moveCamera(cameraUpdate);

        }catch (Throwable t){
            Log.d(TAG, "moveCameraOverTrack failed", t);
        }
    }
    /**
     * Exactly one of the two buttons is visible: the on button when speech is enabled and the off
     * button otherwise.
     */
    private void updateSpeechControls(){
        speechOnImageButton.setVisibility(speechSettings ? View.VISIBLE : View.GONE);
        speechOffImageButton.setVisibility(speechSettings ? View.GONE : View.VISIBLE);
    }

    /**
     * Uses the repository's last valid track point when there is one, so the map opens near where
     * the user last recorded.
     */
    private LatLng getDefaultLatLng(){
        TrackRepository repository = CalorixApplication.getInstance().getTrackDb();
        Location lastValidLocation = repository.getLastValidTrackPoint();
        if (lastValidLocation != null){
            return new LatLng(
                    lastValidLocation.getLatitude(),lastValidLocation.getLongitude());
        }
        return new LatLng(DEFAULT_LATITUDE,DEFAULT_LONGITUDE);
    }

    /**
     * Receives the user track hub's events; point drawing happens only while isRuning, and batches
     * are finished on the UI thread.
     */
    public class UserTrackDataListener implements TrackDataListener {

        @Override
        public void clearTrackPoints() {
            // The last point is cleared even when paused so a later batch cannot follow a stale
            // point.
            lastTrackPoint = null;
            if (!isResumed()){
                return;
            }
            if (isRuning){
                userTrackOverlay.clearPoints();
            }
            reloadPaths = true;
        }

        @Override
        public void clearWaypoints() {
            if (!isResumed()){
                return;
            }
            userTrackOverlay.clearWaypoints();
        }

        /**
         * The map type change is posted to the UI thread and checked again there, since the
         * fragment may pause before it runs; false is returned as with the other preference
         * callbacks.
         */
        @Override
        public boolean onMapTypeChanged(final int mapType) {
            if (isResumed()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isResumed()){
                            return;
                        }
                        if (googleMap == null){
                            return;
                        }
                        googleMap.setMapType(mapType);
                    }
                });
            }
            return false;
        }

        /**
         * Units, interval, accuracy and speed preference changes are ignored here and return
         * false.
         */
        @Override
        public boolean onMetricUnitsChanged(boolean metric) {
            return false;
        }

        @Override
        public boolean onRecordingDistanceIntervalChanged(int interval) {
            return false;
        }

        @Override
        public boolean onRecordingGpsAccuracy(int message) {
            return false;
        }

        @Override
        public boolean onReportSpeedChanged(boolean reportSpeed) {
            return false;
        }

        /**
         * After a batch of points the user overlay is updated and, while the user hub records, the
         * camera follows the last point.
         */
        @Override
        public void onNewTrackPointsDone() {
            if (!isResumed()){
                return;
            }

            if (googleMap == null || userTrack == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isRuning){
                        // reloadPaths is cleared only when the overlay reports that the update
                        // succeeded.
                        if (userTrackOverlay.update(googleMap, userTrackPaths, userTrack.getTripStatistics())) {
                            reloadPaths = false;
                        }
                    }

                    hideLoadProgress();
                    if (lastTrackPoint != null &&
                            userTrackDataHub.isSelectedTrackRecording()) {
                        boolean firstLocation = setCurrentLocation(lastTrackPoint);

                        // The first fix after having none turns follow mode on, so a new recording
                        // starts centered on the user.
                        if (firstLocation) {
                            keepCurrentLocationVisible = true;
                        }
                        updateCurrentLocation(firstLocation);
                        // The GPS message is recomputed as if GPS is on, because points are
                        // arriving.
                        setGPSWarningMessage(true);
                        if (keepCurrentLocationVisible) {
                            /*
                            * Auto zoom
                            * */
                            double speedKm = lastTrackPoint.getSpeed() * 3.6;
                            // Speed in meters per second times 3.6 gives kilometers per hour, for
                            // example 5 m/s gives 18 km/h; the camera is animated only when the
                            // rounded current zoom differs from the zoom for that speed.
                            int currentZoom = Math.round(googleMap.getCameraPosition().zoom);
                            int calculatedZoom = GpsUtils.getZoomLevelForSpeed(speedKm);
                            if (currentZoom != calculatedZoom){
                                // currentLocation was just set to lastTrackPoint, so the camera
                                // centers on the newest point.
                                LatLng currentLatLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng,calculatedZoom);
                                autoMoveCamera = true;
                                googleMap.animateCamera(cameraUpdate);
                            }
                        }
                    }

                }
            });
        }

        @Override
        public void onNewWaypoint(Waypoint waypoint) {

        }

        @Override
        public void onNewWaypointsDone() {

        }

        /**
         * Only sampled in points are drawn, and only while running; sampled out points are just
         * remembered as the latest position.
         */
        @Override
        public void onSampledInTrackPoint(Location location) {
            lastTrackPoint = location;
            if (!isResumed()){
                return;
            }
            if (isRuning){
                userTrackOverlay.addLocation(location);
            }
        }

        @Override
        public void onSampledOutTrackPoint(Location location) {
            lastTrackPoint = location;
        }

        /**
         * A segment split tells the overlay to start a new path so two segments are not joined by
         * a line.
         */
        @Override
        public void onSegmentSplit(Location location) {
            if (!isResumed()){
                return;
            }
            userTrackOverlay.addSegmentSplit();
        }

        /**
         * Kept so moveCameraOverTrack and the overlay updates use the latest statistics.
         */
        @Override
        public void onTrackUpdated(Track track) {
            userTrack = track;
        }

    }
    /**
     * Receives the mission track hub's events and feeds the mission overlay, whether or not a
     * mission is running.
     */
    public class MissionTrackDataListener implements TrackDataListener {

        @Override
        public void clearTrackPoints() {
            lastTrackPoint = null;
            if (!isResumed()){
                return;
            }
            // Cleared only while resumed, but lastTrackPoint above is reset in either case.
            missionTrackOverlay.clearPoints();
            reloadPaths = true;
        }

        @Override
        public void clearWaypoints() {
            if (!isResumed()){
                return;
            }
            missionTrackOverlay.clearWaypoints();
        }

        @Override
        public boolean onMapTypeChanged(final int mapType) {
            if (isResumed()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isResumed()){
                            return;
                        }
                        if (googleMap == null){
                            return;
                        }
                        googleMap.setMapType(mapType);
                    }
                });
            }
            return false;
        }

        @Override
        public boolean onMetricUnitsChanged(boolean metric) {
            return false;
        }

        @Override
        public boolean onRecordingDistanceIntervalChanged(int interval) {
            return false;
        }

        @Override
        public boolean onRecordingGpsAccuracy(int message) {
            return false;
        }

        @Override
        public boolean onReportSpeedChanged(boolean reportSpeed) {
            return false;
        }

        /**
         * While running, the map is cleared and only the mission cursor is redrawn; otherwise the
         * full mission overlay is updated from the statistics.
         */
        @Override
        public void onNewTrackPointsDone() {
            if (missionTrack == null || googleMap == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isRuning){
                        googleMap.clear();
                        missionTrackOverlay.updateCursor(googleMap,missionTrackPaths);
                    }else{
                        if (missionTrackOverlay.update(googleMap, missionTrackPaths, missionTrack.getTripStatistics())) {
                            reloadPaths = false;
                        }
                    }

                    hideLoadProgress();
                    // Follows the last point only while the mission hub records, with the same
                    // first fix and auto zoom rules as the user listener.
                    if (lastTrackPoint != null &&
                            missionTrackDataHub.isSelectedTrackRecording()) {
                        boolean firstLocation = setCurrentLocation(lastTrackPoint);

                        if (firstLocation) {
                            keepCurrentLocationVisible = true;
                        }
                        updateCurrentLocation(firstLocation);
                        setGPSWarningMessage(true);
                        if (keepCurrentLocationVisible) {
                            /*
                            * Auto zoom
                            * */
                            double speedKm = lastTrackPoint.getSpeed() * 3.6;
                            // Same speed to zoom step as the user listener: meters per second
                            // times 3.6, then an animation only when the rounded zoom differs.
                            int currentZoom = Math.round(googleMap.getCameraPosition().zoom);
                            int calculatedZoom = GpsUtils.getZoomLevelForSpeed(speedKm);
                            if (currentZoom != calculatedZoom){
                                LatLng currentLatLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng,calculatedZoom);
                                autoMoveCamera = true;
                                googleMap.animateCamera(cameraUpdate);
                            }
                        }
                    }
                    // The first batch after loadTrack fits the camera to the track and clears the
                    // flag so later batches do not refit it.
                    if (loadingTrack){
                        showTrack();
                        loadingTrack = false;
                    }
                }
            });
        }

        /**
         * Waypoints with a null value or an invalid location are skipped so the overlay only gets
         * drawable markers.
         */
        @Override
        public void onNewWaypoint(Waypoint waypoint) {
            if (!isResumed()){
                return;
            }
            if (waypoint == null || !LocationUtils.isValid(waypoint.getLocation())) {
                return;
            }
            missionTrackOverlay.addWaypoint(waypoint);
        }

        /**
         * Once all waypoints are in, the map is cleared and the mission overlay is reloaded and
         * then updated so markers and paths are redrawn together.
         */
        @Override
        public void onNewWaypointsDone() {
            if (!isResumed()){
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()){
                        return;
                    }
                    if (googleMap == null || missionTrack == null){
                        return;
                    }
                    googleMap.clear();
                    missionTrackOverlay.reload(googleMap, missionTrackPaths);
                    missionTrackOverlay.update(googleMap, missionTrackPaths, missionTrack.getTripStatistics());
                }
            });
        }

        @Override
        public void onSampledInTrackPoint(Location location) {
            lastTrackPoint = location;
            if (!isResumed()){
                return;
            }
            // Sampled in points are added to the mission overlay whether or not a mission is
            // running.
            missionTrackOverlay.addLocation(location);
        }

        @Override
        public void onSampledOutTrackPoint(Location location) {
            lastTrackPoint = location;
        }

        @Override
        public void onSegmentSplit(Location location) {
            if (!isResumed()){
                return;
            }
            missionTrackOverlay.addSegmentSplit();
        }

        @Override
        public void onTrackUpdated(Track track) {
            // Replaces the track loaded in onResume with the hub's newest version.
            missionTrack = track;
        }

    }


    /**
     * Initiates the google map.
     */
    public void initGoogleMap(){
        // Configures the map once it is ready, wires its listeners, then runs queued work and
        // notifies the MapReadyListener in that order.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mapObject) {
                googleMap = mapObject;
                // Without a map the activity is closed, since the rest of the fragment needs one.
                if (googleMap == null){
                    Toast.makeText(getActivity(),R.string.google_maps_not_found,Toast.LENGTH_LONG).show();
                    activity.finish();
                    return;
                }

                // Enabling the location layer can throw SecurityException without permission; it
                // is logged and setup continues.
                try {
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    // The built-in location button is off because the fragment's own button runs
                    // showMyLocation.
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    Log.e(TAG, "Permision denied", e);
                }

                googleMap.setIndoorEnabled(true);
                // A non-empty marker title is read as a waypoint id and opens its details screen;
                // returning true consumes every click, so the map's default marker behavior never
                // runs.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (!isResumed()){
                            return true;
                        }
                        String markerId = marker.getTitle();
                        if (markerId != null && markerId.length() > 0){
                            long waypointId = Long.valueOf(markerId);

                            Context context = getActivity();
                            Intent intent = new Intent(context, WaypointDetailsActivity.class);
                            Bundle bundle = new Bundle();
                            // The id is parsed as a long and narrowed to int for the waypoint_id
                            // extra.
                            bundle.putInt("waypoint_id", (int) waypointId);
                            intent.putExtras(bundle);
                            context.startActivity(intent);

                        }

                        return true;
                    }
                });

                // The map's location dot is fed only by this fragment through the stored listener,
                // which is set on activate and cleared on deactivate.
                googleMap.setLocationSource(new LocationSource() {
                    @Override
                    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
                        MissionTrackFragment.this.onLocationChangedListener = onLocationChangedListener;
                    }

                    @Override
                    public void deactivate() {
                        MissionTrackFragment.this.onLocationChangedListener = null;
                    }
                });
                // A camera change not flagged as programmatic turns follow mode off; the flag is
                // reset after every change so it covers just one move.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (isResumed() && keepCurrentLocationVisible && !autoMoveCamera){
                            keepCurrentLocationVisible = false;
                        }
                        autoMoveCamera = false;

                    }
                });
                // Tapping the map also stops following the current location.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (!isResumed()){
                            return;
                        }
                        if (keepCurrentLocationVisible){
                            keepCurrentLocationVisible = false;
                        }

                    }
                });
                // Runs the redraw queued by missionResumed when that call came before the map was
                // ready.
                if (delayedMapWorks != null){
                    delayedMapWorks.run();
                }
                if (mapReadyListener != null ){
                    mapReadyListener.ready(mapObject);
                }
            }
        });

    }


    /**
     * Lets the host act on the map once this fragment has finished setting it up.
     */
    public interface MapReadyListener{
        public void ready(GoogleMap map);

    }

    /**
     * Posts to the UI thread, moves the location dot, then moves the camera: with zoomIn it
     * animates to the default zoom; without it, it pans only when follow mode is on and the
     * location is off screen.
     */
    private void updateCurrentLocation(final boolean zoomIn){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isResumed()){
                    return;
                }
                if (googleMap == null){
                    return;
                }
                if (onLocationChangedListener == null){
                    return;
                }
                if (currentLocation == null){
                    return;
                }
                // The dot is updated before the camera checks, so it moves even when the camera
                // stays put.
                onLocationChangedListener.onLocationChanged(currentLocation);

                if (!zoomIn && !keepCurrentLocationVisible) {
                    return;
                }

                if (!zoomIn && isLocationVisible(currentLocation)) {
                    return;
                }

                CameraUpdate cameraUpdate = null;
                LatLng currentLatLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
                if (zoomIn){
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng, DEFAULT_ZOOM_LEVEL);
                }else{
                    cameraUpdate = CameraUpdateFactory.newLatLng(currentLatLng);
                }
                // Flagged as programmatic so this animation does not turn follow mode off.
                autoMoveCamera = true;
                googleMap.animateCamera(cameraUpdate);
            }
        });

    }


    /**
     * Checks the point against the map's visible region; no location or no map counts as not
     * visible.
     */
    private boolean isLocationVisible(Location location){
        if (location == null || googleMap == null){
            return false;
        }
        LatLng currentLatlng = new LatLng(location.getLatitude(),location.getLongitude());
        boolean visible = googleMap.getProjection().getVisibleRegion().latLngBounds.contains(currentLatlng);
        return visible;
    }


    /**
     * Marks recording as active and hides the mission end marker while points are added.
     */
    @Override
    public void startRecording(Mission mission) {
        isPaused = false;
        isRecording = true;
        if (trackController != null){
            trackController.setState(isRuning,isRecording,isPaused);
        }

        if (missionTrackOverlay != null){
            missionTrackOverlay.setShowEndMarker(false);
        }
    }

    /**
     * Paused still counts as recording, so the controller can show a resume state.
     */
    @Override
    public void pauseRecording(Mission mission) {
        isPaused = true;
        isRecording = true;
        if (trackController != null){
            trackController.setState(isRuning,isRecording,isPaused);
        }
    }

    /**
     * Clears both flags, then shows the mission end marker and redraws the overlay on a cleared
     * map.
     */
    @Override
    public void stopRecording(Mission mission) {
        isPaused = false;
        isRecording = false;
        if (trackController != null){
            trackController.setState(isRuning,isRecording,isPaused);
        }
        if (missionTrackOverlay != null){
            missionTrackOverlay.setShowEndMarker(true);
            missionTrackOverlay.update(googleMap, missionTrackPaths, missionTrack.getTripStatistics());
            googleMap.clear();
            missionTrackOverlay.reload(googleMap, missionTrackPaths);
        }
    }

    /**
     * Resets all three flags, releases the controller and disables it.
     */
    @Override
    public void missionComplete(Mission mission) {
        isRuning = false;
        isPaused = false;
        isRecording = false;
        trackController.release();
        updateTrackController(false);
    }
    @Override
    public void missionCanceled(Mission mission) {
        isRuning = false;
        isPaused = false;
        isRecording = false;
        if (trackController != null){
            // The controller gets the all-false state before release, the same state the flags
            // above now hold.
            trackController.setState(false,false,false);
        }
        trackController.release();
        updateTrackController(false);
    }

    /**
     * Only flags the load and shows the spinner; the camera fit happens when the mission hub
     * delivers its points.
     */
    @Override
    public void loadTrack() {
        loadingTrack = true;
        showLoadProgress();
    }

    /**
     * Pushes the unchanged flags again so the controller can redraw for the new connection state.
     */
    @Override
    public void connectionStatusChanged() {
        if (trackController != null){
            trackController.setState(isRuning,isRecording,isPaused);
        }
    }


    /**
     * In edit mode the controller is reset and enabled, and onResume later requests location
     * updates.
     */
    @Override
    public void edit(Mission mission) {
        editMode = true;
        editUpdateUI();
    }
    /**
     * Disables the controller but leaves editMode as it is.
     */
    @Override
    public void commit(Mission mission) {
        if (trackController != null){
            updateTrackController(false);
        }
    }
    /**
     * Leaves edit mode, then releases and disables the controller.
     */
    @Override
    public void unedit(Mission mission) {
        editMode = false;
        if (trackController != null){
            trackController.release();
            updateTrackController(false);
        }
    }
    /**
     * Starts the user track: with a map present it clears the map and follows the location, then
     * resets and enables the controller in the running, not recording, not paused state.
     */
    @Override
    public void missionStarted(Mission mission, Track track) {
        isRuning = true;
        userTrack = track;
        missionTrackOverlay.setShowEndMarker(true);
        userTrackOverlay.setShowEndMarker(false);
        if (googleMap != null){
            googleMap.clear();
            showMyLocation();
        }

        isRuning = true;
        isPaused = false;
        isRecording = false;
        trackController.reset();
        trackController.setState(isRuning,isRecording,isPaused);
        updateTrackController(true);
    }
    /**
     * Registers the hub listeners and has the mission hub load the track of the mission set by
     * setMission, then redraws both overlays now or, if the map is not ready, from onMapReady.
     */
    @Override
    public void missionResumed(final Mission mission, final Track track) {

        isRuning = true;
        userTrack = track;
        missionTrackOverlay.setShowEndMarker(true);
        userTrackOverlay.setShowEndMarker(false);
        isPaused = false;
        isRecording = false;
        resumeTrackDataHub();
        missionTrackDataHub.loadTrack(this.mission.getTrackId());
        delayedMapWorks = new Runnable() {
            @Override
            public void run() {
                // Repeats the running state because the runnable may run later from onMapReady.
                isRuning = true;
                showMyLocation();

                userTrackOverlay.setShowEndMarker(false);
                // The user overlay is reloaded then updated from the resumed track's statistics;
                // the mission overlay follows the same order.
                userTrackOverlay.reload(googleMap, userTrackPaths);
                userTrackOverlay.update(googleMap, userTrackPaths, track.getTripStatistics());

                missionTrackOverlay.reload(googleMap, missionTrackPaths);
                missionTrackOverlay.update(googleMap, missionTrackPaths, missionTrack.getTripStatistics());

                trackController.reset();
                trackController.setState(isRuning,isRecording,isPaused);
                updateTrackController(true);
                // Clears the pending work so onMapReady does not run it twice.
                delayedMapWorks = null;
            }
        };
        if (googleMap != null){
            delayedMapWorks.run();
        }
    }
    /**
     * Must be called before onCreateView, where the controller is built with this listener.
     */
    public void setRecordListener(View.OnClickListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setPauseListener(View.OnClickListener pauseListener) {
        this.pauseListener = pauseListener;
    }

    public void setStopListener(View.OnClickListener stopListener) {
        this.stopListener = stopListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Bound to the controller on each resume.
     */
    public void setTrackRecordingServiceConnection(TrackRecordingServiceConnection trackRecordingServiceConnection) {
        this.trackRecordingServiceConnection = trackRecordingServiceConnection;
    }
    /**
     * Updates track controller.
     *
     * @param enabled true if enabled
     */
    public void updateTrackController(boolean enabled){
        // The controller exists only after onCreateView, so earlier calls are ignored.
        if (trackController == null){
            return;
        }
        trackController.setEnabled(enabled);
        trackController.updateControls(isRuning,isRecording,isPaused);
    }

    /**
     * Loads the waypoint on the UI thread and jumps the camera to it at the default zoom; follow
     * mode is turned off first so later fixes do not pull the camera away.
     */
    private void showMarker(final int waypointId){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isResumed()){
                    return;
                }
                if (googleMap == null){
                    return;
                }
                Waypoint waypoint = CalorixApplication.getInstance().getTrackDb().loadWaypoint(waypointId);
                if (waypoint == null){
                    return;
                }
                Location location = waypoint.getLocation();
                if (location == null){
                    return;
                }
                LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                keepCurrentLocationVisible = false;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,DEFAULT_ZOOM_LEVEL);
                googleMap.moveCamera(cameraUpdate);
            }
        });
    }

    /**
     * Must be set before onResume, which registers listeners on both hubs without null checks.
     */
    public void setMissionTrackDataHub(TrackDataHub missionTrackDataHub) {
        this.missionTrackDataHub = missionTrackDataHub;
    }

    public void setUserTrackDataHub(TrackDataHub userTrackDataHub) {
        this.userTrackDataHub = userTrackDataHub;
    }

    /**
     * Must be set before onResume, which sets end markers on both overlays without null checks.
     */
    public void setMissionTrackOverlay(MissionTrackOverlay missionTrackOverlay) {
        this.missionTrackOverlay = missionTrackOverlay;
    }

    public void setUserTrackOverlay(UserTrackOverlay userTrackOverlay) {
        this.userTrackOverlay = userTrackOverlay;
    }

    /**
     * Its track id is loaded in onResume and passed to the mission hub in missionResumed.
     */
    public void setMission(Mission mission) {
        this.mission = mission;
    }
}
