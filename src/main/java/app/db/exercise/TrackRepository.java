/*
 * Stores and reads missions, tracks, track points, waypoints and trip statistics through ORMLite
 * DAOs and raw SQL on the helper's SQLite database. Track point and waypoint inserts, and the
 * track and single-waypoint deletes, are also sent to a ContentResolver. Saves copy Location
 * fields onto the row objects, and loads copy them back into fresh Location objects through
 * applyTrackPoint and applyWaypoint. Trip statistics keep their extremity ranges in flat min and
 * max columns: these are flattened on write and restored on load. Most methods log failures and
 * return null, an empty list, -1 or their input rather than throwing. iterateTrackPoints pages
 * through point ids with a cursor and loads each point by id.
 */
package app.db.exercise;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import mobi.melvivex.calorix.model.bo.MyTracksLocation;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.TrackPoint;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;
import mobi.melvivex.calorix.model.db.CalorixApplication;

public class TrackRepository {
    /**
     * Iterator over track locations that holds a database cursor; callers must call close when
     * done, because the cursor stays open until then or until the iterator is discarded.
     */
    public interface LocationIterator extends Iterator<Location> {
        void close();
    }

    /**
     * Supplies the Location each iterator step fills in, so callers choose the concrete Location
     * type and its provider.
     */
    public interface LocationFactory {
        Location createLocation();
    }

    /**
     * Each call returns a new MyTracksLocation with provider "gps", so every location it hands out
     * is a separate object.
     */
    public static LocationFactory defaultLocationFactory = new LocationFactory() {
        @Override
        public Location createLocation() {
            return new MyTracksLocation("gps");
        }
    };

    protected String TAG = "MissionDB";
    /**
     * Helper that supplies the DAOs and the raw SQLiteDatabase used by every query here except
     * countWaypoints.
     */
    CalorixDatabaseHelper database;
    /**
     * Receives the mirrored inserts and deletes for track points, waypoints and tracks.
     */
    private final ContentResolver resolver;
    /**
     * Page size for iterateTrackPoints. hasNext also treats a page of exactly this many rows as a
     * sign that more may follow.
     */
    private int batchSize = 2000;

    public TrackRepository(CalorixDatabaseHelper databaseHelper2, ContentResolver contentResolver) {
        resolver = contentResolver;
        database = databaseHelper2;
    }

    /**
     * Builds the resolver row for a track point. Coordinates are stored as integer microdegrees,
     * and the int cast truncates toward zero: a latitude of 12.3456789 becomes 12345678. Optional
     * fields are left out when the Location lacks them.
     */
    private ContentValues buildLocationValues(Location location, long j) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("trackId", Long.valueOf(j));
        contentValues.put("longitude", Integer.valueOf((int) (location.getLongitude() * 1000000.0d)));
        contentValues.put("latitude", Integer.valueOf((int) (location.getLatitude() * 1000000.0d)));
        long time = location.getTime();
        // A missing fix time of 0 is replaced with the current clock, so the resolver row always
        // has a non-zero time. The DAO row in saveTrackPoint keeps the raw value.
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        contentValues.put("time", Long.valueOf(time));
        if (location.hasAltitude()) {
            contentValues.put("altitude", Double.valueOf(location.getAltitude()));
        }
        if (location.hasAccuracy()) {
            contentValues.put("accuracy", Float.valueOf(location.getAccuracy()));
        }
        if (location.hasSpeed()) {
            contentValues.put("speed", Float.valueOf(location.getSpeed()));
        }
        if (location.hasBearing()) {
            contentValues.put("bearing", Float.valueOf(location.getBearing()));
        }
        return contentValues;
    }

    /**
     * Returns up to limit points of a track, skipping offset rows. A startId of zero or below adds
     * no id bound. Otherwise the flag chooses which side of startId is kept, and startId itself is
     * included. SQL errors yield an empty list.
     */
    public List<TrackPoint> loadTrackPoints(int trackId, long startId, boolean gtStart, int offset, int limit) {
        try {
            QueryBuilder<TrackPoint, Long> qb = database.getTrackPointDao().queryBuilder();
            qb.offset((long) offset).limit((long) limit);
            Where w = qb.where()
                    .eq("trackId", trackId);
            if (startId > 0) {
                if (gtStart)
                    w = w.and().le("id", startId);
                else
                    w = w.and().ge("id", startId);
            }

            return w.query();
        } catch (SQLException ex) {
            return new ArrayList<TrackPoint>();
        }
    }

    /**
     * Counts the rows that loadTrackPoints would return with the same filters, ignoring offset and
     * limit. Returns 0 on SQL error.
     */
    public long countTrackPoints(int trackId, long startId, boolean gtStart) {
        try {
            Where w = database.getTrackPointDao().queryBuilder().where()
                    .eq("trackId", trackId);

            if (startId > 0) {
                if (gtStart)
                    w = w.and().le("id", startId);
                else
                    w = w.and().ge("id", startId);
            }
            return w.countOf();

        } catch (SQLException ex) {
            return 0;
        }
    }

    public TripStatistics loadTripStatistics(int trackId) {
        try {
            // Only the first matching row is used if several exist for the track.
            List<TripStatistics> list = database.getTripStatisticsDao().queryForEq("trackId", trackId);

            TripStatistics ts = (list.size() == 0) ? null : list.get(0);
            if (ts != null) {
                // Restores the in-memory extremity ranges from the flat columns written by
                // flattenExtremities, so callers can read ranges after a load.
                ts.getElevationExtremities().set(ts.getMinElev(), ts.getMaxElev());
                ts.getLatitudeExtremities().set(ts.getMinLat(), ts.getMaxLat());
                ts.getLongitudeExtremities().set(ts.getMinLong(), ts.getMaxLong());
            }
            return ts;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get trip statistics, id=" + trackId, e);
        }
        return null;
    }

    /**
     * Loads a waypoint and attaches a Location rebuilt from its columns. An id with no row makes
     * queryForId return null, setLocation then fails inside the try, and the method returns null.
     */
    public Waypoint loadWaypoint(int id) {

        try {
            Waypoint waypoint = (Waypoint) database.getWaypointDao().queryForId(id);
            MyTracksLocation l = new MyTracksLocation("");
            applyWaypoint(waypoint, l);
            waypoint.setLocation(l);
            return waypoint;

        } catch (Exception e) {
            Log.e(TAG, "Couldn't get waypoint, id=" + id, e);
        }
        return null;
    }

    /**
     * Returns a raw cursor of waypoint ids for a track, and the caller must close it. A negative
     * trackId returns null, a negative minWayPointId adds no id bound, and a negative limit adds
     * no LIMIT clause.
     */
    public Cursor queryWaypointIds(int trackId, long minWayPointId, int limit) {
        if (trackId < 0) {
            return null;
        }
        // Build the where clause.
        String where = "trackId=" + trackId;
        if (minWayPointId >= 0L) {
            where += " AND id>=" + minWayPointId;
        }
        SQLiteDatabase db = database.getDatabase();
        String query = "SELECT id FROM waypoint WHERE " + where;

        if (limit >= 0) {
            query = query + " LIMIT " + limit;
        }
        // For trackId 5, minimum id 10 and limit 50, this runs SELECT id FROM waypoint WHERE
        // trackId=5 AND id>=10 LIMIT 50.
        return db.rawQuery(query, null);

    }

    /**
     * Stamps created and modified with the current time before inserting. On failure the error is
     * only logged, so the returned mission is the same object either way.
     */
    public Mission saveMission(Mission mission) {
        try {
            mission.setCreated(System.currentTimeMillis());
            mission.setModified(System.currentTimeMillis());
            database.getMissionDao().create(mission);

        } catch (Exception e) {
            Log.e(TAG, "Couldn't saveMission", e);
        }

        return mission;

    }

    public Track saveTrack(Track t) {
        try {
            // The trip statistics are saved after the track row so they can take the track's id,
            // read after create.
            database.getTrackDao().create(t);

            if (t.getTripStatistics() != null) {
                t.getTripStatistics().setTrackId(t.getId());
                saveTripStatistics(t.getTripStatistics());
            }

        } catch (Exception e) {
            Log.e(TAG, "Couldn't saveTrack", e);
        }
        return t;
    }

    /**
     * Writes the point twice: as a TrackPoint through the DAO, and as ContentValues through the
     * resolver. Returns null if either step throws; the DAO row may already exist when the
     * resolver insert fails.
     */
    public TrackPoint saveTrackPoint(Location l, int trackId) {
        TrackPoint tp = new TrackPoint();
        tp.setTrackId(trackId);

        tp.setTime(l.getTime());
        tp.setLongitude(l.getLongitude());
        tp.setLatitude(l.getLatitude());
        if (l.hasAltitude()) tp.setAltitude(l.getAltitude());
        if (l.hasAccuracy()) tp.setAccuracy(l.getAccuracy());
        if (l.hasBearing()) tp.setBearing(l.getBearing());
        if (l.hasSpeed()) tp.setSpeed(l.getSpeed());

        try {

            database.getTrackPointDao().create(tp);
            resolver.insert(TrackPoint.CONTENT_URI, buildLocationValues(l, trackId));
            return tp;

        } catch (Exception e) {
            Log.e(TAG, "Couldn't saveTrackPoint", e);
        }
        return null;
    }

    /**
     * The extremity ranges are flattened into plain min and max fields before a write.
     * loadTripStatistics copies them back the other way.
     */
    private static void flattenExtremities(TripStatistics ts) {
        ts.setMinElev(ts.getElevationExtremities().getMin());
        ts.setMaxElev(ts.getElevationExtremities().getMax());

        ts.setMinLat(ts.getLatitudeExtremities().getMin());
        ts.setMaxLat(ts.getLatitudeExtremities().getMax());

        ts.setMinLong(ts.getLongitudeExtremities().getMin());
        ts.setMaxLong(ts.getLongitudeExtremities().getMax());
    }

    /**
     * Flattens the ranges into columns and always inserts a new row, even when the object already
     * has an id; updateTripStatistics decides between insert and update.
     */
    public TripStatistics saveTripStatistics(TripStatistics ts) {
        try {
            flattenExtremities(ts);

            database.getTripStatisticsDao().create(ts);

        } catch (Exception e) {
            Log.e(TAG, "Couldn't saveTripStatistics", e);
        }

        return ts;
    }

    public Waypoint saveWaypoint(Waypoint waypoint) {

        try {
            // A waypoint without a Location fails here, inside the try, so nothing is written and
            // the error is only logged.
            Location l = waypoint.getLocation();
            waypoint.setTime(l.getTime());
            waypoint.setLongitude(l.getLongitude());
            waypoint.setLatitude(l.getLatitude());
            if (l.hasAltitude()) waypoint.setAltitude(l.getAltitude());
            if (l.hasAccuracy()) waypoint.setAccuracy(l.getAccuracy());
            if (l.hasBearing()) waypoint.setBearing(l.getBearing());
            if (l.hasSpeed()) waypoint.setSpeed(l.getSpeed());

            database.getWaypointDao().create(waypoint);
            // The resolver insert runs after create, so buildWaypointValues can include the id
            // that create stored on the object.
            resolver.insert(Waypoint.CONTENT_URI, buildWaypointValues(waypoint));


        } catch (Exception e) {
            Log.e(TAG, "Couldn't saveWaypoint", e);
        }
        return waypoint;

    }

    /**
     * Only the modified stamp is refreshed; created is left as loaded.
     */
    public void updateMission(Mission mission) {
        try {
            mission.setModified(System.currentTimeMillis());
            database.getMissionDao().update(mission);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't updateMission", e);
        }
    }

    public void updateTrack(Track t, long currentTimeMillis) {
        try {
            t.setModified(currentTimeMillis);

            TripStatistics ts = t.getTripStatistics();
            if (ts != null) {
                // An id of 0 marks the statistics as never stored. Existing rows for the track are
                // then deleted before the new one is inserted, which keeps the track to a single
                // statistics row. Stored statistics are updated in place instead.
                if (ts.getId() == 0) {
                    List<TripStatistics> e = loadTripStatisticsList(t.getId());
                    for (TripStatistics ts1 : e)
                        deleteTripStatistics(ts1);

                    ts.setTrackId(t.getId());
                    saveTripStatistics(ts);
                    t.setTripStatistics(ts);

                } else {
                    ts.setTrackId(t.getId());
                    updateTripStatistics(ts);
                }
            }
            // The track row is written last, after its statistics, with the new modified time.
            database.getTrackDao().update(t);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't updateTrack", e);
        }
    }

    /**
     * Null is ignored. An id above zero updates the existing row, and any other id inserts a new
     * one, after the ranges are flattened in both cases.
     */
    public void updateTripStatistics(TripStatistics ts) {
        if (ts != null)
            try {
                flattenExtremities(ts);
                if (ts.getId() > 0)
                    database.getTripStatisticsDao().update(ts);
                else {
                    database.getTripStatisticsDao().create(ts);
                }
            } catch (Exception e) {
                Log.e(TAG, "Couldn't updateTripStatistics", e);
            }
    }

    /**
     * Only the DAO row is updated. Location fields are not copied from getLocation and the
     * resolver is not called, unlike saveWaypoint.
     */
    public void updateWaypoint(Waypoint waypoint) {
        try {
            database.getWaypointDao().update(waypoint);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't updateTrack", e);
        }
    }

    /**
     * Builds the resolver row for a waypoint. The type is stored as its enum ordinal and
     * coordinates as integer microdegrees. Location fields are added only when a Location is
     * attached, and statistics fields only when statistics are attached.
     */
    ContentValues buildWaypointValues(Waypoint waypoint) {
        ContentValues values = new ContentValues();
        // The id is put only when it is zero or more, so a negative id leaves the waypointId
        // column out.
        if (waypoint.getId() >= 0L) {
            values.put("waypointId", waypoint.getId());
        }
        values.put("name", waypoint.getName());
        values.put("description", waypoint.getDescription());
        values.put("category", waypoint.getCategory());
        values.put("icon", waypoint.getIcon());
        values.put("trackId", waypoint.getTrackId());
        values.put("type", waypoint.getType().ordinal());
        values.put("length", waypoint.getLength());
        values.put("duration", waypoint.getDuration());
        values.put("startId", waypoint.getStartId());
        values.put("stopId", waypoint.getStopId());

        Location l = waypoint.getLocation();
        if (l != null) {
            values.put("longitude", (int) (l.getLongitude() * 1E6));
            values.put("latitude", (int) (l.getLatitude() * 1E6));
            values.put("time", l.getTime());
            if (l.hasAltitude()) {
                values.put("altitude", l.getAltitude());
            }
            if (l.hasAccuracy()) {
                values.put("accuracy", l.getAccuracy());
            }
            if (l.hasSpeed()) {
                values.put("speed", l.getSpeed());
            }
            if (l.hasBearing()) {
                values.put("bearing", l.getBearing());
            }
        }

        TripStatistics ts = waypoint.getTripStatistics();
        if (ts != null) {
            values.put("startTime", ts.getStartTime());
            values.put("totalDistance", ts.getTotalDistance());
            values.put("totalTime", ts.getTotalTime());
            values.put("movingTime", ts.getMovingTime());
            values.put("avgSpeed", ts.getAverageSpeed());
            values.put("avgMovingSpeed", ts.getAverageMovingSpeed());
            values.put("maxSpeed", ts.getMaxSpeed());
            values.put("minElevation", ts.getMinElevation());
            values.put("maxElevation", ts.getMaxElevation());
            values.put("elevationGain", ts.getTotalElevationGain());
            values.put("minGrade", ts.getMinGrade());
            values.put("maxGrade", ts.getMaxGrade());
            values.put("calorie", ts.getCalorie());
        }

        values.put("photoUrl", waypoint.getPhotoUrl());
        return values;
    }

    /**
     * Removes every point of the track directly in SQLite; the resolver is not told.
     */
    public void deleteTrackPoints(int trackId) {
        try {
            SQLiteDatabase db = database.getDatabase();
            db.execSQL("DELETE FROM trackpoint WHERE trackId=" + trackId);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't deleteWaypoint", e);
        }


    }

    /**
     * Removes every waypoint of the track directly in SQLite; the resolver is not told.
     */
    public void deleteWaypoints(int trackId) {
        try {
            SQLiteDatabase db = database.getDatabase();
            db.execSQL("DELETE FROM waypoint WHERE trackId=" + trackId);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't deleteWaypoint", e);
        }
    }

    /**
     * The mission's track and its children are removed before the mission row itself.
     */
    public void deleteMission(Mission mission) {
        try {
            deleteTrack(mission.getTrackId());
            database.getMissionDao().delete(mission);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't deleteMission", e);

        }

    }

    /**
     * Does nothing when the track can't be loaded. Otherwise it deletes waypoints, then points,
     * then the track row, and finally notifies the resolver by id.
     */
    public void deleteTrack(int trackId) {
        try {
            Track aggregateLog = loadTrack(trackId);
            if (aggregateLog != null) {
                deleteWaypoints(trackId);
                deleteTrackPoints(trackId);
                database.getTrackDao().delete(aggregateLog);
                resolver.delete(Track.CONTENT_URI, "id=?", new String[]{Integer.toString(trackId)});
            }

        } catch (Exception e) {
            Log.e(TAG, "Couldn't deleteWaypoint", e);
        }
    }

    public void deleteTripStatistics(TripStatistics ts) {
        try {
            database.getTripStatisticsDao().delete(ts);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't deleteTripStatistics", e);
        }
    }

    /**
     * Deletes the DAO row first and then the resolver row with the same id; a resolver failure
     * leaves the DAO deletion in place.
     */
    public void deleteWaypoint(Waypoint waypoint) {
        try {
            database.getWaypointDao().delete(waypoint);
            resolver.delete(Waypoint.CONTENT_URI, "id=?",
                    new String[]{Long.toString(waypoint.getId())});
        } catch (Exception e) {
            Log.e(TAG, "Couldn't deleteWaypoint", e);
        }
    }

    /**
     * Copies a stored point into a Location. A null point leaves the Location untouched. Optional
     * fields are set only when stored, so values already on the Location, for example from a
     * factory, survive when a column is null.
     */
    public void applyTrackPoint(TrackPoint t, Location l) {
        if (t == null) return;

        l.setTime(t.getTime());
        l.setLatitude(t.getLatitude());
        l.setLongitude(t.getLongitude());
        if (t.getAltitude() != null) l.setAltitude(t.getAltitude());
        if (t.getAccuracy() != null) l.setAccuracy(t.getAccuracy());
        if (t.getSpeed() != null) l.setSpeed(t.getSpeed());
        if (t.getBearing() != null) l.setBearing(t.getBearing());

    }

    /**
     * Same copy as applyTrackPoint, for waypoint columns.
     */
    public void applyWaypoint(Waypoint t, Location l) {
        if (t == null) return;

        l.setTime(t.getTime());
        l.setLatitude(t.getLatitude());
        l.setLongitude(t.getLongitude());
        if (t.getAltitude() != null) l.setAltitude(t.getAltitude());
        if (t.getAccuracy() != null) l.setAccuracy(t.getAccuracy());
        if (t.getSpeed() != null) l.setSpeed(t.getSpeed());
        if (t.getBearing() != null) l.setBearing(t.getBearing());

    }

    /**
     * Returns every statistics row of the track, or an empty list on error; updateTrack uses this
     * to clear old rows.
     */
    public List<TripStatistics> loadTripStatisticsList(int trackId) {
        try {
            List<TripStatistics> list = database.getTripStatisticsDao().queryForEq("trackId", trackId);
            return list;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get trip statistics, track id=" + trackId, e);
        }
        return new ArrayList<TripStatistics>();
    }

    /**
     * Returns the oldest valid point of the track by id. When no row matches, a blank
     * MyTracksLocation is returned rather than null; null comes only from a negative id or an SQL
     * error.
     */
    public Location getFirstValidTrackPoint(int trackId) {
        if (trackId < 0) return null;
        try {
            // Rows with latitude above 90 degrees (no fix) are skipped.
            Where<TrackPoint, Long> w = database.getTrackPointDao().queryBuilder().orderBy("id", true)
                    .limit(1L)
                    .where()
                    .eq("trackId", trackId)
                    .and()
                    .le("latitude", 90);

            List<TrackPoint> list = w.query();
            TrackPoint p = (list.size() == 0) ? null : list.get(0);
            MyTracksLocation l = new MyTracksLocation("");
            applyTrackPoint(p, l);
            return l;
        } catch (SQLException ex) {
            Log.e(TAG,"Couldn't getFirstValidTrackPoint trackid="+trackId,ex);
        }
        return null;
    }

    /**
     * Returns the highest point id of the track, or -1 for a negative trackId, an empty track or
     * an SQL error.
     */
    public long getLastTrackPointId(int trackId) {
        if (trackId < 0) return -1L;
        try {
            Where<TrackPoint, Long> w = database.getTrackPointDao().queryBuilder().orderBy("id", false)
                    .limit(1L)
                    .where()
                    .eq("trackId", trackId);


            List<TrackPoint> list = w.query();
            return (list.size() == 0) ? -1 : list.get(0).getId();
        } catch (SQLException ex) {
            Log.e(TAG, "Couldn't getLastTrackPointId trackid=" + trackId, ex);
        }

        return -1;
    }

    /**
     * Looks across all tracks for the valid point with the highest id. It returns a blank location
     * when none exists.
     */
    public Location getLastValidTrackPoint() {
        try {
            Where<TrackPoint, Long> w = database.getTrackPointDao().queryBuilder().orderBy("id", false)
                    .limit(1L)
                    .where()
                    .le("latitude", 90);

            List<TrackPoint> list = w.query();
            TrackPoint p = (list.size() == 0) ? null : list.get(0);
            MyTracksLocation l = new MyTracksLocation("");
            applyTrackPoint(p, l);
            return l;
        } catch (SQLException ex) {
            Log.e(TAG, "Couldn't getLastValidTrackPoint", ex);
        }
        return null;
    }

    /**
     * Same as getLastValidTrackPoint but limited to one track. A negative trackId returns null.
     */
    public Location getLastValidTrackPointOfTrack(int trackId) {
        if (trackId < 0) return null;
        try {
            Where<TrackPoint, Long> w = database.getTrackPointDao().queryBuilder().orderBy("id", false)
                    .limit(1L)
                    .where()
                    .eq("trackId", trackId)
                    .and()
                    .le("latitude", 90);

            List<TrackPoint> list = w.query();
            TrackPoint p = (list.size() == 0) ? null : list.get(0);
            MyTracksLocation l = new MyTracksLocation("");
            applyTrackPoint(p, l);
            return l;
        } catch (SQLException ex) {
            Log.e(TAG, "Couldn't getLastValidTrackPoint trackid=" + trackId, ex);
        }

        return null;
    }

    /**
     * Returns the newest waypoint by id for the track whose type column equals the enum name, with
     * a Location rebuilt from its columns. It returns null when no row matches or on SQL error.
     */
    public Waypoint getLastWaypoint(int trackId, Waypoint.WaypointType type) {
        Waypoint w = null;
        try {
            List<Waypoint> list = database.getWaypointDao().queryBuilder().orderBy("id", false)
                    .limit(1L)
                    .where()
                    .eq("trackId", trackId)
                    .and()
                    .eq("type", type.name())
                    .and()
                    .eq("type", type.name())
                    .query();
            w = (list.size() == 0) ? null : list.get(0);

            if (w != null) {
                MyTracksLocation l = new MyTracksLocation("");
                applyWaypoint(w, l);
                w.setLocation(l);
            }

        } catch (SQLException e) {
            Log.e(TAG, "Couldn't get last waypoint, track id=" + trackId, e);
            return null;
        }
        return w;
    }

    public Mission loadMission(int id) {
        Mission mission = null;
        try {
            mission = (Mission) database.getMissionDao().queryForId(id);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get mission, id=" + id, e);
        }
        return mission;
    }

    /**
     * Takes two lookups: the track by id, then its mission by the track's missionId. A missing
     * track gives null.
     */
    public Mission loadMissionForTrack(int trackId) {
        Mission mission = null;
        try {
            Track t = (Track) database.getTrackDao().queryForId(trackId);
            if (t != null)
                mission = (Mission) database.getMissionDao().queryForId(t.getMissionId());
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get mission, id=" + trackId, e);
        }
        return mission;
    }

    /**
     * Types 1 and 4 both sort by newest creation, 3 by latest lastTryingDate and 5 by highest
     * rating. Type 2 sorts by creation too, but keeps only missions whose author matches the
     * session user. The list stays empty on SQL error.
     */
    public List<Mission> listMissions(int type) {
        List<Mission> missions = new ArrayList<Mission>();
        try {
            QueryBuilder<Mission, Integer> qb = database.getMissionDao().queryBuilder();
            switch (type) {
                case 1:
                    qb = qb.orderBy("created", false);
                    break;

                case 2:
                    qb = qb.orderBy("created", false);
                    // The session user id must parse as an int. A NumberFormatException is not
                    // caught here, since only SQLException is handled.
                    qb.where().eq("author", Integer.parseInt(CalorixApplication.getInstance().session.getUserId()));
                    break;

                case 3:
                    qb = qb.orderBy("lastTryingDate", false);
                    break;

                case 4:
                    qb = qb.orderBy("created", false);
                    break;

                case 5:
                    qb = qb.orderBy("rating", false);
                    break;

                default:
                    // Unknown types are returned unordered.
                    break;
            }


            missions = qb.query();

        } catch (SQLException e) {
            Log.e(TAG,e.toString());
        }

        return missions;
    }

    /**
     * Counts the track's waypoints of the given type name through the application-wide helper, and
     * returns one more than the count. With three matching rows it returns 4, and with none it
     * returns 1. Unlike most methods here, SQL errors propagate.
     */
    public int countWaypoints(long trackId, Waypoint.WaypointType waypointType) {
        Cursor cursor = null;
        try {
            cursor = CalorixApplication.getInstance().getDbHelper().getDatabase().rawQuery("SELECT count(*) FROM waypoint WHERE trackId="+trackId + " AND type='"+ waypointType.name()+"'", null);
            cursor.moveToFirst();
            // count(*) yields one row even when nothing matches, so this branch gives the result
            // and the final return is reached only if the cursor has no rows.
            if (cursor.getCount() > 0) return cursor.getInt(0)+1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return  1;
    }


    /**
     * Loads a track and attaches its statistics. When none are stored, an empty TripStatistics is
     * attached, so a returned track never has null statistics. A missing id or an error returns
     * null.
     */
    public Track loadTrack(int id) {

        try {
            Track t = (Track) database.getTrackDao().queryForId(id);
            if (t != null) {
                TripStatistics ts = loadTripStatistics(t.getId());
                if (ts == null) ts = new TripStatistics();

                t.setTripStatistics(ts);
            }
            return t;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get track, id=" + id, e);
        }
        return null;
    }

    /**
     * Used by the iterator for each id, so every step of iteration is one DAO lookup.
     */
    public TrackPoint loadTrackPoint(long id) {
        try {
            TrackPoint p = (TrackPoint) database.getTrackPointDao().queryForId(id);
            return p;
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get trackpoint, id=" + id, e);
        }
        return null;
    }


    /**
     * Returns the first valid point with an id strictly above startId, or the first valid point of
     * the track when startId is zero or below. Returns null when none exists, unlike the
     * Location-returning lookups above.
     */
    public TrackPoint getFirstValidTrackPointAfter(int trackId, long startId) {
        if (trackId < 0) return null;
        try {
            Where<TrackPoint, Long> w = database.getTrackPointDao().queryBuilder().orderBy("id", true)
                    .limit(1L)
                    .where()
                    .eq("trackId", trackId)
                    .and()
                    .le("latitude", 90);
            if (startId > 0) {
                w = w.and().gt("id", startId);
            }
            List<TrackPoint> list = w.query();
            TrackPoint p = (list.size() == 0) ? null : list.get(0);
            return p;
        } catch (SQLException ex) {
            Log.e(TAG, "Couldn't getLastValidTrackPoint trackid=" + trackId, ex);
        }
        return null;
    }

    /**
     * Builds the id query used for iterator paging. Reverse switches the bound to <= and the order
     * to descending. For track 7, minimum id 100, limit 2000 and reverse, the SQL is SELECT id
     * FROM trackpoint WHERE trackId=7 AND id<=100 ORDER BY ID  DESC LIMIT 2000. A negative minimum
     * adds no bound; the caller closes the cursor.
     */
    public Cursor queryTrackPointIds(int trackId, long minTrackPointId, int limit, boolean reverse) {
        SQLiteDatabase db = database.getDatabase();
        String where = "trackId=" + trackId;
        if (minTrackPointId>=0)
        {
            where += " AND id" + (reverse ? "<=" : ">=") + minTrackPointId;
        }

        String order = reverse ? " ORDER BY ID " + " DESC" : " ORDER BY ID ";
        where += order;

        String sql = "SELECT id FROM trackpoint WHERE " + where;

        if (limit >= 0) {
            sql = sql + " LIMIT " + limit;
        }

        return db.rawQuery(sql, null);
    }

    // Walks the track point ids in pages of batchSize rows, querying the next page when one runs out.
    public LocationIterator iterateTrackPoints(final int trackId, long startPointId, final boolean reverse, LocationFactory locationFactory) {
        // A null factory is rejected up front, because next would otherwise fail on every step.
        if (locationFactory == null) {
            throw new IllegalArgumentException("locationFactory is null");
        }

        return new LocationIterator() {
            private Cursor cursor;
            // Id of the last point returned by next. It stays -1 until the first step, and advance
            // uses it to start the next page.
            private long lastSeenId = -1;
            {
                // The first page is queried when the iterator is built. A negative startPointId
                // starts with no id bound.
                cursor = queryCursor(startPointId);
            }


            // Closes the current page and queries the next one, starting one past lastSeenId in
            // the walking direction: after id 2000 forward the next page starts at 2001, and in
            // reverse at 1999. If nothing has been seen yet, -1 is passed through, which
            // re-queries with no bound.
            private boolean advance() {
                long nextId = lastSeenId;

                if (nextId!=-1) {
                    nextId+= reverse ? -1 : 1;
                }

                Log.d(TAG, "Advancing track point id: " + nextId);
                cursor.close();
                cursor = queryCursor(nextId);
                return cursor != null;
            }

            @Override
            public Location next() {
                if (cursor != null) {
                    // When the current page is exhausted, one more page is fetched and tried
                    // before giving up.
                    if (cursor.moveToNext() || (advance() && cursor.moveToNext())) {
                        lastSeenId = cursor.getLong(0);
                        Location l = locationFactory.createLocation();
                        // If the point row is gone, applyTrackPoint leaves the factory's Location
                        // as created.
                        TrackPoint t = loadTrackPoint(lastSeenId);
                        applyTrackPoint(t,l);
                        return l;
                    }
                    throw new NoSuchElementException();
                }
                throw new NoSuchElementException();

            }

            @Override
            public void close() {
                // Setting cursor to null makes later hasNext calls return false and next throw.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            @Override
            public boolean hasNext() {
                if (cursor == null) {
                    return false;
                }

                if (cursor.isAfterLast()) {
                    return false;
                }

                // On the last row, a page shorter than batchSize means the data has ended. A full
                // page may be followed by more rows, so the next page is fetched now. For example,
                // 2000 rows with batchSize 2000 trigger a query from the following id.
                if (cursor.isLast()) {
                    if (cursor.getCount() != batchSize) {
                        return false;
                    }
                    return advance() && !cursor.isAfterLast();
                }
                return true;
            }

            // The parameter shadows the field: the start id comes from the caller, either
            // startPointId or the id advance computes.
            private Cursor queryCursor(long lastSeenId) {
                return queryTrackPointIds(trackId, lastSeenId, batchSize, reverse);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Stamps the track with the current time and saves it together with its statistics through
     * updateTrack.
     */
    public void markTrackModified(Track t) {
        updateTrack(t, System.currentTimeMillis());
    }
}
