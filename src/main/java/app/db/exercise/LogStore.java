/*
 * Stores a diary of food and exercise entries in SQLite through ORMLite DAOs from the helper,
 * beside a table of per-day calorie and macronutrient totals and a table of deletion records. Each
 * create, update or delete of a diary entry is followed by rebuildAggregate for the affected day,
 * so the daily totals follow the entries. Deletions made with sync leave a deletion record, and
 * getLogsModifiedBetween merges these into the change list for a time window. Database failures
 * are caught and logged rather than thrown, so callers get empty lists, null, false or the
 * unchanged input instead.
 */
package app.db.exercise;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mobi.melvivex.calorix.model.bo.AggregateLog;
import mobi.melvivex.calorix.model.bo.DeletedLog;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;

public class LogStore {

    /**
     * Source of the DAOs and the raw SQLiteDatabase used throughout; it is set by the constructor
     * and not replaced here.
     */
    CalorixDatabaseHelper helper;
    protected String logTag = "LogDB";

    public LogStore(CalorixDatabaseHelper helper) {
        this.helper = helper;
    }


    /**
     * Returns deletion records whose deleted time lies in the half-open window [from, to); a query
     * failure is logged and yields an empty list.
     */
    private Collection<DeletedLog> queryDeletedLogs(long from, long to) {
        try {
            QueryBuilder<DeletedLog, Integer> qb = helper.getDeletedLogDao().queryBuilder();
            Where<DeletedLog, Integer> where = qb.where();
            where.ge("deleted", from).and().lt("deleted", to);
            return helper.getDeletedLogDao().query(qb.prepare());
        } catch (Exception e) {
            Log.e(logTag, "Couldnt get deleted logs", e);
            return new ArrayList<>();
        }
    }

    // Recomputes the aggregate totals for the day containing the given time.
    private void rebuildAggregate(long day) {
        // The day start comes from zeroing the time fields in the device's default time zone, so
        // 14:30 becomes 00:00 the same day. The end adds one calendar day rather than 24 hours, so
        // a day with a daylight-saving shift still runs from midnight to midnight.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        Date d = new Date(day);
        c.setTime(d);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);

        float cal, carb, fat, prot;
        cal = carb = fat = prot = (float) 0.0;

        long beginning = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_YEAR, 1);
        long end = c.getTimeInMillis();
        // Totals are summed again from all of the day's entries rather than adjusted by the
        // change, so the result does not depend on what changed; a day with no entries gives zero
        // for all four values.
        for (DiaryEntry s : getLogsForDay(new Date(beginning))) {
            cal += s.getCalories();
            carb += s.getCarbohydrate();
            fat += s.getFat();
            prot += s.getProtein();
        }
        Collection<AggregateLog> c1 = getAggregateLogs(beginning, end);
        // On success the day ends with exactly one aggregate row. No row leads to an insert, one
        // row is updated in place, and several rows are all deleted and replaced by a single new
        // row dated at the day start.
        if (c1 != null && c1.size() > 0) {
            if (c1.size() == 1) {
                AggregateLog ag = c1.iterator().next();
                ag.setCalories(cal);
                ag.setCarbohydrate(carb);
                ag.setFat(fat);
                ag.setProtein(prot);
                updateAggregateLog(ag);
            } else {
                for (AggregateLog a : c1) {
                    deleteAggregateLog(a);
                }
                AggregateLog newAg = new AggregateLog();
                newAg.setDate(beginning);
                newAg.setCalories(cal);
                newAg.setCarbohydrate(carb);
                newAg.setFat(fat);
                newAg.setProtein(prot);
                saveAggregateLog(newAg);
            }
        } else {
            AggregateLog newAg = new AggregateLog();
            newAg.setDate(beginning);
            newAg.setCalories(cal);
            newAg.setCarbohydrate(carb);
            newAg.setFat(fat);
            newAg.setProtein(prot);
            saveAggregateLog(newAg);
        }
    }

    /**
     * Removes diary entries and aggregate rows dated strictly before the cutoff in milliseconds;
     * deletion records are kept. The two statements run separately, so if the second fails the
     * first stays applied.
     */
    public void clearLogsBefore(long date) {
        try {
            helper.getDatabase().execSQL("DELETE FROM log where date<" + date);
            helper.getDatabase().execSQL("DELETE FROM aggregate_log where date<" + date);
        } catch (Exception e) {
            Log.e(logTag, "Couldnt clear logs", e);
        }
    }

    public void clearDeletedLogsBefore(long date) {
        try {
            helper.getDatabase().execSQL("DELETE FROM deleted_log where deleted<" + date);
        } catch (Exception e) {
            Log.e(logTag, "Couldnt clearupdeletedlogs log", e);
        }
    }


    public void deleteAggregateLog(AggregateLog l) {
        try {
            helper.getAggregateLogDao().delete(l);
        } catch (Exception e) {
            Log.e(logTag, "Couldnt delete aggregate log", e);
        }
    }

    /**
     * Empties the aggregate table outright; nothing here fills a day's row again until an entry on
     * that day is saved, updated or deleted.
     */
    public void clearAggregateLogs() {
        try {
            helper.getDatabase().execSQL("DELETE FROM aggregate_log");

        } catch (Exception e) {
            Log.e(logTag, "Couldnt delete all aggregate logs log", e);
        }
    }

    public void clearDeletedLogs() {
        try {
            helper.getDatabase().execSQL("DELETE FROM deleted_log");

        } catch (Exception e) {
            Log.e(logTag, "Couldnt delete all deleted logs log", e);
        }
    }

    public void clearAllLogs() {
        try {
            helper.getDatabase().execSQL("DELETE FROM log");

        } catch (Exception e) {
            Log.e(logTag, "Couldnt delete all logs", e);
        }
    }

    /**
     * The row is deleted before the rebuild, so the day is summed without it. With sync set, a
     * deletion record holding the entry's created value and the current time is stored so
     * getLogsModifiedBetween can report the removal; removeLog always passes true.
     */
    public void deleteLog(DiaryEntry l, boolean sync) {
        try {
            helper.getDiaryEntryDao().delete(l);
            rebuildAggregate(l.getDate());
            if (sync) {
                DeletedLog dl = new DeletedLog();
                dl.setCreated(l.getCreated());
                dl.setDeleted(System.currentTimeMillis());
                helper.getDeletedLogDao().createOrUpdate(dl);
            }

        } catch (Exception e) {
            Log.e(logTag, "Couldnt delete log", e);
        }
    }

    public List<AggregateLog> getAggregateLogs(long start, long end) {
        // Non-positive bounds mean open-ended: start becomes 1 and end a far-future time, so
        // passing 0, 0 returns all aggregates in ascending date order. The range is half-open,
        // [start, end).
        if (start <= 0) start = 1;
        if (end <= 0) end = new Date(2200, 1, 1).getTime();

        List<AggregateLog> res = new ArrayList<>();
        try {
            QueryBuilder<AggregateLog, Integer> qb = helper.getAggregateLogDao().queryBuilder();
            qb.orderBy("date", true);
            Where<AggregateLog, Integer> where = qb.where();
            where.ge("date", start).and().lt("date", end);
            PreparedQuery<AggregateLog> pq = qb.prepare();
            res = helper.getAggregateLogDao().query(pq);
        } catch (Exception e) {
            Log.e(logTag, "Couldnt get aggregate logs", e);
        }
        return res;
    }

    /**
     * Looks up an entry by primary key; null comes back when no row matches or on error.
     */
    public DiaryEntry getLogById(int id) {
        try {
            return helper.getDiaryEntryDao().queryForId(id);
        } catch (Exception e) {
            Log.e(logTag, "Couldnt get log", e);
            return null;
        }
    }

    public long getLogStartDate() {
        try {
            QueryBuilder<DiaryEntry, Integer> qb = helper.getDiaryEntryDao().queryBuilder();
            qb.orderBy("date", true);
            // Loads all entries in ascending date order only to read the earliest one.
            List<DiaryEntry> res = helper.getDiaryEntryDao().query(qb.prepare());
            // Turns the retention setting in days into milliseconds; a setting of 30 gives 30 ×
            // 86,400,000 = 2,592,000,000 ms, and the long literal keeps the product in long
            // arithmetic.
            long trimLog = UserProfile.getInstance().getTrimLog() * 1000L * 3600 * 24;

            if (res != null && res.size() > 0) {
                long res1 = res.get(0).getDate();
                long actual = System.currentTimeMillis();
                // Clamps the earliest entry date so the result is never older than now minus the
                // retention window; with 30 days and an entry 45 days old, the result is now minus
                // 30 days.
                if (res1 <= actual - trimLog) {
                    res1 = actual - trimLog;
                }
                return res1;

            } else {
                // With no entries the start is just now minus the window; the Calendar round trip
                // leaves that value unchanged.
                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                long actual = (c.getTimeInMillis()) - trimLog;
                c.setTimeInMillis(actual);
                return c.getTimeInMillis();
            }
        } catch (Exception e) {
            Log.e(logTag, "Couldnt get log beginning date", e);
            // On error the current time is returned as the start.
            return new Date().getTime();
        }
    }

    /**
     * Finds the entry whose created value, set as the guid by saveLog, equals the argument. If
     * several match, the first row from the query is used, and null is returned when none match or
     * on error.
     */
    public DiaryEntry getLogByCreated(long guid) {
        try {
            QueryBuilder<DiaryEntry, Integer> qb = helper.getDiaryEntryDao().queryBuilder();
            Where<DiaryEntry, Integer> where = qb.where();
            where.eq("created", guid);
            List<DiaryEntry> res = helper.getDiaryEntryDao().query(qb.prepare());
            return (res.size() > 0) ? res.get(0) : null;

        } catch (Exception e) {
            Log.e(logTag, "Couldnt get  log by guid", e);
            return null;
        }
    }

    // Deleted logs are returned as entries carrying only their created value and modified == -1.
    public Collection<DiaryEntry> getLogsModifiedBetween(long start, long end) {
        try {
            QueryBuilder<DiaryEntry, Integer> qb = helper.getDiaryEntryDao().queryBuilder();
            Where<DiaryEntry, Integer> where = qb.where();
            where.ge("modified", start).and().lt("modified", end);
            List<DiaryEntry> result = helper.getDiaryEntryDao().query(qb.prepare());
            Collection<DeletedLog> del = queryDeletedLogs(start, end);
            for (DeletedLog dl : del) {
                DiaryEntry l = new DiaryEntry();
                l.setCreated(dl.getCreated());
                l.setModified(-1);
                // Placeholders are appended to the same result list, so callers tell them apart
                // from real entries by modified == -1.
                result.add(l);
            }
            return result;
        } catch (Exception e) {
            Log.e(logTag, "Couldnt get logs", e);
            return new ArrayList<>();
        }
    }


    /**
     * Returns entries dated within the local calendar day that contains the given date, with the
     * same midnight-to-midnight bounds as rebuildAggregate; an error yields an empty list.
     */
    public Collection<DiaryEntry> getLogsForDay(Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTime(date);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        long beginning = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_YEAR, 1);
        long end = c.getTimeInMillis();
        try {
            QueryBuilder<DiaryEntry, Integer> qb = helper.getDiaryEntryDao().queryBuilder();
            Where<DiaryEntry, Integer> where = qb.where();
            where.ge("date", beginning).and().lt("date", end);
            return helper.getDiaryEntryDao().query(qb.prepare());
        } catch (Exception e) {
            Log.e(logTag, "Couldnt get logs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Filters on created time in [start, end) and on foodGUID beginning with the prefix through a
     * SQL LIKE pattern; for example the prefix exe: matches only exercise keys.
     */
    public Collection<DiaryEntry> getLogsByGuidPrefix(long start, long end, String prefix) {
        try {
            QueryBuilder<DiaryEntry, Integer> qb = helper.getDiaryEntryDao().queryBuilder();
            Where<DiaryEntry, Integer> where = qb.where();
            where.ge("created", start).and().lt("created", end).and().like("foodGUID", prefix + "%");
            return helper.getDiaryEntryDao().query(qb.prepare());
        } catch (Exception e) {
            Log.e(logTag, "Couldnt get logs by guid prefix", e);
            return new ArrayList<>();
        }
    }

    /**
     * Sorting by modified in descending order puts the most recently edited entry for this food
     * key first; null means no entry has the key or the query failed.
     */
    public DiaryEntry getPreviousLogByFood(String key) {
        try {
            QueryBuilder<DiaryEntry, Integer> qb = helper.getDiaryEntryDao().queryBuilder();
            Where<DiaryEntry, Integer> where = qb.where();
            where.eq("foodGUID", key);
            qb.orderBy("modified", false);
            List<DiaryEntry> res = helper.getDiaryEntryDao().query(qb.prepare());
            return (res.size() > 0) ? res.get(0) : null;

        } catch (Exception e) {
            Log.e(logTag, "Couldnt get previous log", e);
            return null;
        }
    }

    public List<NamedItem> getRecentFood(int offset, int limit) {
        ArrayList<NamedItem> res = new ArrayList<>();
        Cursor c = null;
        try {
            helper.getDiaryEntryDao();
            SQLiteDatabase db = helper.getDatabase();
            CalorixApplication app = CalorixApplication.getInstance();
            // Groups entries by food key, quantity and weight measure so each distinct serving
            // appears once, ordered by date descending; SQLite reads LIMIT a , b as offset a then
            // count b, which gives paging.
            c = db.rawQuery("SELECT id,foodGUID  FROM log GROUP BY foodGUID, qty, weightMeasure ORDER BY DATE DESC" + " LIMIT " + offset + " , " + limit, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String guid = c.getString(c.getColumnIndex("foodGUID"));
                    if (guid != null) {
                        // Keys starting with "exe:" refer to exercises, all others to foods
                        if (!(guid.indexOf("exe:") == 0)) {
                            FoodInfo f = app.getFoodByKey(guid);
                            // Keys that no longer resolve to a food or exercise are skipped, so a
                            // page can hold fewer items than limit.
                            if (f != null) {
                                mobi.melvivex.calorix.model.bo.inmemory.DiaryEntry log = new mobi.melvivex.calorix.model.bo.inmemory.DiaryEntry();
                                log.setFood(f);
                                // The full stored entry is loaded again by the id taken from the
                                // grouped row.
                                log.setLog(getLogById(c.getInt(c.getColumnIndex("id"))));
                                res.add(log);
                            }
                        } else {
                            CalorieItem exe = CalorixApplication.getInstance().getExerciseById(guid);
                            if (exe != null) {
                                mobi.melvivex.calorix.model.bo.inmemory.DiaryEntry log = new mobi.melvivex.calorix.model.bo.inmemory.DiaryEntry();
                                log.setExercise(exe);
                                log.setLog(getLogById(c.getInt(c.getColumnIndex("id"))));
                                res.add(log);
                            }
                        }
                    }
                } while (c.moveToNext());

            }
            return res;
        } catch (Exception e) {
            Log.e(logTag, "Couldnt get recent food", e);
            return new ArrayList<>();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null) c.close();
        }

    }

    /**
     * True only when at least one diary entry exists; a query failure also gives false.
     */
    public boolean isInitialized() {
        try {
            Dao<DiaryEntry, Integer> dao = helper.getDiaryEntryDao();
            if (dao.countOf() > 0) return true;

        } catch (SQLException e) {
            Log.e(logTag, "Couldnt get initialized status", e);

        }
        return false;
    }

    /**
     * Inserts a new aggregate row and returns the same object; on failure the error is logged and
     * the object is still returned.
     */
    public AggregateLog saveAggregateLog(AggregateLog log) {
        try {
            helper.getAggregateLogDao().create(log);
        } catch (Exception e) {
            Log.e(logTag, "Couldnt save aggregate log log", e);
        }
        return log;
    }

    /**
     * The created value serves as the entry's guid for getLogByCreated and for deletion records,
     * and the aggregate for the entry's day is rebuilt after the insert. If the insert fails, the
     * rebuild is skipped and the object is still returned.
     */
    public DiaryEntry saveLog(DiaryEntry log, long guid, long modified) {
        try {
            log.setCreated(guid);
            log.setModified(modified);
            helper.getDiaryEntryDao().create(log);
            rebuildAggregate(log.getDate());
        } catch (Exception e) {
            Log.e(logTag, "Couldnt save log", e);
        }
        return log;
    }

    public void updateAggregateLog(AggregateLog log) {
        try {
            helper.getAggregateLogDao().update(log);
        } catch (Exception e) {
            Log.e(logTag, "Couldnt update aggreagate log", e);
        }
    }

    public void updateLog(DiaryEntry log, long modified) {
        try {
            log.setModified(modified);
            // The stored copy must be read before update overwrites it, because its date is the
            // only record of the day the entry belonged to.
            DiaryEntry ol = helper.getDiaryEntryDao().queryForId(log.getId());
            // If the entry moved to another day, that day's aggregate must be rebuilt too
            Long od = null;
            if (ol != null && ol.getDate() != log.getDate()) od = ol.getDate();
            helper.getDiaryEntryDao().update(log);
            rebuildAggregate(log.getDate());
            // Rebuilding the old day removes the entry's share from that day's totals. A time
            // change within the same day also passes the date check, and then the same day is
            // simply summed again.
            if (od != null) rebuildAggregate(od);
        } catch (Exception e) {
            Log.e(logTag, "Couldnt update log", e);
        }
    }

    public void removeLog(DiaryEntry l) {
        deleteLog(l, true);
    }

    /**
     * Sets both created and modified to the current time, so a new entry's guid is its creation
     * time in milliseconds.
     */
    public DiaryEntry createLog(DiaryEntry log) {
        return saveLog(log, System.currentTimeMillis(), System.currentTimeMillis());
    }

    /**
     * Stamps the edit with the current time as modified, so getLogsModifiedBetween returns it for
     * any window that covers now.
     */
    public void updateLogNow(DiaryEntry log) {
        updateLog(log, System.currentTimeMillis());
    }

}
