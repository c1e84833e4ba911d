/*
 * Shows one mission in three tabs (about, track, waypoints) and drives two recording flows through
 * a bound TrackRecordingService: recording the mission's own track, and running the mission
 * against that track, which records a separate user track. onCreate resolves the mission from
 * intent extras, checks sign-in and registers the tab fragments as MissionStateListeners, which
 * are then told about edit, recording and run events. Menu items and fragment buttons set pending
 * flags (startGps, startNewRecording, startNewRunning), bind the service and run
 * bindChangedCallback, which makes the matching service call once a service is available.
 * Preference changes under keys such as p_rec_trackId and p_run_mission_state come back through
 * sharedPreferenceChangeListener, and updateUI derives menu visibility from isRunning, editMode,
 * the selected tab and the speech setting.
 */
package mobi.melvivex.calorix.ui.activity.mission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.Toast;

import app.map.TrackPath;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.TrackPoint;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.TrackDataHub;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.WaypointCreationRequest;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.TrackRecordingService;
import mobi.melvivex.calorix.service.TrackRecordingServiceConnection;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.mission.MapLayerDialogFragment;
import mobi.melvivex.calorix.ui.fragment.mission.MissionAboutFragment;
import mobi.melvivex.calorix.ui.fragment.mission.MissionFragment;
import mobi.melvivex.calorix.ui.fragment.mission.MissionTrackFragment;
import mobi.melvivex.calorix.ui.fragment.mission.MissionWaypointsFragment;
import mobi.melvivex.calorix.ui.widget.MissionTrackOverlay;
import mobi.melvivex.calorix.ui.widget.UserTrackOverlay;
import mobi.melvivex.calorix.util.GpsUtils;
import mobi.melvivex.calorix.util.RecordingControls;

import app.db.exercise.TrackRepository;

import location.TrackLocationManager;

import app.smoothing.Sample;

/**
 * The title prefix passed to BaseActivity in the constructor is replaced in onCreate by prefix
 * plus mission name when an existing mission is loaded; getSlidingMenu also comes from that base
 * class.
 */
public class MissionActivity extends BaseActivity {
    private static final String TAG = MissionActivity.class
            .getSimpleName();

    /**
     * Keys read from the launching intent in onCreate. A mission id above 0 takes precedence over
     * a track id, and the run-mode flag is ignored whenever the edit-mode flag is true.
     */
    public final static String EXTRA_MISSION_ID = "mission_id";
    public final static String EXTRA_TRACK_ID = "track_id";
    public final static String EXTRA_EDIT_MODE = "edit_mode";
    public final static String EXTRA_RUN_MODE = "run_mode";
    public final static String EXTRA_NEW_TRACK = "new_mission";

    /**
     * Index of the selected pager page, in the order tabs are added in onCreate (0 about, 1 track,
     * 2 waypoints); updateUI hides the cancel item on page 1 while a run is active.
     */
    private int currentTabPosition = 0;

    MissionAboutFragment aboutFragment;
    MissionTrackFragment trackFragment;
    MissionWaypointsFragment waypointsFragment;
    MissionFragment tabsFragment;
    /**
     * editMode is forced true for a brand-new mission; isRunning means a run of this mission is in
     * progress and is also set in onCreate when the profile already names this mission as running.
     */
    boolean editMode;
    boolean isRunning;
    boolean isGpsStarted;

    private SharedPreferences sharedPreferences;

    /**
     * All assigned in onCreateOptionsMenu and null before it, which is why updateUI tests saveMenu
     * before touching any of them.
     */
    MenuItem startMenu, deleteMenu, editMenu, saveMenu, cancelMenu, addMarkerMenu, speechOn, speechOff;
    /**
     * Starts as true and is replaced by the profile value in onStart() and when the speech
     * preference changes.
     */
    boolean speechSettings = true;
    /**
     * After onCreate gets past its early returns this is never null: either a stored mission or a
     * new Mission in edit mode.
     */
    Mission mission = null;

    /**
     * missionTrack is the mission's reference track; userTrack is the track recorded during a run
     * of the mission and is cleared when a run is canceled or fails.
     */
    private Track missionTrack = null;
    private Track userTrack = null;

    /**
     * Pending requests consumed by bindChangedCallback. Each is cleared only after its service
     * call succeeds, so a missing service or a RemoteException leaves it set for the next callback
     * pass.
     */
    private boolean startGps = false;
    private boolean startNewRecording = false;
    private boolean startNewRunning = false;

    private int markerId;
    private boolean hasCamera;

    MenuItem startGpsMenu;
    /**
     * isRecording means the mission track itself is being recorded (paused counts too);
     * recordingTrackId mirrors the profile's recording track id, where -1 means nothing is
     * recording.
     */
    boolean isRecording;
    int recordingTrackId = -1;

    public MissionActivity() {
        super(R.string.mission_title_prefix);
    }

    /**
     * Created in onCreate and shared with trackFragment, so both bind, release and query the same
     * service connection.
     */
    private TrackRecordingServiceConnection trackRecordingServiceConnection;

    /**
     * One hub for the mission track and one for the run's user track; both are started in onStart
     * and stopped in onStop.
     */
    private TrackDataHub missionTrackDataHub;
    private TrackDataHub userTrackDataHub;
    /**
     * Created once in onCreate and handed to both the track and waypoints fragments;
     * missionTrackOverlay also receives the run cursor from the p_run_cursorId preference.
     */
    private MissionTrackOverlay missionTrackOverlay;
    private UserTrackOverlay userTrackOverlay;

    /**
     * Listeners on mission state changes
     */
    public interface MissionStateListener {
        void edit(Mission mission);
        void unedit(Mission mission);
        /**
         * commit is sent by save() before the mission is written to the database, so listeners get
         * one pass over the mission first.
         */
        void commit(Mission mission);
        void loadTrack();
        void missionStarted(Mission mission, Track track);
        void missionCanceled(Mission mission);
        void missionResumed(Mission mission, Track track);
        void missionComplete(Mission mission);
        void startRecording(Mission mission);
        void pauseRecording(Mission mission);
        void stopRecording(Mission mission);
        void connectionStatusChanged();

    }
    /**
     * Holds the three tab fragments plus tabsFragment; every notify method walks it in insertion
     * order.
     */
    List<MissionStateListener> missionListeners = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        missionTrackOverlay = new MissionTrackOverlay(this);
        userTrackOverlay = new UserTrackOverlay(this);

        // 0 and -1 stand for no mission id and no track id; only ids above 0 are looked up.
        int missionId = 0;
        int trackId = -1;

        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_MISSION_ID)) {
            missionId = extras.getInt(EXTRA_MISSION_ID);
        }
        // Both flags default to false when there are no extras; isRunning also requires editMode
        // to be false.
        editMode = extras != null && extras.containsKey(EXTRA_EDIT_MODE) && extras.getBoolean(EXTRA_EDIT_MODE);
        isRunning = extras != null && !editMode && extras.containsKey(EXTRA_RUN_MODE) && extras.getBoolean(EXTRA_RUN_MODE);

        // A positive mission id loads that mission directly; when it is not in the database a
        // message is shown and the activity finishes before anything else is set up.
        if (missionId > 0) {

            mission = CalorixApplication.getInstance().getTrackDb().loadMission(missionId);
            if (mission == null) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.mission_not_found))
                        .show();
                finish();
                return;
            }

            setTitle(getString(R.string.mission_title_prefix) + " " + mission.getName());

        } else {

            // Without a mission id, a positive track id loads that track and then the mission that
            // owns it; with no usable track, a new empty mission is created and opened for
            // editing.
            if (extras != null && extras.containsKey(EXTRA_TRACK_ID)) {
                trackId = extras.getInt(EXTRA_TRACK_ID);
            }
            if (trackId > 0) {
                missionTrack = CalorixApplication.getInstance().getTrackDb().loadTrack(trackId);
            }
            if (missionTrack != null) {

                mission = CalorixApplication.getInstance().getTrackDb().loadMissionForTrack(missionTrack.getId());
                if (mission == null) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.mission_not_found))
                            .show();
                    finish();
                    return;
                }

                setTitle(getString(R.string.mission_title_prefix) + " " + mission.getName());

            } else {

                mission = new Mission();
                editMode = true;
            }
        }


        // Falls back to the mission's own track id; missionTrack stays null when no such track is
        // stored, and the later null checks depend on that.
        if (missionTrack == null)
            missionTrack = CalorixApplication.getInstance().getTrackDb().loadTrack(mission.getTrackId());

        // A run is refused when its track is missing or when the profile marks a different mission
        // as running. Example: running id 7, this mission id 9, run mode set: toast and finish.
        final int runningMissionId = UserProfile.getInstance().getRunningMissionId();
        if (isRunning) {
            if (missionTrack == null) {
                Toast.makeText(this, R.string.mission_track_not_found, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (runningMissionId != UserProfile.RUNNING_MISSION_ID_DEFAULT && runningMissionId != mission.getId()) {
                Toast.makeText(this, R.string.mission_already_started, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // Without an account or a valid session the sign-in screen is opened and this activity
        // finishes, so the service connection, hubs and fragments are never created in that case.
        if (!AccountAuthenticatorService.hasAccount(this)
                || CalorixApplication.getInstance().session == null
                || !CalorixApplication.getInstance().session.isValid()) {
            Intent intent = new Intent(this, SigninActivity.class);
            Bundle bundle = new Bundle();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }

        // The connection is given bindChangedCallback; the activity also runs that callback itself
        // right after each bind() it requests.
        trackRecordingServiceConnection = new TrackRecordingServiceConnection(this, bindChangedCallback);
        // This preferences file is where sharedPreferenceChangeListener is registered in onStart
        // and unregistered in onStop.
        sharedPreferences = MissionActivity.this.getSharedPreferences("mobi.melvivex.calorix_preferences", MODE_PRIVATE);

        // When GPS is active and this mission is the running one, the run's track is taken from
        // the profile's recording track id and the activity switches to run mode even without the
        // run-mode extra.
        if (RecordingControls.isGpsActive(this) && runningMissionId == mission.getId()) {
            final int currentRunningTrackId = UserProfile.getInstance().getRecordingTrackId();
            userTrack = CalorixApplication.getInstance().getTrackDb().loadTrack(currentRunningTrackId);
            if (!isRunning) {
                isRunning = true;
            }
        }
        // When GPS is active and the profile is recording the mission track itself, the activity
        // starts in recording state; onStart then replays that state to the listeners.
        if (RecordingControls.isGpsActive(this) && missionTrack != null && UserProfile.getInstance().getRecordingTrackId() == missionTrack.getId()) {
            isRecording = true;
        }

        missionTrackDataHub = TrackDataHub.newInstance(this);
        userTrackDataHub = TrackDataHub.newInstance(this);

        // Tab order here fixes the page indices used by currentTabPosition and updateUI.
        List<Fragment> tabs = new ArrayList<Fragment>();
        aboutFragment = new MissionAboutFragment();
        aboutFragment.setActivity(this);
        aboutFragment.setMission(mission);
        // Each fragment is registered as a listener right after it gets the mission, so every
        // later notify call reaches it.
        addMissionStateListener(aboutFragment);

        Bundle aboutArguments = new Bundle();
        aboutArguments.putString("title", getResources().getString(R.string.mission_edit_tab_about));
        aboutFragment.setArguments(aboutArguments);
        tabs.add(aboutFragment);

        trackFragment = new MissionTrackFragment();
        trackFragment.setActivity(this);
        trackFragment.setMissionTrackOverlay(missionTrackOverlay);
        trackFragment.setUserTrackOverlay(userTrackOverlay);
        trackFragment.setMission(mission);
        // The track fragment gets the shared service connection and the activity's record, pause,
        // stop and cancel click handlers, so its buttons run the same code as the menu items.
        trackFragment.setTrackRecordingServiceConnection(trackRecordingServiceConnection);
        trackFragment.setRecordListener(recordListener);
        trackFragment.setPauseListener(pauseListener);
        trackFragment.setStopListener(stopListener);
        trackFragment.setCancelListener(cancelListener);
        trackFragment.setMissionTrackDataHub(missionTrackDataHub);
        trackFragment.setUserTrackDataHub(userTrackDataHub);
        // The mission track is loaded into its hub only once the map reports ready; with no
        // mission track nothing is loaded.
        trackFragment.setMapReadyListener(new MissionTrackFragment.MapReadyListener() {
            @Override
            public void ready(com.google.android.gms.maps.GoogleMap googleMap) {
                if (missionTrack != null) {
                    missionTrackDataHub.loadTrack(missionTrack.getId());
                }
            }
        });

        addMissionStateListener(trackFragment);

        Bundle tracksArguments = new Bundle();
        tracksArguments.putString("title", getResources().getString(R.string.mission_edit_tab_track));
        trackFragment.setArguments(tracksArguments);
        tabs.add(trackFragment);

        waypointsFragment = new MissionWaypointsFragment();
        waypointsFragment.setActivity(this);
        waypointsFragment.setMission(mission);
        waypointsFragment.setMissionTrackOverlay(missionTrackOverlay);
        waypointsFragment.setUserTrackOverlay(userTrackOverlay);
        waypointsFragment.setMissionTrackDataHub(missionTrackDataHub);
        addMissionStateListener(waypointsFragment);

        Bundle waypointsArguments = new Bundle();
        waypointsArguments.putString("title", getResources().getString(R.string.mission_edit_tab_waypoints));
        waypointsFragment.setArguments(waypointsArguments);
        tabs.add(waypointsFragment);

        // The pager fragment is added to missionListeners directly rather than through
        // addMissionStateListener.
        tabsFragment = new MissionFragment();
        tabsFragment.setTabs(tabs);
        tabsFragment.setActivity(this);
        tabsFragment.setMission(mission);
        missionListeners.add(tabsFragment);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tabsFragment)
                .commit();

        getSlidingMenu().setTouchModeAbove(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Caches the menu items for updateUI and attaches their click handlers; updateUI runs at
        // the end because the items have only just become non-null.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mission_edit_menu_items, menu);

        startMenu = menu.findItem(R.id.start);
        saveMenu = menu.findItem(R.id.save);
        deleteMenu = menu.findItem(R.id.delete);
        editMenu = menu.findItem(R.id.edit);
        startGpsMenu = menu.findItem(R.id.mission_start_gps);
        addMarkerMenu = menu.findItem(R.id.addMarker);
        addMarkerMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // A marker is added only while the mission track is the active recording and
                // recording is not paused; otherwise the click is just consumed.
                if (missionTrack == null || missionTrack.getId() != recordingTrackId || UserProfile.getInstance().getRecordingPaused())
                    return true;

                Waypoint.WaypointType waypointType = Waypoint.WaypointType.WAYPOINT;

                // A plain waypoint request with no extra data; -1 from addWaypoint means no
                // waypoint, otherwise its details open in edit mode with the long id narrowed to
                // int.
                WaypointCreationRequest request = new WaypointCreationRequest(waypointType, false, null, null, null, null, "");
                long waypointId = RecordingControls.addWaypoint(MissionActivity.this, trackRecordingServiceConnection, request);
                if (waypointId != -1L) {
                    Intent intent = new Intent(MissionActivity.this, WaypointDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("waypoint_id", (int) waypointId);
                    bundle.putBoolean("edit", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;
            }
        });

        speechOn = menu.findItem(R.id.speechOn);
        speechOn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // Only the profile value changes here; speechSettings, which updateUI reads, is
                // refreshed when the p_mission_speech preference change is handled or in onStart.
                UserProfile.getInstance().setMissionSpeechSettings(true);
                updateUI();
                return true;
            }
        });

        speechOff = menu.findItem(R.id.speechOff);
        speechOff.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                UserProfile.getInstance().setMissionSpeechSettings(false);
                updateUI();
                return true;
            }
        });

        editMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // Switches to edit mode and tells every listener before the menu is refreshed.
                editMode = true;
                notifyListenersEdit();
                updateUI();

                return true;
            }
        });

        saveMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // save() runs the commit pass and writes the mission, then the activity closes.
                save();
                finish();
                return true;
            }
        });

        startMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Opens the StarterDialog; confirming it calls startMission().
                showStarterDialog();
                return true;
            }
        });

        cancelMenu = menu.findItem(R.id.cancel);
        cancelMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                // The cancel item reuses the fragment's cancel handler, passing a null view, which
                // that handler does not read.
                cancelListener.onClick(null);
                return true;
            }
        });

        // Any failure to read or parse the session user id leaves 0, which then matches only a
        // mission whose author is 0.
        int userId = 0;
        try {
            userId = Integer.parseInt(CalorixApplication.getInstance().session.getUserId());
        } catch (Exception ex) {
        }
        // Only the mission's author gets a working delete item; for everyone else it is hidden.
        if (mission != null && mission.getAuthor() == userId) {
            deleteMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem arg0) {

                    new AlertDialog.Builder(MissionActivity.this)
                            .setTitle(getString(R.string.mission_edit_delete_dialog_title))
                            .setMessage(getString(R.string.mission_edit_delete_dialog_msg))
                            .setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // delete() removes the mission from the database and finishes
                                    // the activity.
                                    delete();
                                    finish();
                                }
                            })
                            .setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                    return true;
                }
            });
        } else {
            deleteMenu.setVisible(false);
        }

        // Edits the track smoothing factor: the seek bar starts at the profile value, OK stores
        // its progress and cancel leaves the profile unchanged.
        MenuItem smoothSettings = menu.findItem(R.id.smoothSettings);
        smoothSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {


                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.dialog_track_smooth_settings, (ViewGroup) findViewById(R.id.layout_root));
                final SeekBar seekBar = layout.findViewById(R.id.smooth_seekbar);
                seekBar.setProgress(UserProfile.getInstance().getTrackSmoothFactor());

                AlertDialog.Builder smoothDialog = new AlertDialog.Builder(MissionActivity.this);
                smoothDialog.setTitle(getResources().getString(R.string.mission_smooth_settings_title));
                smoothDialog.setPositiveButton(
                        getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserProfile.getInstance().setTrackSmoothFactor(seekBar.getProgress());
                            }
                        })
                        .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                smoothDialog.setView(layout);
                smoothDialog.show();

                return true;
            }
        });

        updateUI();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens the map layer chooser and consumes the click.
        if (item.getItemId() == R.id.menu_map_layer) {
            showMapLayerDialog();
            return true;
        }

        // The GPS item acts only when fine location permission is granted; otherwise it falls
        // through to the base class handler.
        if (item.getItemId() == R.id.mission_start_gps
                && ContextCompat.checkSelfPermission(MissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A temporary location manager, used only to check the GPS provider and closed at the
            // end of this branch.
            TrackLocationManager trackLocationManager = new TrackLocationManager(this, Looper.myLooper(), false);
            // With the GPS provider off, the location settings screen is opened and no recording
            // state changes.
            if (!trackLocationManager.isGpsProviderEnabled()) {
                Intent intent = GpsUtils.getLocationSettingsIntent(this);
                startActivity(intent);
            } else {

                // Toggle: startGps is true exactly when GPS is not already active, and the toast
                // and branch below follow that value.
                startGps = !RecordingControls.isGpsActive(this);

                Toast toast = Toast.makeText(this,
                        startGps ? R.string.gps_starting : R.string.gps_stopping,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                if (startGps) {
                    // Starting binds and runs the callback, which calls service.startRecording()
                    // if a service is already available; otherwise startGps stays set for a later
                    // callback.
                    trackRecordingServiceConnection.bind();
                    bindChangedCallback.run();

                } else {
                    // Stopping asks a bound service to stop, logs a remote failure, and releases
                    // the connection either way.
                    TrackRecordingService service = trackRecordingServiceConnection.getService();

                    if (service != null) {
                        try {
                            service.stopRecording();
                        } catch (RemoteException e) {
                            Log.e(TAG, "Unable to stop gps.", e);
                        }
                    }
                    trackRecordingServiceConnection.release();
                }

                updateUI();
            }
            trackLocationManager.close();
        }

        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener recordListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // -1 means no recording is active. In that case a new recording is started, with a
            // confirmation first when a mission track already exists.
            if (recordingTrackId == -1) {
                if (missionTrack != null) {
                    AlertDialog.Builder replaceTrackDialog = new AlertDialog.Builder(MissionActivity.this);
                    replaceTrackDialog.setTitle(getResources().getString(R.string.mission_edit_replace_existing_track_dialog_title));
                    replaceTrackDialog.setMessage(getResources().getString(R.string.mission_edit_replace_existing_track_dialog_msg));
                    replaceTrackDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    replaceTrackDialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Runs only after the user confirms that the existing mission track
                            // will be replaced.
                            startRecording();
                            updateUI();
                        }
                    }).setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // do nothing
                        }
                    });
                    replaceTrackDialog.show();
                } else {
                    startRecording();
                    updateUI();
                }
            } else {
                // With a recording already active, a tap only resumes it, and only when paused;
                // listeners and the menu update before the service is asked to resume.
                if (UserProfile.getInstance().getRecordingPaused()) {
                    notifyListenersStartRecording();
                    updateUI();
                    RecordingControls.resumeRecording(trackRecordingServiceConnection);
                }
            }
        }
    };

    private View.OnClickListener pauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Acts only while not paused; listeners receive pauseRecording both before and after
            // the service is asked to pause.
            boolean isPaused = UserProfile.getInstance().getRecordingPaused();
            if (!isPaused) {
                notifyListenersPauseRecording();
                updateUI();
                RecordingControls.pauseRecording(trackRecordingServiceConnection);
                notifyListenersPauseRecording();
            }
        }
    };

    private View.OnClickListener stopListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The recording's track becomes the mission's track in memory only; it reaches the
            // database when save() runs.
            mission.setTrackId(recordingTrackId);

            RecordingControls.stopRecording(MissionActivity.this, trackRecordingServiceConnection, true);
            notifyListenersStopRecording();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Canceling is allowed only during a run and asks for confirmation first; outside a
            // run only a toast is shown.
            if (isRunning) {

                new AlertDialog.Builder(MissionActivity.this)
                        .setTitle(getString(R.string.mission_run_cancel_dialog_title))
                        .setMessage(getString(R.string.mission_run_cancel_dialog_message))
                        .setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RecordingControls.cancelMission(MissionActivity.this, trackRecordingServiceConnection);
                            }
                        })
                        .setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            } else {
                Toast.makeText(MissionActivity.this, R.string.mission_run_cant_cancel, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Null listeners are ignored; the same listener added twice is notified twice.
     */
    public void addMissionStateListener(MissionStateListener listener) {
        if (listener != null) {

            missionListeners.add(listener);
        }
    }
    private void notifyListenersEdit() {
        for (MissionStateListener listener : missionListeners) {
            listener.edit(mission);
        }
    }
    private void notifyListenersUnedit() {
        for (MissionStateListener listener : missionListeners) {
            listener.unedit(mission);
        }
    }
    /**
     * Only this method and notifyListenersLoadTrack skip null entries; the others call every
     * entry.
     */
    private void notifyListenersCommit() {
        for (MissionStateListener listener : missionListeners) {
            if (listener != null) {
                listener.commit(mission);
            }
        }
    }

    private void notifyListenersStarted(Track userTrack) {
        for (MissionStateListener listener : missionListeners) {
            listener.missionStarted(mission, userTrack);
        }
    }

    private void notifyListenersCanceled() {
        for (MissionStateListener listener : missionListeners) {
            listener.missionCanceled(mission);
        }
    }

    private void notifyListenersResumed(Track userTrack) {
        for (MissionStateListener listener : missionListeners) {
            listener.missionResumed(mission, userTrack);
        }
    }
    private void notifyListenersComplete() {
        for (MissionStateListener listener : missionListeners) {
            listener.missionComplete(mission);
        }
    }
    private void notifyListenersStartRecording() {
        // Both start and pause set isRecording, since a paused recording still counts as
        // recording; only the stop notification clears it.
        isRecording = true;
        for (MissionStateListener listener : missionListeners) {
            listener.startRecording(mission);
        }
    }
    private void notifyListenersPauseRecording() {
        isRecording = true;
        for (MissionStateListener listener : missionListeners) {
            listener.pauseRecording(mission);
        }
    }
    private void notifyListenersStopRecording() {
        isRecording = false;
        for (MissionStateListener listener : missionListeners) {
            listener.stopRecording(mission);
        }
    }
    private void notifyListenersLoadTrack() {
        for (MissionStateListener listener : missionListeners) {
            if (listener != null) {
                listener.loadTrack();
            }
        }
    }
    private void notifyListenersConnectionStatusChanged() {
        for (MissionStateListener listener : missionListeners) {
            listener.connectionStatusChanged();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so tabsFragment and its indicator exist. Scrolling between pages
        // hides the soft keyboard; selecting a page records its index and refreshes the menu for
        // it.
        final InputMethodManager inputManager = (InputMethodManager) MissionActivity.this.getSystemService(MissionActivity.this.INPUT_METHOD_SERVICE);
        tabsFragment.getIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                View view = getCurrentFocus();
                if (view != null) {
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {
                currentTabPosition = i;
                updateUI();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners reload only when the hub shows a different track than the mission track (a
        // new mission has none yet). The user track is preferred during a run once it exists.
        if (missionTrack != null && missionTrackDataHub.getSelectedTrackId() != missionTrack.getId()) {
            notifyListenersLoadTrack();
            if (isRunning && userTrack != null) {
                userTrackDataHub.loadTrack(userTrack.getId());
            } else if (isRecording) {
                missionTrackDataHub.loadTrack(missionTrack.getId());
            }
        }

        // Refreshed on every resume, since the recording may have changed while the activity was
        // in the background.
        recordingTrackId = UserProfile.getInstance().getRecordingTrackId();
        // In a run with a user track, the run is resumed: edit mode off, service bound, callback
        // run and listeners told. In run mode without one, the starter dialog is offered instead.
        if (isRunning) {
            if (userTrack != null) {
                editMode = false;
                trackRecordingServiceConnection.bind();
                bindChangedCallback.run();
                notifyListenersResumed(userTrack);
                updateUI();
            } else {
                showStarterDialog();
            }
        }
        updateUI();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is registered here and removed in onStop. The direct call with a null key
        // syncs the recording track state once.
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        sharedPreferenceChangeListener.onSharedPreferenceChanged(null, null);
        // Replaces the initial true with the stored profile value each time the activity starts.
        speechSettings = UserProfile.getInstance().getMissionSpeechSettings();

        RecordingControls.connectService(MissionActivity.this, trackRecordingServiceConnection);

        // Hubs run only between onStart and onStop, matching the preference listener and the
        // service binding.
        missionTrackDataHub.start();
        userTrackDataHub.start();

        trackRecordingServiceConnection.bind();
        // Replays edit and recording state to listeners, so fragments see the state onCreate
        // derived; a paused recording gets a start and then a pause notification.
        if (editMode) {
            notifyListenersEdit();
        }
        if (isRecording) {
            notifyListenersStartRecording();
            if (UserProfile.getInstance().getRecordingPaused()) {
                notifyListenersPauseRecording();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        // Undoes onStart in the same pieces: preference listener, service binding and both hubs.
        trackRecordingServiceConnection.unbind();
        missionTrackDataHub.stop();
        userTrackDataHub.stop();
    }

    private void startRecording() {
        // Sets the pending flag before binding, so the callback run below, or a later one, starts
        // a new track for this mission.
        startNewRecording = true;

        trackRecordingServiceConnection.bind();
        notifyListenersStartRecording();
        bindChangedCallback.run();
    }

    public void save() {

        // Listeners commit first. A mission with id 0 is new: it gets the current session user as
        // author and is inserted; any other id is updated.
        notifyListenersCommit();

        if (mission.getId() == 0) {
            mission.setAuthor(Integer.parseInt(CalorixApplication.getInstance().session.getUserId()));
            CalorixApplication.getInstance().getTrackDb().saveMission(mission);
        } else {
            CalorixApplication.getInstance().getTrackDb().updateMission(mission);
        }
    }

    public void delete() {
        // Removes the mission and closes the activity.
        CalorixApplication.getInstance().getTrackDb().deleteMission(mission);
        finish();
    }

    private ArrayList<TrackPath> paths = new ArrayList<>();

    private final Runnable bindChangedCallback = new Runnable() {

        @Override
        public void run() {
            // Connection status always goes to listeners on the UI thread; the service calls below
            // run on whatever thread invoked the callback.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    notifyListenersConnectionStatusChanged();
                }
            });

            // With no pending request the callback only reports the status change; with one but no
            // service yet, it logs and returns, keeping all flags for the next pass.
            if (startGps || startNewRecording || startNewRunning) {

                TrackRecordingService service = trackRecordingServiceConnection.getService();

                if (service == null) {
                    Log.d(TAG, "service not available to start gps or a new recording");
                    return;
                }

                if (startNewRecording) {
                    // A new recording clears startGps, so the same pass does not also call
                    // service.startRecording().
                    startGps = false;
                    try {

                        // A new mission has id 0. It is saved first so startNewTrack receives a real
                        // mission id. The second save() below stores the track id returned by the
                        // service.
                        if (mission.getId() == 0) {
                            save();
                        }
                        // The service returns the new track's id; it becomes missionTrack, is
                        // loaded into the mission hub and is stored as the mission's track id by
                        // the second save().
                        int currentTrackId = service.startNewTrack(mission.getId());
                        missionTrack = CalorixApplication.getInstance().getTrackDb().loadTrack(currentTrackId);
                        startNewRecording = false;
                        Toast.makeText(MissionActivity.this, R.string.track_list_record_success, Toast.LENGTH_SHORT).show();
                        missionTrackDataHub.loadTrack(currentTrackId);
                        mission.setTrackId(currentTrackId);
                        updateUI();
                        save();
                    } catch (RemoteException e) {
                        Toast.makeText(MissionActivity.this, R.string.track_list_record_error, Toast.LENGTH_LONG).show();
                        Log.e(TAG, "Unable to start a new recording.", e);
                    }
                }

                if (startNewRunning) {

                    try {

                        // The service starts a run for this mission and returns the id of the
                        // run's track, which becomes userTrack and is loaded into the user track
                        // hub before listeners and the menu update.
                        int runningTrackId = service.startMissionRun(mission.getId());
                        userTrack = CalorixApplication.getInstance().getTrackDb().loadTrack(runningTrackId);
                        notifyListenersStarted(userTrack);
                        Toast.makeText(MissionActivity.this, R.string.track_list_record_success, Toast.LENGTH_SHORT).show();
                        userTrackDataHub.loadTrack(runningTrackId);
                        updateUI();
                        isRunning = true;
                        startNewRunning = false;
                    } catch (RemoteException e) {
                        Toast.makeText(MissionActivity.this, R.string.track_list_record_error, Toast.LENGTH_LONG).show();
                        Log.e(TAG, "Unable to start a new recording.", e);
                    }
                }

                if (startGps) {
                    try {
                        // Reached only for a plain GPS start; on failure startGps stays set and an
                        // error toast is shown.
                        service.startRecording();
                        startGps = false;
                    } catch (RemoteException e) {
                        Toast.makeText(MissionActivity.this, R.string.gps_starting_error, Toast.LENGTH_LONG).show();
                        Log.e(TAG, "Unable to start gps");
                    }
                }
            }
        }
    };

    private final OnSharedPreferenceChangeListener
            sharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {

            // Whenever a recording track id other than -1 is stored, that track is tagged with
            // this mission's id and marked modified, but only when it is this mission's track or
            // a recording this activity is starting.
            if (key == null || key.equals("p_rec_trackId")) {
                // The same sync runs from onStart with a null key. Example: profile id 42 equal to
                // the mission track id: the track gets this mission's id and is marked modified,
                // then the menu refreshes.
                int trackId = UserProfile.getInstance().getRecordingTrackId();
                if (trackId != -1) {
                    recordingTrackId = trackId;
                    Track track;
                    TrackRepository trackRepository = CalorixApplication.getInstance().getTrackDb();
                    track = trackRepository.loadTrack(trackId);
                    if (track != null && (startNewRecording || (missionTrack != null && track.getId() == missionTrack.getId()))) {
                        track.setMissionId(mission.getId());
                        trackRepository.markTrackModified(track);
                    }

                    updateUI();
                }
            } else if (key.equals("p_run_cursorId")) {
                TrackRepository trackRepository = CalorixApplication.getInstance().getTrackDb();
                TrackPoint trackPoint = trackRepository.loadTrackPoint(UserProfile.getInstance().getRunningCursorId());
                Location location = TrackRepository.defaultLocationFactory.createLocation();
                trackRepository.applyTrackPoint(trackPoint, location);
                if (missionTrackOverlay != null) {
                    if (trackPoint != null) {
                        missionTrackOverlay.setCursor(location);
                        missionTrackOverlay.setCursorTime(trackPoint.getTime());
                    }
                }
            } else if (key.equals("p_run_missionId")) {
                UserProfile.getInstance().getRunningMissionId();
            } else if (key.equals("p_rec_paused")) {

                if (UserProfile.getInstance().getRecordingPaused()) {
                    notifyListenersPauseRecording();
                }



            } else if (key.equals("p_run_mission_state")) {

                // Run state changes are handled only for this mission while it is the running one;
                // values other than those listed are ignored. Work touching views or dialogs is
                // posted with runOnUiThread.
                if (mission != null && mission.getId() == UserProfile.getInstance().getRunningMissionId()) {
                    final int missionState = UserProfile.getInstance().getRunningMissionState();
                    switch (missionState) {
                        // 0 and 101 are handled the same way: run flags cleared, userTrack
                        // dropped, listeners told of a cancel and the failed dialog shown.
                        case 0:
                            editMode = false;
                            isRunning = false;
                            userTrack = null;
                            MissionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                    notifyListenersCanceled();
                                    showFailedMissionDialog();
                                }
                            });
                            break;
                        // mission complete
                        case 100:
                            editMode = false;
                            isRunning = false;
                            // The user track is reloaded from the database by its id, so the
                            // complete dialog gets the stored version along with the mission
                            // track.
                            userTrack = CalorixApplication.getInstance().getTrackDb().loadTrack(userTrack.getId());
                            MissionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                    notifyListenersComplete();
                                    showMissionCompleteDialog();
                                }
                            });
                            break;
                        // mission failed
                        case 101:
                            editMode = false;
                            isRunning = false;
                            userTrack = null;
                            MissionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateUI();
                                    notifyListenersCanceled();
                                    showFailedMissionDialog();
                                }
                            });
                            break;

                        // distance and time warnings
                        case 2:
                            MissionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MissionActivity.this, R.string.mission_warning_distance1_toast, Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                        case 3:
                            MissionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MissionActivity.this, R.string.mission_warning_distance2_toast, Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                        case 4:
                            MissionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MissionActivity.this, R.string.mission_warning_time1_toast, Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                        case 5:
                            MissionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MissionActivity.this, R.string.mission_warning_time2_toast, Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                    }
                }
            } else if ("p_mission_speech".equals(key)) {
                // The menu is refreshed only once it exists, that is, when speechOn has been
                // assigned.
                speechSettings = UserProfile.getInstance().getMissionSpeechSettings();
                if (speechOn != null) {
                    updateUI();
                }
            }
        }
    };

    public void showMapLayerDialog() {
        MapLayerDialogFragment mapLayerDialog = new MapLayerDialogFragment();
        mapLayerDialog.show(getSupportFragmentManager(), "mapLayer");
    }

    public void updateUI() {

        // Recomputed on every call; menu changes below happen only after onCreateOptionsMenu has
        // assigned the items.
        isGpsStarted = RecordingControls.isGpsActive(this);

        if (saveMenu != null) {

            // During a run every action is hidden except cancel, and cancel is hidden on the track
            // tab (page 1).
            if (isRunning) {
                startMenu.setVisible(false);
                saveMenu.setVisible(false);
                editMenu.setVisible(false);
                cancelMenu.setVisible(currentTabPosition != 1);
                addMarkerMenu.setVisible(false);
                deleteMenu.setVisible(false);
                startGpsMenu.setVisible(false);
            } else {
                if (editMode) {
                    cancelMenu.setVisible(false);
                    startMenu.setVisible(false);
                    saveMenu.setVisible(true);
                    editMenu.setVisible(false);
                    // In edit mode the marker item shows only while the mission track is the
                    // active recording. Example: missionTrack id 5, recordingTrackId 5,
                    // isRecording true: visible.
                    addMarkerMenu.setVisible(missionTrack != null && missionTrack.getId() == recordingTrackId && isRecording);

                } else {
                    // Start needs a stored track, since a run follows the mission track; editing
                    // is offered to the author, compared with the same parsed session user id as
                    // delete.
                    if (mission != null && mission.getTrackId() > 0) {
                        startMenu.setVisible(true);
                    } else {
                        startMenu.setVisible(false);
                    }
                    saveMenu.setVisible(false);
                    int userId = 0;
                    try {
                        userId = Integer.parseInt(CalorixApplication.getInstance().session.getUserId());
                    } catch (Exception ex) {
                    }
                    if (mission.getAuthor() == userId) {
                        editMenu.setVisible(true);
                    }
                    cancelMenu.setVisible(false);
                    addMarkerMenu.setVisible(false);
                }
            }
            // Exactly one speech item shows, the one that switches to the other state: with speech
            // on, only speechOff is visible.
            speechOn.setVisible(!speechSettings);
            speechOff.setVisible(speechSettings);
        }
    }


    private void showStarterDialog() {
        // Confirming the dialog starts the run; canceling it does nothing. The dialog gets the
        // mission hub and mission track.
        StarterDialog starterDialog = new StarterDialog(this, new StarterDialog.StartMissionListener() {
            @Override
            public void startMission() {
                MissionActivity.this.startMission();
            }

            @Override
            public void cancel() {

            }
        });
        starterDialog.setTrackDataHub(missionTrackDataHub);
        starterDialog.setCurrentTrack(missionTrack);
        starterDialog.show();
    }

    private void startMission() {
        // Sets the pending run flag before binding, so the callback run below, or a later one once
        // the service is bound, calls startMissionRun.
        editMode = false;
        startNewRunning = true;
        trackRecordingServiceConnection.bind();
        bindChangedCallback.run();
        updateUI();
    }

    private void showFailedMissionDialog() {
        MissionFailedDialog failDialog = new MissionFailedDialog(this);
        failDialog.show();
    }

    private void showMissionCompleteDialog() {
        // Receives both the mission track and the finished run's user track.
        MissionCompleteDialog completeDialog = new MissionCompleteDialog(this, missionTrack, userTrack);
        completeDialog.show();
    }

    /**
     * Wraps a position in a Sample backed by one three-element array of latitude, longitude,
     * altitude; getLocation returns that array itself, and setLocation overwrites its three
     * entries in place.
     */
    private static Sample createPoint(final double latitude, final double longitude, final double altitude) {
        final double[] coords = new double[]{latitude, longitude, altitude};
        return new Sample() {
            public void setLocation(double[] value) {
                coords[0] = value[0];
                coords[1] = value[1];
                coords[2] = value[2];
            }

            @Override
            public double[] getLocation() {
                return coords;
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only results with these two request codes and RESULT_OK are passed to aboutFragment; all
        // others are dropped, and the base class handler is not called.
        if ((requestCode == 999
                || requestCode == 11111)
                && resultCode == RESULT_OK) {
            aboutFragment.onActivityResult(requestCode, resultCode, resultData);
        }

    }
}
