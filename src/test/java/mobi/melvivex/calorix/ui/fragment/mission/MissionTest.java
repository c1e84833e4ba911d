package mobi.melvivex.calorix.ui.fragment.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.widget.ListView;

import app.db.exercise.TrackRepository;

import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.mission.MissionActivity;
import mobi.melvivex.calorix.ui.activity.mission.MissionListActivity;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Missions stored in the track repository: the list, a mission's screen and its track on the map. */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {

	/**
	 * A mission by the author with a track east along the equator, a fix every 10 s and 100 m,
	 * at the given speeds (m/s).
	 */
	static Mission mission(String name, Session author, float... speeds) {
		TrackRepository tracks = CalorixApplication.getInstance().getContentDb();
		Track track = new Track();
		track.setTrackType(Track.MISSION_TRACK_TYPE);
		tracks.saveTrack(track);
		for (int i = 0; i < speeds.length; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(0.0005);
			fix.setLongitude(i * 0.0009);
			fix.setTime(1000000L + i * 10000L);
			fix.setSpeed(speeds[i]);
			tracks.saveTrackPoint(fix, track.getId());
		}
		Mission mission = new Mission();
		mission.setName(name);
		mission.setTrackId(track.getId());
		mission.setAuthor(Integer.parseInt(author.getUserId()));
		return tracks.saveMission(mission);
	}

	@Test
	public void listShowsStoredMissionsAndOpensOne() throws Exception {
		Session me = StandIn.signIn("walker" + System.nanoTime() + "@x.test", 0);
		Mission lake = mission("Lake loop", me, 1, 1, 1, 1, 1);
		Shadows.shadowOf(CalorixApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MissionListActivity activity = Robolectric.buildActivity(MissionListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(lake.getId(), ((Mission) list.getAdapter().getItem(0)).getId());
		list.performItemClick(null, 0, 0);
		Intent open = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MissionActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(lake.getId(), open.getIntExtra(MissionActivity.EXTRA_MISSION_ID, 0));
		assertTrue(activity.getTitle().length() > 0);
	}

	/** The stand-in map of the screen's track tab. */
	static com.google.android.gms.maps.GoogleMap map(android.view.View root) {
		java.util.List<com.google.android.gms.maps.MapView> found = new java.util.ArrayList<>();
		find(root, found);
		com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
		found.get(0).getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();
		return map[0];
	}

	private static void find(android.view.View view, java.util.List<com.google.android.gms.maps.MapView> found) {
		if (view instanceof com.google.android.gms.maps.MapView) {
			found.add((com.google.android.gms.maps.MapView) view);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				find(((android.view.ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/** The longitudes of each line the track tab drew, with the line's colour, once it drew. */
	private static java.util.List<String> lines(Mission mission, String colourMode) throws Exception {
		mobi.melvivex.calorix.model.bo.UserProfile.getInstance().setMissionTrackColorMode(colourMode);
		MissionActivity activity = Robolectric.buildActivity(MissionActivity.class,
				new Intent().putExtra(MissionActivity.EXTRA_MISSION_ID, mission.getId())).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(mission.getName(), ((android.widget.TextView) activity.findViewById(mobi.melvivex.calorix.R.id.name_ro)).getText().toString());
		com.google.android.gms.maps.GoogleMap map = map(activity.getWindow().getDecorView());
		java.util.List<String> lines = new java.util.ArrayList<>();
		StandIn.await(() -> {
			lines.clear();
			for (com.google.android.gms.maps.model.Polyline line : map.getPolylines()) {
				StringBuilder text = new StringBuilder(Integer.toHexString(line.getColor()));
				for (com.google.android.gms.maps.model.LatLng point : line.getPoints()) {
					text.append(String.format(java.util.Locale.US, " %.5f", point.longitude));
				}
				if (!line.getPoints().isEmpty()) {
					lines.add(text.toString());
				}
			}
			return !lines.isEmpty();
		});
		activity.finish();
		return lines;
	}

	@Test
	public void eachColourModeDrawsTheStoredTrack() throws Exception {
		Session me = StandIn.signIn("runner" + System.nanoTime() + "@x.test", 0);
		Shadows.shadowOf(CalorixApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// slow (3.6 km/h) for two fixes, then fast (36 km/h)
		Mission hill = mission("Hill run", me, 1, 1, 10, 10, 10);
		android.content.res.Resources res = CalorixApplication.getInstance().getResources();
		String normal = Integer.toHexString(res.getColor(mobi.melvivex.calorix.R.color.mission_track_color_normal));
		String slow = Integer.toHexString(res.getColor(mobi.melvivex.calorix.R.color.track_color_slow));
		String fast = Integer.toHexString(res.getColor(mobi.melvivex.calorix.R.color.track_color_fast));
		String smooth = Integer.toHexString(res.getColor(mobi.melvivex.calorix.R.color.track_color_smooth_filter));

		assertEquals(java.util.Arrays.asList(normal + " 0.00000 0.00090 0.00180 0.00270 0.00360"), lines(hill, "SOLID"));
		assertEquals(java.util.Arrays.asList(slow + " 0.00000 0.00090", fast + " 0.00090 0.00180 0.00270 0.00360"),
				lines(hill, "SPEED_FIXED"));
		// smoothed: each point the mean of it and its neighbours
		assertEquals(java.util.Arrays.asList(smooth + " 0.00045 0.00090 0.00180 0.00270 0.00315"), lines(hill, "MISSION_SMOOTH"));
	}
}
