/*
 * Shows a pre-start dialog for a mission: a map with the mission track and the user's live
 * position, a status message, and a start button that appears only when a fresh, accurate enough
 * fix lies within 25 meters of the track's start. Location fixes from TrackLocationManager and
 * sampled points from a TrackDataHub both feed currentLocation. updateCurrentLocation pushes that
 * location into the overlay and into the map's custom LocationSource, then updateUI re-evaluates
 * the message and button. setTrackDataHub and setCurrentTrack must be called before the map
 * becomes ready, because onStart's map callback registers with the hub and frames the track.
 * Pressing start stops all location and hub updates, runs a short countdown in a second dialog,
 * then calls StartMissionListener.startMission; cancelling the dialog calls cancel instead.
 */
package mobi.melvivex.calorix.ui.activity.mission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import location.LocationChangeListener;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.todddavies.components.progressbar.ProgressWheel;

import com.androidquery.AQuery;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.map.TrackPath;

import java.util.ArrayList;
import java.util.EnumSet;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.TrackDataHub;
import mobi.melvivex.calorix.model.bo.TrackDataListener;
import mobi.melvivex.calorix.model.bo.DataTable;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.widget.CachedLocation;
import mobi.melvivex.calorix.ui.widget.MissionTrackOverlay;
import mobi.melvivex.calorix.util.FormatUtils;
import mobi.melvivex.calorix.util.GpsUtils;
import mobi.melvivex.calorix.util.LocationUtils;
import mobi.melvivex.calorix.util.ViewUtils;

import needle.Needle;
import needle.UiRelatedTask;

import location.TrackLocationManager;

/**
 * A dialog shows the map, start button and warning message.
 */
public class StarterDialog extends Dialog implements TrackDataListener {

    /**
     * Milliseconds slept between countdown digits; with digits 9 down to 1 the countdown lasts
     * about 9 × 100 = 900 ms.
     */
    public static final int DIALOG_COUNTDOWN_DELAY = 100;
    /**
     * Milliseconds the "go" message stays up after the countdown before the mission starts.
     */
    public static final int DIALOG_POST_COUNTDOWN_DELAY = 200;
    Button startButton;
    private TrackDataHub trackDataHub;
    private MapView mapView;
    Activity activity;
    private TextView messageTextView;
    ProgressWheel startMissionProgressWeel;
    private MissionTrackOverlay missionTrackOverlay;
    /**
     * Last sampled track point from the hub, in or out; onNewTrackPointsDone treats it as the
     * newest position, and clearTrackPoints resets it to null.
     */
    private Location lastTrackPoint;
    private TrackLocationManager myTracksLocationManager;
    private Location currentLocation;
    /**
     * Path list handed to the overlay on every update and reload; this class itself never adds to
     * it.
     */
    private ArrayList<TrackPath> paths = new ArrayList<>();
    private ImageButton myLocationImageButton;
    StartMissionListener listener;
    /**
     * When true, the camera recenters whenever the current location leaves the visible region; any
     * camera change not caused by code turns it off.
     */
    private boolean keepCurrentLocationVisible;
    /**
     * Callback the map supplies through the custom LocationSource; it is null until the map
     * activates the source, and updateCurrentLocation does nothing while it is null.
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    /**
     * Set just before each programmatic camera move so the camera-change listener can tell code
     * moves from user gestures; the listener resets it after every change.
     */
    private boolean autoMoveCamera = false;
    /**
     * Accuracy threshold for a usable fix, in the units of Location.getAccuracy (meters); it
     * starts at 50 and follows the hub's preference via onRecordingGpsAccuracy.
     */
    private int recordingGpsAccuracy = 50;
    private GoogleMap googleMap;
    private Track currentTrack;

    public StarterDialog(Activity activity, StartMissionListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Receives fixes from TrackLocationManager; the first non-null fix after currentLocation was
     * null counts as a big change and makes the map zoom in on it.
     */
    private LocationChangeListener locationListener = new LocationChangeListener() {
        @Override
        public void onLocationChanged(Location loc) {
            boolean bigChange = setCurrentLocation(loc);
            updateCurrentLocation(bigChange);
        }
    };

    /**
     * Runs on the UI thread because fixes and hub callbacks may arrive on other threads. With
     * forceZoom the camera animates to the fix at zoom 18. Otherwise it only pans, and only while
     * following is on and the fix has left the visible region. Nothing happens until the map, its
     * location callback and a location all exist.
     */
    private void updateCurrentLocation(boolean forceZoom) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null && onLocationChangedListener != null && currentLocation != null) {
                    missionTrackOverlay.setCurrentLocation(currentLocation);
                    onLocationChangedListener.onLocationChanged(currentLocation);
                    // autoMoveCamera is set before animateCamera so the resulting camera change is
                    // not mistaken for a user pan that would turn following off.
                    if (forceZoom || (keepCurrentLocationVisible && !isLocationVisible(currentLocation))) {
                        LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                        CameraUpdate update = forceZoom
                                ? CameraUpdateFactory.newLatLngZoom(latLng, 18) : CameraUpdateFactory.newLatLng(latLng);
                        autoMoveCamera = true;
                        googleMap.animateCamera(update);
                    }
                    updateUI();
                }
            }
        });
    }

    /**
     * Returns null only when GPS is enabled and currentLocation is non-null, not stale, and
     * reports an accuracy below recordingGpsAccuracy. For example, with the default threshold of
     * 50, an accuracy of 30 passes, while 60 gives the "better signal" message.
     */
    private String getWarningMessage(boolean enabled) {
        if (!enabled) {
            return GpsUtils.getGpsDisabledMessage(activity);
        } else {
            // A null location counts as no signal, so the first check fails before the accuracy
            // check is reached.
            boolean hasImprovedLocation = currentLocation == null ? false : !LocationUtils.isStale(currentLocation);
            boolean mozIsProperLocationAccuracy = currentLocation == null ? false
                    : currentLocation.hasAccuracy() && currentLocation.getAccuracy() < recordingGpsAccuracy;
            if (!hasImprovedLocation) {
                return activity.getString(R.string.gps_wait_for_signal);
            } else if (!mozIsProperLocationAccuracy) {
                return activity.getString(R.string.gps_wait_for_better_signal);
            } else {
                return null;
            }
        }

    }


    /**
     * Updates the UI.
     */
    private void updateUI() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            missionTrackOverlay.updateToStartElements(googleMap);
            boolean enabled = myTracksLocationManager.isGpsProviderEnabled();
            String warningMessage = getWarningMessage(enabled);
            messageTextView.setVisibility(View.GONE);
            messageTextView.setBackgroundResource(R.color.holo_orange_dark);
            startButton.setVisibility(View.GONE);
            if (warningMessage != null) {
                messageTextView.setText(warningMessage);
                messageTextView.setVisibility(View.VISIBLE);
                // Only a disabled GPS gets a toast and a click handler that opens location
                // settings; the waiting-for-signal messages are not clickable.
                if (enabled) {
                    messageTextView.setOnClickListener(null);
                } else {
                    Toast.makeText(activity, R.string.gps_not_found, Toast.LENGTH_LONG).show();
                    messageTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(GpsUtils.getLocationSettingsIntent(activity));
                        }
                    });
                }
            } else {
                // Reaching this branch means getWarningMessage returned null, which guarantees
                // currentLocation is non-null for the distanceTo below. If the overlay has no
                // start location, the message and button both stay hidden.
                CachedLocation startLocation = missionTrackOverlay.getStartLocation();
                if (startLocation != null) {
                    // Location.distanceTo gives meters. At 40 m from the start the "too far"
                    // message shows the rounded distance; at 20 m the start button appears
                    // instead.
                    float distanceToStart = currentLocation.distanceTo(startLocation.getLocation());
                    if (distanceToStart > 25f) {
                        // The third argument picks metric units unless the user profile uses pound
                        // measures.
                        String distance = "~ " + FormatUtils.formatDistance(activity, distanceToStart, !UserProfile.getInstance().isPoundMeasure());
                        String message = activity.getString(R.string.mission_run_distance_too_long, distance);
                        messageTextView.setText(message);
                        messageTextView.setVisibility(View.VISIBLE);
                        missionTrackOverlay.setLocationOutsidePointCircle();
                    } else {
                        startButton.setVisibility(View.VISIBLE);
                        missionTrackOverlay.setLocationInsidePointCircle();
                        messageTextView.setText(activity.getString(R.string.mission_run_distance_ok));
                        messageTextView.setVisibility(View.VISIBLE);
                        messageTextView.setBackgroundResource(R.color.mission_run_info_message_background_color);
                    }
                }
            }
        }

    }

    /**
     * Stops the hub listener and location updates first, so no later callback can show the start
     * button again or move the map during the countdown. The map and buttons are hidden, and a
     * non-cancelable transparent dialog then hosts the spinner.
     */
    private void showStartMissionCountdown() {
        pauseTrackDataHub();
        myTracksLocationManager.removeLocationUpdates(locationListener);
        myTracksLocationManager.close();
        mapView.setVisibility(View.INVISIBLE);
        myLocationImageButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);

        final Dialog dialog = new Dialog(activity, R.style.TransparentDialog);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_mission_start_countdown, (ViewGroup) activity.findViewById(R.id.layout_root));
        dialog.setContentView(view);
        final AQuery viewFinder = new AQuery(activity, view);
        messageTextView.setText(activity.getString(R.string.mission_run_starting));
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setBackgroundResource(R.color.mission_run_info_message_background_color);
        startMissionProgressWeel = (ProgressWheel) viewFinder.id(R.id.pw_spinner).getView();

        dialog.setCancelable(false);
        dialog.show();


        // Needle runs doWork on a background thread and thenDoUiRelatedWork on the main thread
        // afterwards, so the sleeps never block the UI; each digit change is posted back to the
        // main thread.
        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
            @Override
            protected Integer doWork() {
                startMissionProgressWeel.spin();
                int value;
                for (value = 9; value > 0; value--) {
                    // Copied into a final local because the posted Runnable may run after the loop
                    // variable has changed.
                    final int ii = value;

                    Needle.onMainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            startMissionProgressWeel.setText(Integer.toString(ii));
                        }
                    });
                    try {
                        Thread.sleep(DIALOG_COUNTDOWN_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        startMissionProgressWeel.setVisibility(View.GONE);
                        dismiss();
                        ((AQuery) viewFinder.id(R.id.go_message)).visible();
                    }
                });
                try {
                    Thread.sleep(DIALOG_POST_COUNTDOWN_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return 0;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
                dialog.dismiss();
                ((AQuery) viewFinder.id(R.id.go_message)).gone();
                listener.startMission();
                myTracksLocationManager.removeLocationUpdates(locationListener);
                dismiss();
            }
        });
    }

    /**
     * With fewer than two points there is nothing to frame, so it shows the default location at
     * the map's minimum zoom. Otherwise it frames the track at once if the map view has a size, or
     * defers until the first layout pass.
     */
    private void showTrack() {
        if (googleMap != null && currentTrack != null) {
            if (currentTrack.getNumPoints() < 2) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        getDefaultLatLng(), googleMap.getMinZoomLevel()));
            } else {
                if (mapView == null) {
                    return;
                }
                if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {
                    moveCameraOverTrack();
                } else {
                    if (mapView.getViewTreeObserver().isAlive()) {
                        // The layout listener removes itself on its first call, so framing happens
                        // once instead of after every layout pass.
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                ViewUtils.getInstance().removeOnGlobalLayoutListener(mapView.getViewTreeObserver(), this);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        moveCameraOverTrack();
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * newLatLngBounds needs a measured view, hence the width and height checks. The span check
     * rejects zero or negative extents; for example, a track whose top equals its bottom gives a
     * latitude span of 0 and leaves the camera unchanged. The bounds get 64 pixels of padding.
     */
    private void moveCameraOverTrack() {
        if (googleMap != null && currentTrack != null && currentTrack.getNumPoints() >= 2 && mapView != null) {
            if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {
                TripStatistics stats = currentTrack.getTripStatistics();
                int latitudeSpanE6 = stats.getTop() - stats.getBottom();
                int longitudeSpanE6 = stats.getRight() - stats.getLeft();

                if (latitudeSpanE6 > 0 && latitudeSpanE6 < 1.8E08
                        && longitudeSpanE6 > 0 && longitudeSpanE6 < 3.6E08) {

                    LatLng southwest = new LatLng(stats.getBottomDegrees(), stats.getLeftDegrees());
                    LatLng northeast = new LatLng(stats.getTopDegrees(), stats.getRightDegrees());

                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                            LatLngBounds.builder().include(southwest)
                                    .include(northeast).build(), mapView.getWidth(),
                            mapView.getHeight(),
                            64);
                    googleMap.moveCamera(update);
                }
            }
        }
    }

    /**
     * Prefers the last valid track point stored in the application's track database; without one
     * it uses a fixed coordinate.
     */
    private LatLng getDefaultLatLng() {
        Location location = CalorixApplication.getInstance().getTrackDb().getLastValidTrackPoint();
        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            return new LatLng(37.4230, -122.0840);
        }
    }

    /**
     * Like showTrack, but a short track centers on the current location at maximum zoom. When the
     * view is already measured, it skips framing if the camera is following the current location,
     * while the deferred layout path frames regardless of following.
     */
    private void showDistanceToTrack() {
        if (googleMap != null && currentTrack != null) {
            if (currentTrack.getNumPoints() < 2) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        getCurrentLatLng(), googleMap.getMaxZoomLevel()));
            } else {
                if (mapView == null) {
                    return;
                }
                if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {
                    if (!keepCurrentLocationVisible) {
                        moveCameraOverTrackAndCurrentLocation();
                    }
                } else {
                    if (mapView.getViewTreeObserver().isAlive()) {
                        mapView
                                .getViewTreeObserver()
                                .addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                ViewUtils.getInstance().removeOnGlobalLayoutListener(mapView.getViewTreeObserver(), this);
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        moveCameraOverTrackAndCurrentLocation();
                                                    }
                                                });
                                            }
                                        });
                    }
                }
            }
        }
    }

    /**
     * Falls back to the same fixed coordinate as getDefaultLatLng when no fix has arrived yet.
     */
    private LatLng getCurrentLatLng() {
        if (currentLocation != null) {
            return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            return new LatLng(37.4230, -122.0840);
        }
    }

    /**
     * Frames the track's bounding box and, when known, the current location, so both the route and
     * the user are visible at once. The same view-size and span rules as moveCameraOverTrack
     * apply, and autoMoveCamera is set so the move does not turn off following.
     */
    private void moveCameraOverTrackAndCurrentLocation() {
        if (googleMap != null && currentTrack != null && currentTrack.getNumPoints() >= 2 && mapView != null) {
            if (mapView.getWidth() != 0 && mapView.getHeight() != 0) {
                TripStatistics stats = currentTrack.getTripStatistics();
                int latitudeSpanE6 = stats.getTop() - stats.getBottom();
                int longitudeSpanE6 = stats.getRight() - stats.getLeft();

                if (latitudeSpanE6 > 0 && latitudeSpanE6 < 1.8E08
                        && longitudeSpanE6 > 0 && longitudeSpanE6 < 3.6E08) {

                    LatLng southwest = new LatLng(stats.getBottomDegrees(), stats.getLeftDegrees());
                    LatLng northeast = new LatLng(stats.getTopDegrees(), stats.getRightDegrees());
                    LatLngBounds.Builder latLngBuilder = LatLngBounds.builder();
                    latLngBuilder.include(southwest).include(northeast);
                    if (currentLocation != null) {
                        latLngBuilder.include(getCurrentLatLng());
                    }

                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                            latLngBuilder.build(),
                            mapView.getWidth(), mapView.getHeight(),
                            64);
                    autoMoveCamera = true;
                    googleMap.moveCamera(update);
                }
            }
        }
    }

    /**
     * Reports a big change only on the transition from no location to a location. Replacing one
     * fix with another, or clearing the location with null, returns false.
     */
    private boolean setCurrentLocation(Location position) {
        boolean bigChange = currentLocation == null && position != null;
        setLocation(position);
        return bigChange;
    }

    /**
     * False for a null location or before the map is ready, which makes updateCurrentLocation
     * recenter on any fix while following is on.
     */
    private boolean isLocationVisible(Location location) {
        if (location == null || googleMap == null) {
            return false;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        return googleMap.getProjection().getVisibleRegion().latLngBounds.contains(latLng);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mission_start);
        mapView = (MapView) findViewById(R.id.mapView);
        // MapView requires its lifecycle calls to be forwarded; onResume is called here and
        // onPause in onStop.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // Location callbacks are tied to the looper of the thread running onCreate.
        myTracksLocationManager = new TrackLocationManager(activity, Looper
                .myLooper(), true);

        myLocationImageButton = (ImageButton) findViewById(R.id.map_my_location);
        myLocationImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && myTracksLocationManager.isGpsProviderEnabled()) {
                    // Turns following on and clears the location so the next fix is a big change,
                    // which zooms the map onto it at level 18.
                    keepCurrentLocationVisible = true;
                    currentLocation = null;
                    myTracksLocationManager.requestLastLocation(locationListener);
                } else {
                    String gpsError = GpsUtils.getLocationUnavailableMessage(activity);
                    Toast.makeText(activity, gpsError, Toast.LENGTH_LONG).show();
                }
            }
        });

        messageTextView = (TextView) findViewById(R.id.map_message);

        startButton = (Button) findViewById(R.id.btn_start_mission);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartMissionCountdown();
            }
        });

        missionTrackOverlay = new MissionTrackOverlay(activity);
        missionTrackOverlay.setShowEndMarker(true);
        missionTrackOverlay.setShowToStartElements(true);

        // Cancel (for example back or outside touch) releases location updates before telling the
        // listener; the start path releases them itself in showStartMissionCountdown.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                myTracksLocationManager.removeLocationUpdates(locationListener);
                myTracksLocationManager.close();
                listener.cancel();
            }
        });
    }

    @Override
    public void clearTrackPoints() {
        lastTrackPoint = null;
        missionTrackOverlay.clearPoints();
    }

    @Override
    public void onNewWaypoint(Waypoint waypoint) {
        // Waypoints with invalid locations are dropped instead of being drawn.
        if (waypoint != null && LocationUtils.isValid(waypoint.getLocation())) {
            missionTrackOverlay.addWaypoint(waypoint);
        }
    }

    @Override
    public void onSampledInTrackPoint(Location location) {
        lastTrackPoint = location;
        missionTrackOverlay.addLocation(location);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (googleMap == null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        googleMap = map;
                        if (googleMap == null) {
                            Toast.makeText(activity, R.string.google_maps_not_found, Toast.LENGTH_LONG)
                                    .show();
                            listener.cancel();
                            return;
                        }

                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            googleMap.setMyLocationEnabled(true);

                            googleMap.getUiSettings().setZoomControlsEnabled(true);
                            googleMap.getUiSettings().setCompassEnabled(true);
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                            googleMap.getUiSettings().setAllGesturesEnabled(true);

                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                            googleMap.setIndoorEnabled(true);
                            // The map's blue dot is driven by fixes from TrackLocationManager
                            // instead of the map's own provider; the callback stored here is what
                            // updateCurrentLocation feeds.
                            googleMap.setLocationSource(new LocationSource() {

                                @Override
                                public void activate(OnLocationChangedListener listener) {
                                    onLocationChangedListener = listener;
                                }

                                @Override
                                public void deactivate() {
                                    onLocationChangedListener = null;
                                }
                            });

                            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition position) {
                                    // A camera change not flagged as code-driven means the user
                                    // moved the map, so following the current location stops.
                                    if (keepCurrentLocationVisible && !autoMoveCamera) {
                                        keepCurrentLocationVisible = false;
                                    }
                                    autoMoveCamera = false;
                                }
                            });

                            boolean enabled = myTracksLocationManager.isGpsProviderEnabled();
                            // The my-location layer stays on only while the GPS provider is
                            // enabled.
                            googleMap.setMyLocationEnabled(enabled);

                            // Asks for the last known fix first for a quick initial position, then
                            // continuous updates with no minimum time or distance.
                            myTracksLocationManager.requestLastLocation(locationListener);
                            myTracksLocationManager.requestLocationUpdates(0, 0, locationListener);

                            // Forcing zoom here only acts if a location is already set;
                            // setLocation may have been called before the map was ready.
                            updateCurrentLocation(true);
                            // Registers with the hub for tracks, waypoints, sampled points and
                            // preferences; trackDataHub must already be set.
                            resumeTrackDataHub();
                            showDistanceToTrack();

                            updateUI();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        mapView.onPause();
        super.onStop();
    }

    @Override
    public void clearWaypoints() {
        missionTrackOverlay.clearWaypoints();
    }

    @Override
    public boolean onMapTypeChanged(final int mapType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null) {
                    googleMap.setMapType(mapType);
                }
            }
        });
        return false;
    }

    @Override
    public boolean onMetricUnitsChanged(boolean metricUnits) {
        // Ignore
        return false;
    }

    @Override
    public void onNewTrackPointsDone() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null && currentTrack != null) {
                    missionTrackOverlay.update(googleMap, paths, currentTrack.getTripStatistics());
                    missionTrackOverlay.reload(googleMap, paths);
                    if (lastTrackPoint != null) {
                        boolean bigChange = setCurrentLocation(lastTrackPoint);
                        if (bigChange) {
                            keepCurrentLocationVisible = true;
                        }
                        updateCurrentLocation(bigChange);

                        // Location.getSpeed is meters per second, so multiplying by 3.6 gives
                        // km/h; for example 5 m/s becomes 18 km/h, and GpsUtils maps that speed to
                        // a zoom level.
                        double kmh = lastTrackPoint.getSpeed() * 3.6;
                        int currentZoomLevel = Math.round(googleMap.getCameraPosition().zoom);
                        int expectedZoomLevel = GpsUtils.getZoomLevelForSpeed(kmh);
                        // The current zoom is rounded so fractional zoom from gestures does not
                        // trigger a re-zoom every time; currentLocation is non-null here because
                        // it was just set from lastTrackPoint.
                        if (currentZoomLevel != expectedZoomLevel) {
                            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(currentLocation.getLatitude(),
                                            currentLocation.getLongitude()),
                                    expectedZoomLevel);
                            autoMoveCamera = true;
                            googleMap.animateCamera(update);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onNewWaypointsDone() {
        // Ignore
    }

    @Override
    public boolean onRecordingDistanceIntervalChanged(int recordingDistanceInterval) {
        // Ignore
        return false;
    }

    @Override
    public boolean onRecordingGpsAccuracy(int recordingGpsAccuracy) {
        this.recordingGpsAccuracy = recordingGpsAccuracy;
        return false;
    }

    @Override
    public boolean onReportSpeedChanged(boolean reportSpeed) {
        // Ignore
        return false;
    }

    @Override
    public void onSampledOutTrackPoint(Location location) {
        lastTrackPoint = location;
    }

    @Override
    public void onSegmentSplit(Location location) {
        missionTrackOverlay.addSegmentSplit();
    }

    @Override
    public void onTrackUpdated(Track track) {
        // Ignore
    }

    /**
     * Unregisters and drops the hub reference, so a later resumeTrackDataHub needs a fresh
     * setTrackDataHub. Synchronized with resume so registration and removal do not interleave.
     */
    private synchronized void pauseTrackDataHub() {
        if (trackDataHub != null) {
            trackDataHub.unregisterTrackDataListener(this);
        }
        trackDataHub = null;
    }

    /**
     * Must run after setTrackDataHub, because the reference is used without a null check.
     */
    private synchronized void resumeTrackDataHub() {
        trackDataHub.registerTrackDataListener(this, EnumSet
                .of(DataTable.TRACKS_TABLE, DataTable.WAYPOINTS_TABLE,
                        DataTable.SAMPLED_IN_TRACK_POINTS_TABLE,
                        DataTable.SAMPLED_OUT_TRACK_POINTS_TABLE,
                        DataTable.PREFERENCE));
    }

    /**
     * Must be called before the dialog's map becomes ready; onStart registers with this hub at
     * that point.
     */
    public void setTrackDataHub(TrackDataHub trackDataHub) {
        this.trackDataHub = trackDataHub;
    }

    /**
     * Track whose points and statistics the dialog frames and draws; it must be set before the map
     * is ready for the initial framing to happen.
     */
    public void setCurrentTrack(Track track) {
        this.currentTrack = track;
    }

    /**
     * Sets the location without refreshing the map; callers see the result on the next
     * updateCurrentLocation or updateUI.
     */
    public void setLocation(Location location) {
        this.currentLocation = location;
    }

    /**
     * Callbacks to the host: startMission after the countdown finishes, and cancel when the dialog
     * is cancelled or maps are unavailable.
     */
    public interface StartMissionListener {
        void startMission();
        void cancel();
    }
}
