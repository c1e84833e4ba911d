/*
 * Robolectric tests of the mission screens, run in-process through activities, fragments, menus
 * and the map. The helpers write missions straight into the application's TrackRepository: point
 * makes fix i east along the equator, mission saves a mission-type track with its points plus a
 * Mission row, and waypoint adds named waypoints on that track. Each test signs in a user of its
 * own, grants location permissions and stores its missions before building the screens that show
 * them. map, find, lines, points, optionsMenu and rowMenu reach the map's polylines and markers
 * and the menus the screens build, so the asserts can read what was drawn or offered.
 * RecordingTest reuses mission, map and optionsMenu.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import app.db.exercise.TrackRepository;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.mission.MissionActivity;
import mobi.melvivex.calorix.ui.activity.mission.MissionListActivity;
import mobi.melvivex.calorix.ui.activity.mission.WaypointDetailsActivity;
import mobi.melvivex.calorix.util.sync.entity.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Missions stored in the track repository: the list, a mission's screen and its track on the map. */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {

	/** The fix number i of a mission's track: east along the equator, every 10 s and 100 m. */
	private static Location point(int i) {
		// Latitude 0.0005° puts every fix about 55 m north of the equator. Each 0.0009° step of
		// longitude is about 100 m there (0.0009 × 111319.49 m ≈ 100.19 m), and time steps 10 s
		// from 1,000,000 ms. So fix 2 sits at 0.0018°, about 200 m east, at 1,020,000 ms.
		Location fix = new Location("gps");
		fix.setLatitude(0.0005);
		fix.setLongitude(i * 0.0009);
		fix.setTime(1000000L + i * 10000L);
		return fix;
	}

	/**
	 * A mission by the author with a track east along the equator, a fix every 10 s and 100 m,
	 * at the given speeds (m/s).
	 */
	static Mission mission(String name, Session author, float... speeds) {
		// There is one fix per speed, so the number of speeds sets the track's length. With no
		// speeds the track is stored without points.
		List<Location> fixes = new ArrayList<>();
		for (int i = 0; i < speeds.length; i++) {
			Location fix = point(i);
			// Speeds are in m/s: 1 is 3.6 km/h and 10 is 36 km/h. The SPEED_FIXED colour mode is
			// expected to draw these as the slow and fast lines.
			fix.setSpeed(speeds[i]);
			fixes.add(fix);
		}
		return mission(name, author, fixes);
	}

	/** A mission by the author with a track through the fixes. */
	static Mission mission(String name, Session author, List<Location> fixes) {
		TrackRepository tracks = CalorixApplication.getInstance().getTrackDb();
		Track track = new Track();
		track.setTrackType(Track.MISSION_TRACK_TYPE);
		// The points and the mission are tied to the track through track.getId(), which is read
		// only after saveTrack.
		tracks.saveTrack(track);
		for (Location fix : fixes) {
			// Points are saved in list order, which is the order the track tab's longitudes are
			// expected to come in.
			tracks.saveTrackPoint(fix, track.getId());
		}
		Mission mission = new Mission();
		mission.setName(name);
		mission.setTrackId(track.getId());
		// The author is the session's user id parsed as an int, so a non-numeric id throws
		// NumberFormatException here. The ownership test relies on this author to tell the
		// signed-in user's mission from another user's.
		mission.setAuthor(Integer.parseInt(author.getUserId()));
		// Callers read getId() from the Mission that saveMission returns, not from the local one.
		return tracks.saveMission(mission);
	}

	@Test
	public void listShowsStoredMissionsAndOpensOne() throws Exception {
		// System.nanoTime() makes the address differ from every earlier sign-in, so each test
		// signs in a user of its own.
		Session me = StandIn.signIn("walker" + System.nanoTime() + "@x.test", 0);
		Mission lake = mission("Lake loop", me, 1, 1, 1, 1, 1);
		// Both fine and coarse location are granted, since the list is expected to listen to both
		// the network and the GPS providers.
		Shadows.shadowOf(CalorixApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// setup() takes the activity through create, start and resume. Idling then lets queued
		// work fill the list before it is read.
		ActivityController<MissionListActivity> screen = Robolectric.buildActivity(MissionListActivity.class).setup();
		MissionListActivity activity = screen.get();
		ShadowLooper.idleMainLooper();
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(lake.getId(), ((Mission) list.getAdapter().getItem(0)).getId());
		// a fix 100 m from the track's start: the row shows how far it is
		LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(0.0005);
		// This fix is 0.0009° east of the track's first fix at the same latitude, about 100.19 m,
		// which the row rounds to "~ 100 m".
		here.setLongitude(0.0009);
		here.setTime(System.currentTimeMillis());
		Shadows.shadowOf(gps).simulateLocation(here);
		// Idling runs any work posted by the location callback before the row is read.
		ShadowLooper.idleMainLooper();
		// getView(0, null, list) inflates a fresh row, so it shows the distance the adapter holds
		// now rather than a stale on-screen row.
		assertEquals("~ 100 m", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.distance_to)).getText().toString());
		// A click on row 0 must start MissionActivity with the lake mission's id as
		// EXTRA_MISSION_ID.
		list.performItemClick(null, 0, 0);
		Intent open = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(MissionActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(lake.getId(), open.getIntExtra(MissionActivity.EXTRA_MISSION_ID, 0));
		assertTrue(activity.getTitle().length() > 0);
		// left, the list asks for no more fixes (it listened to the network and the GPS)
		screen.pause();
		assertTrue(Shadows.shadowOf(gps).getLocationUpdateListeners().isEmpty());
		// The list is resumed so the context-menu step below runs on a live screen.
		screen.resume();

		// started from the row's menu: the mission screen opens to run it when no run goes on
		MissionListFragment missions = (MissionListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		missions.onContextItemSelected(StandIn.rowMenuItem(R.id.btn_start_mission, 0));
		Intent start = Shadows.shadowOf(activity).getNextStartedActivity();
		assertTrue(start.getBooleanExtra(MissionActivity.EXTRA_RUN_MODE, false));
		// The run-mode intent is built into a real MissionActivity, and isFinishing shows the
		// screen stays open instead of closing at once.
		assertTrue(!Robolectric.buildActivity(MissionActivity.class, start).setup().get().isFinishing());
	}

	/** The stand-in map of the screen's track tab. */
	static GoogleMap map(View root) {
		// If the view tree holds no MapView, found.get(0) throws IndexOutOfBoundsException.
		List<MapView> found = new ArrayList<>();
		find(root, found);
		GoogleMap[] map = new GoogleMap[1];
		// getMapAsync answers through a callback, so the map is caught in a one-element array,
		// because a lambda can only capture effectively final locals. The main looper is then
		// idled so the callback runs; if it has not run, null is returned.
		found.get(0).getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();
		return map[0];
	}

	private static void find(View view, List<MapView> found) {
		// MapView is tested first because it is itself a ViewGroup (a FrameLayout), so its own
		// children are never searched. The walk is depth-first in child order, so found.get(0) is
		// the first map in layout order.
		if (view instanceof MapView) {
			found.add((MapView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/** The longitudes of each line the track tab drew, with the line's colour, once it drew. */
	private static List<String> lines(Mission mission, String colourMode) throws Exception {
		// The colour mode is set on the profile before the screen is built, so each call builds a
		// new MissionActivity that draws in that mode.
		UserProfile.getInstance().setMissionTrackColorMode(colourMode);
		MissionActivity activity = Robolectric.buildActivity(MissionActivity.class,
				new Intent().putExtra(MissionActivity.EXTRA_MISSION_ID, mission.getId())).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(mission.getName(), ((TextView) activity.findViewById(R.id.name_ro)).getText().toString());
		GoogleMap map = map(activity.getWindow().getDecorView());
		List<String> lines = new ArrayList<>();
		// The list is rebuilt from scratch on every check, so a partial drawing seen early is not
		// kept. Polylines without points are skipped, and the wait ends once one non-empty line
		// exists. Each entry is the colour in hex followed by each point's longitude, such as
		// "<colour> 0.00000 0.00090".
		StandIn.await(() -> {
			lines.clear();
			for (Polyline line : map.getPolylines()) {
				StringBuilder text = new StringBuilder(Integer.toHexString(line.getColor()));
				for (LatLng point : line.getPoints()) {
					// Locale.US keeps '.' as the decimal separator whatever the default locale is,
					// so the expected strings match.
					text.append(String.format(Locale.US, " %.5f", point.longitude));
				}
				if (!line.getPoints().isEmpty()) {
					lines.add(text.toString());
				}
			}
			return !lines.isEmpty();
		});
		// The screen is finished so each colour mode is read from a screen of its own.
		activity.finish();
		return lines;
	}

	@Test
	public void eachColourModeDrawsTheStoredTrack() throws Exception {
		Session me = StandIn.signIn("runner" + System.nanoTime() + "@x.test", 0);
		Shadows.shadowOf(CalorixApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// slow (3.6 km/h) for two fixes, then fast (36 km/h)
		Mission hill = mission("Hill run", me, 1, 1, 10, 10, 10);
		Resources res = CalorixApplication.getInstance().getResources();
		// Colours are compared as the same hex text that lines produces from each polyline.
		String normal = Integer.toHexString(res.getColor(R.color.mission_track_color_normal));
		String slow = Integer.toHexString(res.getColor(R.color.track_color_slow));
		String fast = Integer.toHexString(res.getColor(R.color.track_color_fast));
		String smooth = Integer.toHexString(res.getColor(R.color.track_color_smooth_filter));

		// In SOLID mode there is one line in the normal mission colour through all five fixes, at
		// longitudes i × 0.0009.
		assertEquals(Arrays.asList(normal + " 0.00000 0.00090 0.00180 0.00270 0.00360"), lines(hill, "SOLID"));
		// In SPEED_FIXED mode the first two fixes (1 m/s) form the slow line and the rest (10 m/s)
		// the fast one. The fast line starts at 0.00090, the last slow point, so the two lines
		// join.
		assertEquals(Arrays.asList(slow + " 0.00000 0.00090", fast + " 0.00090 0.00180 0.00270 0.00360"),
				lines(hill, "SPEED_FIXED"));
		// smoothed: each point the mean of it and its neighbours
		assertEquals(Arrays.asList(smooth + " 0.00045 0.00090 0.00180 0.00270 0.00315"), lines(hill, "MISSION_SMOOTH"));
	}

	/** The screen's options menu, built as the action bar builds it. */
	static Menu optionsMenu(Activity activity) {
		// A PopupMenu supplies a Menu without an action bar. onPrepareOptionsMenu runs after
		// onCreateOptionsMenu so the visibility the screen sets for its state is applied, which
		// the author checks read.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static ContextMenu rowMenu(MissionListFragment fragment, ListView list, int position) {
		// ContextMenuBuilder is the platform's internal ContextMenu class. The menu info has a
		// null target view and uses the position as both position and id.
		ContextMenu menu = new ContextMenuBuilder(list.getContext());
		fragment.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	@Test
	public void missionIsWrittenAndOnlyItsAuthorEditsOrDeletesIt() throws Exception {
		Session other = StandIn.signIn("guide" + System.nanoTime() + "@x.test", 0);
		// "Their loop" is stored while the first user is signed in; the second sign-in below
		// leaves it authored by someone other than the current user.
		Mission theirs = mission("Their loop", other, 1, 1);
		Session me = StandIn.signIn("hiker" + System.nanoTime() + "@x.test", 0);
		Shadows.shadowOf(CalorixApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		TrackRepository tracks = CalorixApplication.getInstance().getTrackDb();

		// a new mission from the list's menu, written on its about tab
		MissionListActivity list = Robolectric.buildActivity(MissionListActivity.class).setup().get();
		MissionListFragment missions = (MissionListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The fragment's own options menu is built into a PopupMenu so that menu_add_mission can
		// be fired without an action bar.
		Menu listMenu = new PopupMenu(list, missions.getView()).getMenu();
		missions.onCreateOptionsMenu(listMenu, list.getMenuInflater());
		listMenu.performIdentifierAction(R.id.menu_add_mission, 0);
		// The intent that the add action started is built into the editor screen.
		MissionActivity editor = Robolectric.buildActivity(MissionActivity.class, Shadows.shadowOf(list).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		((EditText) editor.findViewById(R.id.name)).setText("River run");
		// the activity type picked in its dialog, opened from the icon
		editor.findViewById(R.id.mission_edit_activity_type_icon).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Idling shows the dialog that the touch opened. Row 1 of its list is expected to set the
		// icon to "RUN".
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// a photo from the gallery
		editor.findViewById(R.id.pick_photo).performClick();
		// The gallery intent that the button started is answered with RESULT_OK and a content URI,
		// which the editor is expected to keep as the picture.
		Shadows.shadowOf(editor).receiveResult(Shadows.shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		// Saving goes through the editor's options menu, and the stored mission is then read back
		// from the repository.
		optionsMenu(editor).performIdentifierAction(R.id.save, 0);
		Mission written = tracks.listMissions(2).get(0);
		assertEquals("River run", written.getName());
		assertEquals("RUN", written.getIcon());
		assertEquals("content://media/external/images/media/3", written.getPicture());

		// the list: another user's mission can be opened and started only; mine also edited and deleted
		list = Robolectric.buildActivity(MissionListActivity.class).setup().get();
		missions = (MissionListFragment) list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ListView rows = list.findViewById(android.R.id.list);
		// sorted as stored (owner: mine only), then newest first (all)
		assertEquals(1, rows.getAdapter().getCount());
		listMenu = new PopupMenu(list, missions.getView()).getMenu();
		missions.onCreateOptionsMenu(listMenu, list.getMenuInflater());
		// After "newest first" both missions are listed, and "River run", stored after "Their
		// loop", comes first.
		listMenu.performIdentifierAction(R.id.menu_sort_by_date_desc, 0);
		assertEquals(written.getId(), ((Mission) rows.getAdapter().getItem(0)).getId());
		assertEquals(theirs.getId(), ((Mission) rows.getAdapter().getItem(1)).getId());
		// Rows are found by mission id rather than assumed from position; a row index stays -1 if
		// its mission is absent.
		int theirRow = -1, myRow = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			int id = ((Mission) rows.getAdapter().getItem(i)).getId();
			theirRow = id == theirs.getId() ? i : theirRow;
			myRow = id == written.getId() ? i : myRow;
		}
		// findItem returns null because no delete item was added for another author's row, while
		// the author's own row gets an edit item.
		assertEquals(null, rowMenu(missions, rows, theirRow).findItem(R.id.btn_delete));
		assertTrue(rowMenu(missions, rows, myRow).findItem(R.id.btn_edit) != null);

		// the mission screen offers edit and delete to the author only
		MissionActivity their = Robolectric.buildActivity(MissionActivity.class,
				new Intent().putExtra(MissionActivity.EXTRA_MISSION_ID, theirs.getId())).setup().get();
		Menu theirMenu = optionsMenu(their);
		their.updateUI();
		assertTrue(!theirMenu.findItem(R.id.delete).isVisible() && !theirMenu.findItem(R.id.edit).isVisible());
		// nor record its track
		ShadowLooper.idleMainLooper();
		// isShown is false when the view or any of its ancestors is not visible.
		assertTrue(!their.findViewById(R.id.btn_record).isShown());

		// My row is deleted from its context menu and confirmed with the dialog's positive button.
		// After idling, loadMission must find nothing.
		missions.onContextItemSelected(StandIn.rowMenuItem(R.id.btn_delete, myRow));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(null, tracks.loadMission(written.getId()));
	}

	/** A waypoint on the mission's track at its fix number point. */
	private static Waypoint waypoint(Mission mission, String name, int point) {
		// The waypoint sits exactly at fix number point of the mission's track and is saved to the
		// repository.
		Waypoint waypoint = new Waypoint();
		waypoint.setTrackId(mission.getTrackId());
		waypoint.setName(name);
		waypoint.setType(Waypoint.WaypointType.WAYPOINT);
		waypoint.setLocation(point(point));
		return CalorixApplication.getInstance().getTrackDb().saveWaypoint(waypoint);
	}

	@Test
	public void waypointsAreListedWithTheTrackEndsAndEdited() throws Exception {
		Session me = StandIn.signIn("scout" + System.nanoTime() + "@x.test", 0);
		Shadows.shadowOf(CalorixApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Mission ridge = mission("Ridge", me, 1, 1, 1, 1, 1);
		// Spring is at fix 1 (about 100 m) and View at fix 3 (about 300 m), so in track order the
		// list reads start, Spring, View, end.
		waypoint(ridge, "Spring", 1);
		Waypoint view = waypoint(ridge, "View", 3);
		MissionActivity activity = Robolectric.buildActivity(MissionActivity.class,
				new Intent().putExtra(MissionActivity.EXTRA_MISSION_ID, ridge.getId())).setup().get();
		ShadowLooper.idleMainLooper();
		GoogleMap map = map(activity.getWindow().getDecorView());
		// each waypoint once on the map, titled with its id
		StandIn.await(() -> map.getMarkers().stream().filter(m -> m.getTitle() != null).count() == 2);
		// a tap on a waypoint's marker opens its details
		Marker spring = map.getMarkers().stream().filter(m -> m.getTitle() != null).findFirst().get();
		// The camera is centred on the first titled marker so that a tap at the MapView's centre
		// lands on it. An ACTION_DOWN followed by an ACTION_UP makes the tap.
		map.moveCamera(CameraUpdateFactory.newLatLng(spring.getPosition()));
		List<MapView> views = new ArrayList<>();
		find(activity.getWindow().getDecorView(), views);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			views.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, views.get(0).getWidth() / 2f, views.get(0).getHeight() / 2f, 0));
		}
		// The marker's title is the waypoint id as text. It must match the waypoint_id extra of
		// the details screen that the tap opened.
		assertEquals(Integer.parseInt(spring.getTitle()), Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("waypoint_id", 0));

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		// The waypoints tab is a child fragment of the screen's content fragment. The last
		// MissionWaypointsFragment found is kept, or null if there is none.
		MissionWaypointsFragment tab = null;
		for (Fragment f : activity.getSupportFragmentManager().findFragmentById(
				R.id.content_frame).getChildFragmentManager().getFragments()) {
			tab = f instanceof MissionWaypointsFragment ? (MissionWaypointsFragment) f : tab;
		}
		ListView rows = tab.getListView();
		// Four rows are expected: the track's start, the two waypoints, then the end.
		StandIn.await(() -> rows.getAdapter().getCount() == 4);
		// start and end addresses round the waypoints (no geocoder here: the coordinates)
		assertEquals("0.00050, 0.00000", ((TextView) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.waypoint_address)).getText().toString());
		// Row 2 holds View, because row 0 is the start and row 1 is Spring.
		assertEquals("View", ((Waypoint) rows.getAdapter().getItem(2)).getName());
		rows.performItemClick(null, 2, 2);
		Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals((int) view.getId(), details.getIntExtra("waypoint_id", 0));

		// edited and saved: the same waypoint, renamed
		WaypointDetailsActivity editor = Robolectric.buildActivity(
				WaypointDetailsActivity.class, details.putExtra("edit", true)).setup().get();
		// an audio note recorded until stop
		editor.findViewById(R.id.record_audio).performClick();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(
				DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the recording dialog's positive button lets the stopped audio note be
		// stored before the save.
		ShadowLooper.idleMainLooper();
		((EditText) editor.findViewById(R.id.marker_edit_waypoint_name)).setText("Lookout");
		optionsMenu(editor).performIdentifierAction(R.id.save, 0);
		TrackRepository tracks = CalorixApplication.getInstance().getTrackDb();
		assertEquals("Lookout", tracks.loadWaypoint((int) view.getId()).getName());
		assertTrue(tracks.loadWaypoint((int) view.getId()).getAudioUrl().endsWith(".3gp"));
		// The track still has two waypoints, so saving updated View in place instead of adding a
		// new one.
		assertEquals(2, tracks.queryWaypointIds(ridge.getTrackId(), -1, -1).getCount());
	}

	private static int points(GoogleMap map) {
		// Points are summed over every polyline, however the drawing is split into lines.
		int points = 0;
		for (Polyline line : map.getPolylines()) {
			points += line.getPoints().size();
		}
		return points;
	}

	@Test
	public void mapLayerAndSmoothingAreChangedFromTheMenu() throws Exception {
		Session me = StandIn.signIn("cyclist" + System.nanoTime() + "@x.test", 0);
		Shadows.shadowOf(CalorixApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Twelve fixes, each 0.0009° apart and 10 s apart, at 5 m/s.
		Mission loop = mission("Long loop", me, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5);
		MissionActivity activity = Robolectric.buildActivity(MissionActivity.class,
				new Intent().putExtra(MissionActivity.EXTRA_MISSION_ID, loop.getId())).setup().get();
		ShadowLooper.idleMainLooper();
		GoogleMap map = map(activity.getWindow().getDecorView());
		// twelve fixes: the smoothing window shrinks from 15 to 3 fixes, a point for each
		StandIn.await(() -> points(map) == 6);
		Menu menu = optionsMenu(activity);

		menu.performIdentifierAction(R.id.smoothSettings, 0);
		AlertDialog smoothing = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((SeekBar) smoothing.findViewById(R.id.smooth_seekbar)).setProgress(1);
		smoothing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With the seek bar at 1 and OK pressed, the map is expected to redraw with 12 points, one
		// for each fix.
		StandIn.await(() -> points(map) == 12);

		activity.onOptionsItemSelected(menu.findItem(R.id.menu_map_layer));
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
	}
}
