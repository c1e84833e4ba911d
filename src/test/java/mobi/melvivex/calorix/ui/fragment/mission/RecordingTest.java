/*
 * Robolectric tests of recording a track through TrackRecordingService and of running a stored
 * mission against the device's position. Before each test a user of its own is signed in, location
 * permissions are granted and the GPS provider of the shadow LocationManager is enabled. The
 * service is also built in-process and its binder registered, so screens that bind to it reach the
 * same instance that the tests call directly. Fixes are made east and north of the equator with
 * fix and at. feed delivers each fix and idles the main looper, so the app's location callbacks
 * run before any assert. startRun drives the start check into a running mission, and detections
 * reach the app through the pending intent that activityUpdates reads.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;

import app.db.exercise.TrackRepository;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.GoogleMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.ActivityRecognitionIntentService;
import mobi.melvivex.calorix.service.TrackRecordingService;
import mobi.melvivex.calorix.ui.activity.mission.MissionActivity;
import mobi.melvivex.calorix.ui.activity.mission.MissionCompleteDialog;
import mobi.melvivex.calorix.ui.activity.mission.MissionFailedDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Recording a track from the device's fixes through the recording service, and mission runs. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/**
	 * The shadowed LocationManager that fixes are fed into, set again before every test.
	 */
	private LocationManager gps;
	/**
	 * The service instance that both the screens (through the binder) and the tests use.
	 */
	private TrackRecordingService service;

	@Before
	public void deviceWithGps() throws Exception {
		StandIn.signIn("recorder" + System.nanoTime() + "@x.test", 0);
		CalorixApplication app = CalorixApplication.getInstance();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the service a screen binds to runs in this process
		service = Robolectric.buildService(TrackRecordingService.class).create().get();
		// Binding to TrackRecordingService returns this service's binder, so the screens and the
		// test share its state.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackRecordingService.class),
				service.onBind(null));
	}

	/** A fix east along the equator at metre east, second s. */
	static Location fix(double metresEast, long second) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(0.0005);
		// At the equator a degree of longitude is about 111319.49 m, so 100 m east is about
		// 0.000898°. Accuracy is 5 m, and the time is 1,000,000 ms plus the given second.
		fix.setLongitude(metresEast / 111319.49);
		fix.setAccuracy(5);
		fix.setTime(1000000L + second * 1000L);
		return fix;
	}

	private void feed(Location fix) {
		Shadows.shadowOf(gps).simulateLocation(fix);
		// Idling lets any work posted by the location listeners run before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void trackIsRecordedFromTheFixesAndPauseKeepsThemOut() throws Exception {
		// EXTRA_EDIT_MODE opens a new mission that has no track yet.
		MissionActivity activity = Robolectric.buildActivity(MissionActivity.class,
				new Intent().putExtra(MissionActivity.EXTRA_EDIT_MODE, true)).setup().get();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.btn_record).performClick();
		// a mission without a track has none to replace, so it records at once
		assertNull(ShadowAlertDialog.getLatestDialog());
		ShadowLooper.idleMainLooper();
		int trackId = UserProfile.getInstance().getRecordingTrackId();
		assertTrue(trackId > 0);

		// The first fix is at 0 m and 0 s, the second 100 m east at 20 s.
		feed(fix(0, 0));
		feed(fix(100, 20));
		// a marker at the last fix, opened for editing
		Menu menu = MissionTest.optionsMenu(activity);
		menu.performIdentifierAction(R.id.addMarker, 0);
		Intent marker = Shadows.shadowOf(activity).getNextStartedActivity();
		// The marker's waypoint must lie at the last fix, 100 m from the first, within 1 m.
		assertEquals(100, CalorixApplication.getInstance().getTrackDb().loadWaypoint(marker.getIntExtra("waypoint_id", 0))
				.getLocation().distanceTo(fix(0, 0)), 1);
		// While paused, the fix 5 km away at 30 s must not be stored.
		activity.findViewById(R.id.btn_pause).performClick();
		feed(fix(5000, 30));
		// Record resumes the track; the next fix is 200 m east and 100 m north at 40 s.
		activity.findViewById(R.id.btn_record).performClick();
		feed(at(200, 100, fix(200, 40).getTime()));
		// After stop, the 300 m fix at 50 s is not stored either.
		activity.findViewById(R.id.btn_stop).performClick();
		feed(fix(300, 50));

		TrackRepository tracks = CalorixApplication.getInstance().getTrackDb();
		Track track = tracks.loadTrack(trackId);
		// Three points are kept: 0 m, 100 m east, and 200 m east with 100 m north.
		assertEquals(3, tracks.loadTrackPoints(trackId, 0, false, 0, 100).size());
		// the way from the fix before the pause to the one after it is not walked on the track
		assertEquals(100, track.getTripStatistics().getTotalDistance(), 1);
		// The total time of 40,000 ms runs from the first fix (0 s) to the last (40 s), with the
		// pause included.
		assertEquals(40000, track.getTripStatistics().getTotalTime());
		// its bounds: the fixes from 0 to 200 m east and 100 m north, which the mission's map frames
		assertEquals(0, track.getTripStatistics().getLeftDegrees(), 1e-7);
		assertEquals(fix(200, 0).getLongitude(), track.getTripStatistics().getRightDegrees(), 1e-7);
		MissionActivity shown = Robolectric.buildActivity(MissionActivity.class, new Intent().putExtra(
				MissionActivity.EXTRA_MISSION_ID, tracks.loadMissionForTrack(trackId).getId())).setup().get();
		GoogleMap map = MissionTest.map(shown.getWindow().getDecorView());
		StandIn.await(() -> map.getCameraPosition().zoom > 2);
		// The camera centre is the middle of the bounds: (0 + 200) / 2 = 100 m east.
		assertEquals(fix(100, 0).getLongitude(), map.getCameraPosition().target.longitude, 1e-6);
		// After stop no track is recording, so the profile holds -1.
		assertEquals(-1, UserProfile.getInstance().getRecordingTrackId());
		// recording again would replace the mission's track, so it asks first
		shown.findViewById(R.id.btn_record).performClick();
		assertNotNull(ShadowAlertDialog.getLatestDialog());
	}

	/** Starts a run from the mission screen's start check, standing at the track's start. */
	private void startRun(MissionActivity activity, long now) throws Exception {
		Menu menu = MissionTest.optionsMenu(activity);
		menu.performIdentifierAction(R.id.start, 0);
		ShadowLooper.idleMainLooper();
		Dialog check = ShadowDialog.getLatestDialog();
		Location start = fix(0, 0);
		// The start fix carries the run's own time now rather than fix's fixed base, so later
		// fixes at now + n come after it.
		start.setTime(now);
		feed(start);
		// The start button must become visible once the fix at the track's start has arrived.
		StandIn.await(() -> check.findViewById(R.id.btn_start_mission).getVisibility() == View.VISIBLE);
		check.findViewById(R.id.btn_start_mission).performClick();
		// The run counts as started only when the profile is in the running state and a recording
		// track exists.
		StandIn.await(() -> UserProfile.getInstance().getRunningMissionState() == UserProfile.RUNNING_MISSION_STATE_RUNNING
				&& UserProfile.getInstance().getRecordingTrackId() > 0);
	}

	private Location at(double metresEast, double metresNorth, long time) {
		Location fix = fix(metresEast, 0);
		// Near the equator a degree of latitude is about 110,574 m. The longitude and accuracy
		// come from fix, and its time is replaced.
		fix.setLatitude(fix.getLatitude() + metresNorth / 110574d);
		fix.setTime(time);
		return fix;
	}

	@Test
	public void runIsCompletedAlongTheMissionAndFailsFarFromIt() throws Exception {
		// The mission has five fixes about 100.19 m (0.0009°) and 10 s apart.
		Mission hill = MissionTest.mission("Hill", CalorixApplication.getInstance().session, 1, 1, 1, 1, 1);
		Intent shown = new Intent().putExtra(MissionActivity.EXTRA_MISSION_ID, hill.getId());
		// a screen of the mission that was left and destroyed takes no part in the runs
		Robolectric.buildActivity(MissionActivity.class, shown).setup().pause().stop().destroy();
		MissionActivity activity = Robolectric.buildActivity(MissionActivity.class, shown).setup().get();
		ShadowLooper.idleMainLooper();

		long now = System.currentTimeMillis();
		startRun(activity, now);
		GoogleMap map = MissionTest.map(activity.getWindow().getDecorView());
		int passed = CalorixApplication.getInstance().getResources().getColor(R.color.mission_track_passed_color_normal);
		for (int i = 0; i <= 4; i++) {
			// Each fix lands on track fix i (i × 100.19 m ≈ i × 0.0009°) at the mission's own pace
			// of 10 s apart, so the run keeps up and reaches the last fix.
			feed(at(i * 100.19, 0, now + i * 10000L));
			if (i == 2) {
				// the part of the mission's track behind the run's cursor is drawn as passed
				StandIn.await(() -> map.getPolylines().stream().anyMatch(line -> line.getColor() == passed && line.getPoints().size() > 1));
			}
		}
		// After the fifth fix the run is complete, and the completion dialog is expected to
		// follow.
		assertEquals(UserProfile.RUNNING_MISSION_STATE_COMPLETE, UserProfile.getInstance().getRunningMissionState());
		StandIn.await(() -> ShadowDialog.getLatestDialog()
				instanceof MissionCompleteDialog);

		now = System.currentTimeMillis();
		startRun(activity, now);
		// At 100 m after 10 s the run is on the track and on time.
		feed(at(100, 0, now + 10000L));
		// 60 m off the track: the first distance warning
		feed(at(200, 60, now + 20000L));
		assertEquals(UserProfile.RUNNING_MISSION_STATE_WARNING_DISTANCE_1, UserProfile.getInstance().getRunningMissionState());
		// back on the track 120 s behind the mission's time: the earlier time warning
		feed(at(200, 0, now + 140000L));
		assertEquals(UserProfile.RUNNING_MISSION_STATE_WARNING_TIME_2, UserProfile.getInstance().getRunningMissionState());
		assertEquals("You are behind the mission's time", ShadowToast.getTextOfLatestToast());
		// 200 m north of the track at 150 s, the run fails.
		feed(at(200, 200, now + 150000L));
		assertEquals(UserProfile.RUNNING_MISSION_STATE_FAILED, UserProfile.getInstance().getRunningMissionState());
		StandIn.await(() -> ShadowDialog.getLatestDialog()
				instanceof MissionFailedDialog);

		// a run cancelled from the track tab
		ShadowDialog.getLatestDialog().dismiss();
		// The failed dialog is dismissed first, so the next latest dialog is the cancel
		// confirmation.
		startRun(activity, System.currentTimeMillis());
		activity.findViewById(R.id.btn_cancel).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(UserProfile.RUNNING_MISSION_STATE_CANCELED, UserProfile.getInstance().getRunningMissionState());
		// Cancelling also ends the recording, so the profile holds -1.
		assertEquals(-1, UserProfile.getInstance().getRecordingTrackId());
	}

	@Test
	public void loopRunEndsOnlyRoundTheLoopAndIsRecordedAsTried() throws Exception {
		TrackRepository tracks = CalorixApplication.getInstance().getTrackDb();
		// round a 100 m square, back 1 m from the start
		double[][] loop = { { 0, 0 }, { 100, 0 }, { 100, 100 }, { 0, 100 }, { 0, 1 } };
		List<Location> fixes = new ArrayList<>();
		for (int i = 0; i < loop.length; i++) {
			// Track fixes are 10 s apart from 1,000,000 ms, and the last one lies 1 m north of the
			// start.
			fixes.add(at(loop[i][0], loop[i][1], 1000000L + i * 10000L));
		}
		Mission square = MissionTest.mission("Square", CalorixApplication.getInstance().session, fixes);
		// With no speeds, "Other" gets a track without points. Its last trying date is set to 1 so
		// it counts as tried before Square.
		Mission other = MissionTest.mission("Other", CalorixApplication.getInstance().session);
		other.setLastTryingDate(1);
		tracks.updateMission(other);
		MissionActivity activity = Robolectric.buildActivity(MissionActivity.class,
				new Intent().putExtra(MissionActivity.EXTRA_MISSION_ID, square.getId())).setup().get();
		ShadowLooper.idleMainLooper();

		long now = System.currentTimeMillis();
		startRun(activity, now);
		// the missions tried last come first
		assertEquals(square.getId(), tracks.listMissions(3).get(0).getId());
		// This fix 1 s in lies on the track's end point (0, 1 m), yet the run must keep running
		// because the loop has not been walked.
		feed(at(0, 1, now + 1000L));
		assertEquals(UserProfile.RUNNING_MISSION_STATE_RUNNING, UserProfile.getInstance().getRunningMissionState());
		for (int i = 1; i < loop.length; i++) {
			// The corners are walked 10 s apart, ending at (0, 1 m) at 40 s.
			feed(at(loop[i][0], loop[i][1], now + i * 10000L));
		}
		assertEquals(UserProfile.RUNNING_MISSION_STATE_COMPLETE, UserProfile.getInstance().getRunningMissionState());
	}

	/** The intent the recording asked Play services to send detections to, while it asks. */
	private static PendingIntent activityUpdates() throws Exception {
		// The static field requested of ActivityRecognitionClient is read by reflection; get(null)
		// works because the field is static.
		Field requested = ActivityRecognitionClient.class.getDeclaredField("requested");
		requested.setAccessible(true);
		return (PendingIntent) requested.get(null);
	}

	/** A detection, delivered as Play services deliver it: through the requested intent. */
	private static int recognise(int type, int confidence) throws Exception {
		// A detection is delivered only while a request is pending. It is a copy of the saved
		// intent with type and confidence extras, handled by ActivityRecognitionIntentService.
		if (activityUpdates() != null) {
			Intent sent = new Intent(Shadows.shadowOf(activityUpdates()).getSavedIntent());
			Robolectric.buildIntentService(ActivityRecognitionIntentService.class, sent
					.putExtra(ActivityRecognitionResult.EXTRA_TYPE, type)
					.putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, confidence)).handleIntent();
		}
		// The profile's type is returned whether or not a detection was delivered.
		return UserProfile.getInstance().getActivityRecognitionType();
	}

	@Test
	public void recognisedActivityRaisesTheRecordingsTypeWhileItRecords() throws Exception {
		int before = UserProfile.getInstance().getActivityRecognitionType();
		// Before any recording there is no request, so the detection leaves the type unchanged.
		assertEquals(before, recognise(DetectedActivity.ON_BICYCLE, 95));

		service.startNewTrack(0);
		assertEquals(DetectedActivity.ON_FOOT, recognise(DetectedActivity.ON_FOOT, 95));
		// unsure, then a lower rank: no change
		assertEquals(DetectedActivity.ON_FOOT, recognise(DetectedActivity.IN_VEHICLE, 80));
		// ON_BICYCLE replaces ON_FOOT, and a later ON_FOOT, even at 99, does not lower it back.
		assertEquals(DetectedActivity.ON_BICYCLE, recognise(DetectedActivity.ON_BICYCLE, 95));
		assertEquals(DetectedActivity.ON_BICYCLE, recognise(DetectedActivity.ON_FOOT, 99));
		service.pauseCurrentTrack();
		// While paused, even a sure IN_VEHICLE detection leaves the type at ON_BICYCLE.
		assertEquals(DetectedActivity.ON_BICYCLE, recognise(DetectedActivity.IN_VEHICLE, 99));
		// the end of the recording ends the request; the next one starts from the default type
		service.endCurrentTrack();
		assertEquals(null, activityUpdates());
		service.startNewTrack(0);
		// The next recording starts from the default type, not from ON_BICYCLE.
		assertEquals(UserProfile.ACTIVITY_RECOGNITION_TYPE_DEFAULT, UserProfile.getInstance().getActivityRecognitionType());
	}

	@Test
	public void gpsIsTurnedOnAndOffFromTheMissionMenu() throws Exception {
		MissionActivity activity = Robolectric.buildActivity(MissionActivity.class,
				new Intent().putExtra(MissionActivity.EXTRA_EDIT_MODE, true)).setup().get();
		Menu menu = MissionTest.optionsMenu(activity);
		// The same menu item turns GPS on here and, selected a second time, turns it off again.
		activity.onOptionsItemSelected(menu.findItem(R.id.mission_start_gps));
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.gps_starting), ShadowToast.getTextOfLatestToast());
		// isGpsOn is static, so the service's state is read without the activity.
		assertTrue(TrackRecordingService.isGpsOn());
		activity.onOptionsItemSelected(menu.findItem(R.id.mission_start_gps));
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.gps_stopping), ShadowToast.getTextOfLatestToast());
		assertTrue(!TrackRecordingService.isGpsOn());
	}
}
