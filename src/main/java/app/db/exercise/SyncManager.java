/*
 * Keeps the local diary database in step with the web service and Google Fit, and also handles
 * push registration and food search. runSync is the entry point. It may flush local tables on a
 * first sync, trims old logs and optionally imports Fit weight and activity. It then runs
 * syncDataWithServer, syncProfile and syncChats on three threads and joins them. Each sync step
 * reads a per-table last-sync time from UserProfile, sends local items, merges the server's reply
 * and stores a new time, reporting failures through the shared syncError field. searchFoods pages
 * through a SQLite full-text table and then a Lucene index.
 */
package app.db.exercise;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.Exercise;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.KeyValueRecord;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.DisplayUtils;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;
import mobi.melvivex.calorix.util.sync.builder.BookmarkBuilder;
import mobi.melvivex.calorix.util.sync.builder.LogBuilder;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

    /**
     * Created lazily by the first background task of registerDevice or unregisterDevice that needs
     * it, and reused afterwards.
     */
    GoogleCloudMessaging gcmClient;
    /**
     * Written only in registerDevice's background task, where it is sent to the server and then
     * saved in preferences.
     */
    String registrationId;

    /**
     * Supplies resources, preferences, package data and activity launching to every instance
     * method; Fit activity names, meal labels and error texts are all read through it.
     */
    Context context;

    /**
     * Shared by the Fit step and the three sync threads of runSync; each failure overwrites it, so
     * after the joins only the last recorded error is rethrown. runSync resets it to null on each
     * run before any sync step.
     */
    Throwable syncError;

    /**
     * Built anew in runSync when Google Fit is enabled and read by syncGoogleFit, so syncGoogleFit
     * must run only after runSync has connected it; runSync disconnects it in a finally block.
     */
    GoogleApiClient fitClient;

    public SyncManager(Context context) {
        this.context = context;
    }

    /**
     * Wipes the local stores before a forced first download (runSync calls it only when force is
     * set and registrationType is 0), so the server's full copy replaces local data instead of
     * merging with it. Root contents and top-level folders go first, then nutrient settings, all
     * three kinds of logs, profile properties, daily-needs settings and chat messages. Any failure
     * is logged and stops the remaining steps without propagating, so a flush can end part way.
     */
    private void flushInternalData() throws SQLException {
        try {
            FoodRepository repository = CalorixApplication.getInstance().createMyDb();
            repository.clearStats();

            // The empty name addresses the root; its direct contents are deleted here and the
            // top-level folders in the loop below.
            repository.deleteContents(repository.findByName(""));
            List<Folder> folders = repository.listDirectChildren("");
            for (Folder folder : folders) {
                repository.deleteFolder(folder);
            }
            repository.clearNutrientSettings();

            LogStore logRegistry = CalorixApplication.getInstance().getLogStore();
            logRegistry.clearAggregateLogs();
            logRegistry.clearAllLogs();
            logRegistry.clearDeletedLogs();

            UserProfile.getInstance().removeAllProperties();

            StatsRepository statsRepository =
                    CalorixApplication.getInstance().getNutrientSettingsDb();
            statsRepository.deleteAll();

            CalorixApplication.getInstance().getMessageStore().clearAll();
        } catch (Exception ex) {
            Log.e("CalorixClient", "Couldn't flush internal data", ex);
        }
    }

    /**
     * Returns the installed versionCode, or 1 when the package lookup fails; since
     * getSavedVersionCode defaults to 0, a code that was never saved always counts as outdated in
     * isVersionCurrent.
     */
    public static int getAppVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 1;
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return versionCode;
    }

    /**
     * Reads raw activity segments between start and end in milliseconds; syncGoogleFit uses it for
     * its second read, whose data points carry Field.FIELD_ACTIVITY.
     */
    private DataReadRequest buildWeightRequest(long start, long end) {
        return new DataReadRequest.Builder()
                .read(DataType.TYPE_ACTIVITY_SEGMENT)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Requests the weight summary aggregate, one bucket per day, over the given millisecond range;
     * syncGoogleFit scans it for the newest weight reading.
     */
    private DataReadRequest buildActivityRequest(long start, long end) {
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_WEIGHT, DataType.AGGREGATE_WEIGHT_SUMMARY)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Imports the last four weeks of Google Fit data into the diary. The newest weight summary is
     * stored in the profile when it is newer than the stored value. Every qualifying activity
     * segment then creates or updates a diary entry whose GUID is "fit:" plus its start time. Fit
     * entries in the window with no matching segment are removed. Each of the two reads blocks for
     * up to 20 seconds, and fitClient must already be connected.
     */
    private void syncGoogleFit() throws WSError, Exception {
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);
        long to = cal.getTimeInMillis();
        // Together with last, tracks the reading with the latest end time seen so far; last stays
        // 0 when no weight summary point arrives, which skips the profile update below.
        float weight = 0;
        long last = 0L;

        //last four weeks
        cal.add(Calendar.WEEK_OF_YEAR, -4);
        long from = cal.getTimeInMillis();

        DataReadRequest readRequest = buildActivityRequest(from, to);

        // Blocks this thread for up to 20 seconds for the daily weight summary; aggregated points
        // arrive inside buckets.
        DataReadResult activityResult = (DataReadResult) Fitness.HistoryApi.readData(fitClient, readRequest).await(20L, TimeUnit.SECONDS);

        // An aggregated read normally returns buckets; the else branch covers a result that
        // carries plain data sets instead and applies the same newest-point rule to them.
        if (activityResult.getBuckets().size() > 0) {
            for (Bucket bucket : activityResult.getBuckets()) {
                for (DataSet dataSet : bucket.getDataSets()) {
                    for (DataPoint dp : dataSet.getDataPoints()) {

                        if ("com.google.weight.summary".equals(dp.getDataType().getName())) {
                            long point = dp.getEndTime(TimeUnit.MILLISECONDS);
                            // Strictly greater, so among points with equal end times the first one
                            // met wins; e.g. end times 100, 300, 300 keep the value of the first
                            // point ending at 300.
                            if (point > last) {
                                last = point;

                                // only the first field of the summary is taken
                                Iterator<Field> fields = dp.getDataType().getFields().iterator();
                                if (fields.hasNext()) {
                                    weight = dp.getValue(fields.next()).asFloat();
                                }
                            }
                        }
                    }
                }
            }
        } else {

            if (activityResult.getDataSets().size() > 0) {

                for (DataSet dataSet : activityResult.getDataSets()) {
                    for (DataPoint dp : dataSet.getDataPoints()) {
                        if ("com.google.weight.summary".equals(dp.getDataType().getName())) {
                            long point = dp.getEndTime(TimeUnit.MILLISECONDS);
                            if (point > last) {
                                last = point;

                                Iterator<Field> fields = dp.getDataType().getFields().iterator();
                                if (fields.hasNext()) {
                                    weight = dp.getValue(fields.next()).asFloat();
                                }
                            }
                        }
                    }
                }
            }
        }

        UserProfile p = UserProfile.getInstance();

        // Only a reading newer than the modification time already recorded for key p_p_11 is
        // stored, so repeated syncs with no new Fit reading leave the profile unchanged. The
        // record carries the Fit end time as its modified time. The body measurement of type 11 is
        // stamped with the current time and takes p.getWeight() after the preferences are stored.
        if (last > 0 && last > p.getKeyModified("p_p_11")) {
            KeyValueRecord r = new KeyValueRecord();
            r.setKey("p_p_11");
            r.setModified(last);
            r.setValue(weight);
            List<KeyValueRecord> properties = new ArrayList<>(1);
            properties.add(r);
            p.storePreferences(properties);
            FoodRepository repo = CalorixApplication.getInstance().createMyDb();
            BodyMeasurement bm = new BodyMeasurement();
            bm.setDate(System.currentTimeMillis());
            bm.setType((byte) 11);
            bm.setValue(p.getWeight());

            // A failed insert is only logged; the preference stored above is kept.
            try {
                repo.createEntry(bm);
            } catch (SQLException ex) {
                Log.e("CalorixClient", ex.toString());
            }
        }

        // The calorie calculation below uses the profile weight, falling back to 50 when it is
        // zero or negative, so it always works with a positive weight.
        weight = p.getWeight();

        if (weight <= 0) {
            weight = 50; //assume average weight
        }

        LogStore registry = CalorixApplication.getInstance().getLogStore();

        // Maps the created time of each existing Fit entry in the window to the entry; matched
        // entries are removed as segments are processed, and whatever remains at the end is
        // deleted.
        Map<Long, DiaryEntry> existingEntries = new HashMap<>();

        for (DiaryEntry entry : registry.getLogsByGuidPrefix(from,
                to,
                "fit:")) {
            existingEntries.put(entry.getCreated(), entry);
        }

        // Both resource arrays are indexed by the Fit activity code: the first gives the local
        // exercise number looked up as "exe:" plus that number, the second the display name.
        int googleFitActivityNumbers[] = context.getResources().getIntArray(R.array.google_fit_activity_map);
        String googleFitActivityNames[] = context.getResources().getStringArray(R.array.google_fit_activity_name);

        DataReadRequest weightRequest = buildWeightRequest(from, to);
        // Blocks up to 20 seconds for the activity segments over the same four weeks; their data
        // sets are read directly, without buckets.
        DataReadResult weightResult = (DataReadResult) Fitness.HistoryApi.readData(fitClient, weightRequest).await(20L, TimeUnit.SECONDS);

        //process activity data
        for (DataSet dataSet : weightResult.getDataSets()) {
            for (DataPoint dp : dataSet.getDataPoints()) {
                int ai = dp.getValue(Field.FIELD_ACTIVITY).asInt();
                long from_time = dp.getStartTime(TimeUnit.MILLISECONDS);
                long to_time = dp.getEndTime(TimeUnit.MILLISECONDS);
                // Whole minutes by integer division; e.g. a segment from 10:00:00 to 10:45:30
                // spans 2,730,000 ms, which gives 45.
                long duration = ((to_time - from_time) / 1000 / 60);
                // Codes 0, 3 and 4, codes at or beyond the mapping array's length and segments of
                // one whole minute or less are ignored, so only segments of at least 2 minutes are
                // logged. An existing entry whose segment is filtered out stays in existingEntries
                // and is deleted after the loop.
                if (ai != 0 && ai != 3 && ai != 4 && ai < googleFitActivityNumbers.length && duration > 1) {
                    String activityName = "unknown";
                    if (ai < googleFitActivityNames.length) {
                        activityName = googleFitActivityNames[ai];
                    }
                    // Entries are matched only by start time, which is also their created time and
                    // part of their GUID, so a segment keeps the same diary entry across syncs.
                    DiaryEntry entry = existingEntries.get(from_time);
                    boolean isNew = entry == null ? true : false;
                    if (isNew) {
                        entry = new DiaryEntry();
                        entry.setCreated(from_time);
                        entry.setDate(from_time);

                    }
                    entry.setMeal(context.getResources().getString(R.string.google_fit_meal));
                    entry.setName(activityName);
                    // The "fit:" prefix set here is what getLogsByGuidPrefix finds on later runs
                    // when building existingEntries.
                    entry.setFoodGUID("fit:" + from_time);
                    entry.setMeasure(5);
                    entry.setQty(duration);

                    int activityId = googleFitActivityNumbers[ai];

                    // When no exercise is found the segment is skipped; an existing entry for it
                    // then stays in existingEntries and is removed after the loop.
                    CalorieItem item = CalorixApplication.getInstance().getExerciseById("exe:" + activityId);
                    if (item == null) {
                        continue;
                    }

                    // Minutes times the exercise's calorie value times body weight, divided by
                    // 10000; e.g. 30 minutes, a calorie value of 50 and a weight of 70 give 30 ×
                    // 50 × 70 / 10000 = 10.5.
                    float calories = duration * item.getCalories() * weight / 10000;

                    // New entries are saved with the segment start as created time and now as
                    // modified time; existing ones are written only when the computed calories
                    // differ, so unchanged entries are not touched on every sync.
                    if (isNew) {
                        entry.setCalories(calories);
                        registry.saveLog(entry, from_time, System.currentTimeMillis());
                    } else {
                        if (entry.getCalories() != calories) {
                            entry.setCalories(calories);
                            registry.updateLogNow(entry);
                        }
                        existingEntries.remove(entry.getCreated());
                    }
                }
            }
        }

        // What remains are Fit entries in the four-week window that no accepted segment matched,
        // such as segments Fit no longer returns or whose exercise lookup failed.
        for (DiaryEntry entry : existingEntries.values()) {
            registry.removeLog(entry);
        }
    }

    /**
     * Syncs folders, bookmarks, foods and diary logs in that order, one round trip each. Each
     * table reads its stored last-sync time, captures currentSync, sends local items, merges the
     * server's list and saves currentSync, so edits made during a round trip fall into the next
     * window. With force and registrationType 0 empty lists are sent; with force and
     * registrationType 1 local data is sent but the reply is not applied. Server items match local
     * ones by created time, and a modified time of -1 marks a deletion.
     */
    private void syncDataWithServer(final CalorixWebApi webApi, final String token, boolean force, int registrationType, long timeDelta) throws WSError, Exception {
        UserProfile profile = UserProfile.getInstance();
        long lastSync = 0;
        long currentSync = 0;

        lastSync = profile.getLastTimeSync(SyncManager.FOLDER_TABLE);
        currentSync = System.currentTimeMillis();

        //get all Folder names with Modified attribute
        FoodRepository repo = CalorixApplication.getInstance().createMyDb();

        long start = System.currentTimeMillis();

        // == binds tighter than &, so this reads force & (registrationType == 0), as in every list
        // below. Otherwise the folders from findModifiedBetween(1, currentSync) are sent, using 1
        // rather than lastSync as the lower bound.
        List<Folder> folders = force & registrationType == 0 ?
                new ArrayList<Folder>() :
                repo.findModifiedBetween(1, currentSync);

        Log.d("CalorixClient", "Sending folders (" + folders.size() + ")");

        // The server receives the local folders with the lastSync..currentSync window and the
        // registration type, and returns the folder list merged below.
        List<Folder> serverFolders = webApi.syncFolders(folders, lastSync, currentSync, token, registrationType);

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");

        Log.d("CalorixClient", "Parsing server folders(" + serverFolders.size() + ")");

        start = System.currentTimeMillis();

        // The reply is merged unless this is a forced sync of type 1. A server folder that is
        // unknown locally and not deleted is created at the root with the server's created and
        // modified times. A known one marked -1 is deleted, and any other known one takes the
        // server's name and modified time.
        if (!force || registrationType != 1) {

            Map<Long, Folder> existingFolders = new HashMap<>();
            for (Folder f : folders) {
                existingFolders.put(f.getCreated(), f);
            }

            for (Folder serverFolder : serverFolders) {
                Folder existingFolder = existingFolders.get(serverFolder.getCreated());
                if (existingFolder == null) {
                    if (serverFolder.getModified() != -1) {
                        repo.createFolderAt("", serverFolder.getName(), serverFolder.getCreated(), serverFolder.getModified());
                    }
                } else if (serverFolder.getModified() == -1) {
                    repo.deleteFolder(existingFolder);
                    folders.remove(existingFolder);
                    existingFolders.remove(existingFolder);
                } else {
                    existingFolders.remove(existingFolder);
                    existingFolder.setName(serverFolder.getName());
                    repo.updateFolderAt(existingFolder, serverFolder.getModified());
                }
            }
        }

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");


        // Stored only after the merge, so if syncFolders or the merge throws, the same folder
        // window is sent again next run; runSync also treats a stored 0 here as a first sync.
        profile.setLastTimeSync(SyncManager.FOLDER_TABLE, currentSync);

        lastSync = profile.getLastTimeSync(SyncManager.BOOKMARK_TABLE);
        currentSync = System.currentTimeMillis();

        start = System.currentTimeMillis();

        // Every bookmark from listAllNotes is sent, independent of lastSync.
        List<Bookmark> notes = force & registrationType == 0 ?
                new ArrayList<Bookmark>() :
                repo.listAllNotes();

        Log.d("CalorixClient", "Sending bookmarks (" + notes.size() + ")");

        List<Bookmark> serverNotes = webApi.syncBookmarks(notes, lastSync, currentSync, token, registrationType);

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");

        Log.d("CalorixClient", "Parsing server bookmarks(" + serverNotes.size() + ")");

        start = System.currentTimeMillis();

        // Same matching as for folders. Bookmarks of type 3 are read as BookmarkAndFood: on
        // creation the attached foreign food is stored before the bookmark. On deletion or update,
        // the foreign food named by the local bookmark's target is deleted, and on update the
        // server's copy is stored in its place.
        if (serverNotes.size() > 0 && (!force || registrationType != 1)) {

            Map<Long, Bookmark> existingNotes = new HashMap<>();
            for (Bookmark f : notes) {
                existingNotes.put(f.getCreated(), f);
            }

            for (Bookmark serverNote : serverNotes) {
                Bookmark existingNote = existingNotes.get(serverNote.getCreated());
                if (existingNote == null) {
                    if (serverNote.getModified() != -1) {
                        // The parent is looked up by the server's folder id and handed to
                        // createNoteAt as it comes back.
                        mobi.melvivex.calorix.model.bo.Folder parent = repo.findFolderById(serverNote.getFolder());
                        if (serverNote.getType() == 3) {
                            BookmarkBuilder.BookmarkAndFood more = (BookmarkBuilder.BookmarkAndFood) serverNote;
                            if (more.getForeignFood() != null) {
                                repo.createForeignFood(more.getForeignFood());
                            }
                        }
                        repo.createNoteAt(serverNote, parent, serverNote.getCreated(), serverNote.getModified());
                    }
                } else if (serverNote.getModified() == -1) {
                    if (serverNote.getType() == 3) {
                        repo.deleteForeignFood(existingNote.getTarget());
                    }
                    repo.deleteNote(existingNote);
                    folders.remove(existingNote);
                    existingNotes.remove(existingNote);
                } else {

                    if (serverNote.getType() == 3) {
                        repo.deleteForeignFood(existingNote.getTarget());
                        BookmarkBuilder.BookmarkAndFood more = (BookmarkBuilder.BookmarkAndFood) serverNote;
                        repo.createForeignFood(more.getForeignFood());
                    }
                    existingNotes.remove(existingNote);
                    existingNote.setName(serverNote.getName());
                    existingNote.setFolder(serverNote.getFolder());
                    existingNote.setTarget(serverNote.getTarget());
                    repo.updateNoteAt(existingNote, serverNote.getModified());
                }
            }
        }

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");

        profile.setLastTimeSync(SyncManager.BOOKMARK_TABLE, currentSync);

        start = System.currentTimeMillis();

        lastSync = profile.getLastTimeSync(FOOD_TABLE);
        currentSync = System.currentTimeMillis();
        // Sends every food that listFoodsModifiedBetween returns between 0 and now, again
        // independent of lastSync.
        List<mobi.melvivex.calorix.model.bo.Food> foods =
                (force & registrationType == 0) ?
                        new ArrayList<mobi.melvivex.calorix.model.bo.Food>() :
                        repo.listFoodsModifiedBetween(0, currentSync);


        //upload images
        for (mobi.melvivex.calorix.model.bo.Food food : foods) {

            // Runs before syncFoods so the foods sent already carry their server avatar id. Only
            // foods with a non-empty picture URI and an avatar id of 0 or below are uploaded,
            // after decoding the picture with the limit 1024.
            if (food.getPicture() != null && food.getPicture().length() > 0 && food.getAvatar() <= 0) {
                Log.d("CalorixClient", "Uploading " + food.getPicture());

                Bitmap bmp = null;
                try {
                    bmp = DisplayUtils.decodeSampledBitmap(context, Uri.parse(food.getPicture()), 1024);
                } catch (Throwable th) {
                    // picture could not be decoded, nothing is uploaded
                }
                if (bmp != null) {
                    JSONObject res = webApi.uploadAvatar(bmp, true, token);
                    food.setAvatar(res.getInt("avatar_id"));
                    Log.d("CalorixClient", "Uploaded " + res.get("src") + ", avatar " + res.getInt("avatar_id"));
                }
                // Saved with the food's existing modified time rather than the current time; this
                // also runs when decoding failed and no avatar was set.
                repo.updateFoodAt(food, food.getModified());

                // Recycled only after the upload and the save, since uploadAvatar reads the
                // bitmap.
                if (bmp != null) {
                    bmp.recycle();
                }
            }
        }

        Log.d("CalorixClient", "Sending foods (" + foods.size() + ")");

        List<mobi.melvivex.calorix.model.bo.Food> serverFoods = webApi.syncFoods(foods, lastSync, currentSync, token, registrationType);

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");

        start = System.currentTimeMillis();

        Log.d("CalorixClient", "Parsing server foods(" + serverFoods.size() + ")");

        // Same matching by created time as for folders. An update copies name, folder, barcode,
        // nutrient values, measure and weight measures from the server. When the avatar id
        // differs, the local picture path is cleared so the food no longer points at a local
        // image.
        if (serverFoods.size() > 0 && (!force || registrationType != 1)) {

            Map<Long, mobi.melvivex.calorix.model.bo.Food> existingFoods = new HashMap<>();

            for (mobi.melvivex.calorix.model.bo.Food f : foods) {
                existingFoods.put(f.getCreated(), f);
            }

            for (mobi.melvivex.calorix.model.bo.Food serverFood : serverFoods) {

                mobi.melvivex.calorix.model.bo.Food existingFood = existingFoods.get(serverFood.getCreated());
                if (existingFood == null) {
                    if (serverFood.getModified() != -1) {
                        Folder folder = repo.findFolderById(serverFood.getFolder());
                        repo.createFoodAt(serverFood, folder, serverFood.getCreated(), serverFood.getModified());
                    }
                } else if (serverFood.getModified() == -1) {
                    repo.deleteFood(existingFood);
                    foods.remove(existingFood);
                    existingFoods.remove(existingFood);

                } else {

                    existingFoods.remove(existingFood);
                    existingFood.setName(serverFood.getName());
                    existingFood.setFolder(serverFood.getFolder());
                    existingFood.setBarcode(serverFood.getBarcode());

                    existingFood.setCalories(serverFood.getCalories());
                    existingFood.setCarbohydrate(serverFood.getCarbohydrate());
                    existingFood.setFat(serverFood.getFat());
                    existingFood.setMeasure(serverFood.getMeasure());
                    existingFood.setProtein(serverFood.getProtein());
                    existingFood.setWeightMeasures(serverFood.getWeightMeasures());

                    if (existingFood.getAvatar() !=
                            serverFood.getAvatar()) {
                        existingFood.setAvatar(serverFood.getAvatar());
                        existingFood.setPicture(null);
                    }
                    repo.updateFoodAt(existingFood, serverFood.getModified());
                }
            }
        }

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");

        profile.setLastTimeSync(FOOD_TABLE, currentSync);

        start = System.currentTimeMillis();

        lastSync = profile.getLastTimeSync(DIARY_TABLE);
        currentSync = System.currentTimeMillis();

        LogStore registry = CalorixApplication.getInstance().getLogStore();

        long to = System.currentTimeMillis();

        // The trim window in milliseconds, taking getTrimLog as days; e.g. 30 days gives 30 ×
        // 86,400,000 = 2,592,000,000 ms, and the long literal keeps the product from overflowing
        // int.
        long startWithTrimmingApplied = UserProfile.getInstance().getTrimLog() * 1000L * 3600 * 24;

        // Caps the diary window at the trim period; e.g. with lastSync 0 and a 30-day window, only
        // logs modified in the last 30 days are sent and requested, matching what trimInternalData
        // keeps.
        if (to - lastSync > startWithTrimmingApplied) {
            lastSync = to - startWithTrimmingApplied;
        }

        // Local logs are read up to to, while the server is given currentSync; the two are
        // captured a few lines apart.
        Collection<DiaryEntry> logs = (force & registrationType == 0) ?
                new ArrayList<DiaryEntry>() :
                registry.getLogsModifiedBetween(lastSync, to);

        Log.d("CalorixClient", "Sending logs (" + logs.size() + ")");

        List<DiaryEntry> serverLogs = webApi.syncLogs(logs, lastSync, currentSync, token, registrationType);

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");
        start = System.currentTimeMillis();
        Log.d("CalorixClient", "Parsing server logs(" + serverLogs.size() + ")");

        // Unlike the other tables, each server log is looked up in the store by created time
        // rather than in a map of the sent items, so logs outside the sent window can still be
        // updated or deleted.
        if (serverLogs.size() > 0 && (!force || registrationType != 1)) {

            for (DiaryEntry serverLog : serverLogs) {
                // A log that brings its own foreign food replaces any stored food with the same
                // GUID, and the log is pointed at that GUID before it is saved or merged.
                if (serverLog instanceof LogBuilder.LogAndFood) {
                    LogBuilder.LogAndFood logAndFood = (LogBuilder.LogAndFood) serverLog;
                    ExtendedFood f = logAndFood.getForeignFood();
                    if (f != null) {
                        repo.deleteForeignFood(f.getGUID());
                        repo.createForeignFood(f);
                        serverLog.setFoodGUID(f.getGUID());
                    }
                }

                // A null result means no local log has this created time.
                DiaryEntry existingEntry = registry.getLogByCreated(serverLog.getCreated());
                if (existingEntry == null) {
                    if (serverLog.getModified() != -1) {
                        registry.saveLog(serverLog, serverLog.getCreated(), serverLog.getModified());
                    }
                } else if (serverLog.getModified() == -1) {
                    registry.deleteLog(existingEntry, false);
                } else {
                    existingEntry.setDate(serverLog.getDate());
                    existingEntry.setName(serverLog.getName());
                    existingEntry.setMeal(serverLog.getMeal().trim());
                    existingEntry.setCalories(serverLog.getCalories());
                    existingEntry.setProtein(serverLog.getProtein());
                    existingEntry.setCarbohydrate(serverLog.getCarbohydrate());
                    existingEntry.setFat(serverLog.getFat());
                    existingEntry.setMeasure(serverLog.getMeasure());
                    existingEntry.setQty(serverLog.getQty());
                    existingEntry.setWeightMeasure(serverLog.getWeightMeasure());
                    existingEntry.setWeightMeasureGramms(serverLog.getWeightMeasureGramms());
                    existingEntry.setFoodGUID(serverLog.getFoodGUID());

                    registry.updateLog(existingEntry, serverLog.getModified());
                }
            }
        }

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");

        // Saved last, after every server log has been merged.
        profile.setLastTimeSync(DIARY_TABLE, currentSync);
    }

    /**
     * Syncs three more tables in order: profile properties, daily nutrient settings and body
     * measurement logs, with the same force and registrationType rules as syncDataWithServer.
     * Properties changed in the window are sent, and the server's list is stored as given.
     * Settings are matched by their type byte, with a timestamp of -1 marking deletion.
     * Measurement logs from the server are only added when no local entry has the same type and
     * date.
     */
    private void syncProfile(final CalorixWebApi webApi, final String token, boolean force, int registrationType, long timeDelta) throws WSError, Exception {

        UserProfile profile = UserProfile.getInstance();

        long lastSync = 0;
        long currentSync = 0;

        lastSync = profile.getLastTimeSync(PREFERENCE_TABLE);
        currentSync = System.currentTimeMillis();

        FoodRepository repo = CalorixApplication.getInstance().createMyDb();
        long start = System.currentTimeMillis();

        List<KeyValueRecord> properties = force & registrationType == 0 ?
                new ArrayList<KeyValueRecord>() :
                profile.getModifiedProperties(lastSync, currentSync);

        Log.d("CalorixClient", "Sending profile (" + properties.size() + ")");

        List<KeyValueRecord> serverProperties = webApi.syncProfile(properties, lastSync, currentSync, token, registrationType);

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");
        start = System.currentTimeMillis();
        Log.d("CalorixClient", "Parsing server profile(" + serverProperties.size() + ")");

        // Server properties are stored only when merging is allowed, but the profile is saved in
        // every case before the preference timestamp advances.
        if (!force || registrationType != 1) {
            profile.storePreferences(serverProperties);
        }

        UserProfile.getInstance().save();

        profile.setLastTimeSync(SyncManager.PREFERENCE_TABLE, currentSync);


        lastSync = profile.getLastTimeSync(SyncManager.SETTINGS_TABLE);
        currentSync = System.currentTimeMillis();

        StatsRepository statsRepository = CalorixApplication.getInstance().getNutrientSettingsDb();

        // All local settings are sent each time, not only those changed since lastSync.
        List<NutrientSetting> settings = force & registrationType == 0 ?
                new ArrayList<>() :
                statsRepository.listAll();

        Log.d("CalorixClient", "Sending daily needs (" + settings.size() + ")");

        List<NutrientSetting> serverSettings = webApi.syncSettings(settings, lastSync, currentSync, token, registrationType);

        Log.d("CalorixClient", "Parsing server daily needs(" + serverSettings.size() + ")");

        // Set when any existing setting is overwritten by the server; the profile is then switched
        // to manual EER. Creating or deleting a setting does not set it.
        boolean updateMenual = false;

        if (!force || registrationType != 1) {

            // Keyed by setting type, so a later local setting with the same type replaces an
            // earlier one in the map and only one per type takes part in the match.
            Map<Byte, NutrientSetting> existingSettings = new HashMap<>();
            for (NutrientSetting s : settings) {
                existingSettings.put(s.getType(), s);
            }

            for (NutrientSetting serverSetting : serverSettings) {
                NutrientSetting existingSetting = existingSettings.get(serverSetting.getType());
                if (existingSetting == null) {
                    if (serverSetting.getTimestamp() != -1) {
                        NutrientSetting newSetting = new NutrientSetting();
                        newSetting.setColor(serverSetting.getColor());

                        newSetting.setMax((serverSetting.getMax()));
                        newSetting.setMin((serverSetting.getMin()));
                        newSetting.setOptimal((serverSetting.getOptimal()));

                        newSetting.setType((serverSetting.getType()));

                        // The new setting copies color, limits and type and is stored with the
                        // server's timestamp.
                        statsRepository.createAt(newSetting, serverSetting.getTimestamp());
                    }
                } else if (serverSetting.getTimestamp() == -1) {
                    statsRepository.delete(existingSetting);
                    settings.remove(existingSetting);
                    existingSettings.remove(existingSetting);
                } else {
                    existingSettings.remove(existingSetting);
                    existingSetting.setColor(serverSetting.getColor());

                    existingSetting.setMax((serverSetting.getMax()));
                    existingSetting.setMin((serverSetting.getMin()));
                    existingSetting.setOptimal((serverSetting.getOptimal()));
                    statsRepository.updateAt(existingSetting, serverSetting.getTimestamp());
                    updateMenual = true;
                }
            }
        }

        if (updateMenual && !profile.isManualEer()) {
            profile.setManualEer(true);
        }

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");
        start = System.currentTimeMillis();

        profile.setLastTimeSync(SyncManager.SETTINGS_TABLE, currentSync);

        //process daily stats
        lastSync = profile.getLastTimeSync(SyncManager.STATLOG_TABLE);
        currentSync = System.currentTimeMillis();

        List<BodyMeasurement> statLogEntries = (force & registrationType == 0) ?
                new ArrayList<BodyMeasurement>() :
                repo.listEntriesBetween(lastSync, currentSync);

        Log.d("CalorixClient", "Sending statlogs(" + statLogEntries.size() + ")");

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");

        List<BodyMeasurement> serverStatLogs = webApi.syncStatLogs(statLogEntries, lastSync, currentSync, token, registrationType);

        Log.d("CalorixClient", "Parsing server statlogs(" + serverStatLogs.size() + ")");

        start = System.currentTimeMillis();

        // Server measurement logs only ever add entries: an existing entry with the same type and
        // date is left as it is, and no deletions are applied.
        if (!force || registrationType != 1) {

            for (BodyMeasurement serverLog : serverStatLogs) {

                // Measurements are identified by type plus date, not by a created time.
                BodyMeasurement existingLog = repo.findEntryAt(serverLog.getType(), serverLog.getDate());
                if (existingLog == null) {
                    repo.createEntry(serverLog);
                }
            }
        }
        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");
        profile.setLastTimeSync(SyncManager.STATLOG_TABLE, currentSync);
    }

    /**
     * Refreshes the chat list through updateChatMessages and then stores currentSync as the
     * messages table's last-sync time.
     */
    private void syncChats(final CalorixWebApi webApi, final String token, boolean force, int registrationType, long timeDelta) throws WSError, Exception {

        UserProfile profile = UserProfile.getInstance();

        long lastSync = profile.getLastTimeSync(MESSAGES_TABLE);

        long currentSync = System.currentTimeMillis();

        long start = System.currentTimeMillis();

        // The roster is fetched up to currentSync, the same value that is stored afterwards.
        updateChatMessages(webApi, token, currentSync, timeDelta);

        Log.d("CalorixClient", "Done in " + (System.currentTimeMillis() - start) + " ms");

        profile.setLastTimeSync(MESSAGES_TABLE, currentSync);
    }


    /**
     * Passes now minus getTrimLog days to clearDeletedLogsBefore and clearLogsBefore; e.g. a
     * 30-day window at time T uses T − 2,592,000,000 ms. runSync calls it on every run before
     * contacting the server, and failures are only logged.
     */
    public static void trimInternalData() {

        try {
            LogStore registry = CalorixApplication.getInstance().getLogStore();
            int logWindow = UserProfile.getInstance().getTrimLog();
            // 24L makes the product long, so windows beyond about 24.8 days do not overflow int.
            long trimmingPoint = System.currentTimeMillis() - logWindow * 24L * 3600 * 1000;
            registry.clearDeletedLogsBefore(trimmingPoint);
            registry.clearLogsBefore(trimmingPoint);
        } catch (Exception ex) {
            Log.e("CalorixClient", "Couldn't trim internal data", ex);
        }
    }


    /**
     * Polls the chat roster from the server and updates the Chat entities
     *
     * @return whether any chat changed
     */
    public boolean updateChatMessages(final CalorixWebApi webApi, final String token, long currentSync, long timeDelta) throws WSError, Exception {

        Log.d("CalorixClient", "Getting chat messages");

        ChatStore messageRealm = CalorixApplication.getInstance().getMessageStore();

        // The whole roster from time 0 up to currentSync is requested on each call.
        JSONArray roster = webApi.getRoster(0, currentSync, token);

        List<Chat> chats = new ArrayList<>();

        boolean updated = false;

        // Walks the roster from its last element to its first and writes each chat back with
        // updateChat. The result is true if any chat was created, changed its unread count or
        // online time, or carried a non-empty phrase.
        for (int i = roster.length() - 1; i >= 0; i--) {
            JSONObject json = (JSONObject) roster.get(i);
            int withId = -1;

            try {
                // Entries whose "with" value is not an integer are skipped without marking
                // anything as updated.
                withId = Integer.parseInt(json.getString("with"));
            } catch (NumberFormatException ignored) {
                continue;
            }

            // An unknown partner id gets a new chat, stored right away, and that counts as an
            // update.
            Chat chat = messageRealm.findChatWith(withId);

            if (chat == null) {
                chat = new Chat();
                chat.setWith(withId);
                messageRealm.createChat(chat);
                updated = true;
            }
            //update total unread
            int unread = Integer.parseInt(json.getString("unread"));

            if (unread < 0) {
                unread = 0;
            }

            // Once updated is true it stays true, so these comparisons only matter until the first
            // change is found.
            if (!updated && unread != chat.getUnread()) {
                updated = true;
            }

            chat.setUnread(unread);
            if (json.has("timestamp")) {
                // The server timestamp is shifted by timeDelta, the value runSync got from
                // syncTime, before it becomes the chat's modified time.
                chat.setModified(Long.parseLong(json.getString("timestamp")) - timeDelta);
            }
            // A roster entry without a nick gets the localized deleted-user name.
            chat.setNick(json.has("nick") ? json.getString("nick") : context.getString(R.string.сhat_deleted_user_name));
            if (json.has("lastMsg"))
                chat.setPhrase(json.getString("lastMsg"));
            // Any non-empty phrase, just set from lastMsg or left from before, counts as a change;
            // the phrase is then cleared, so the chat is stored with an empty phrase.
            if (!updated && !"".equals(chat.getPhrase())) {
                updated = true;
            }
            chat.setPhrase("");
            if (json.has("online")) {
                if (!updated && Long.parseLong(json.getString("online")) != chat.getOnline()) {
                    updated = true;
                }
                chat.setOnline(Long.parseLong(json.getString("online")));
            }
            chats.add(chat);
            messageRealm.updateChat(chat);

        }

        return updated;
    }


    /**
     * Registers the device for push messages only while an account exists, and only when no
     * registration ID is stored or the saved version code differs from the installed one. A Needle
     * background task registers with GCM and sends the device ID and registration ID to the
     * server. Only then does it save both in preferences, so a failure at any step leaves the
     * stored values as they were and a later call retries.
     */
    public void registerDevice() {

        SharedPreferences settings = context.getSharedPreferences("mobi.melvivex.calorix_preferences", 0);

        final SharedPreferences c = settings;

        String regId = settings.getString("p_gcm_reg_id", "");

        // E.g. with the app at version 42 and no saved code (read as 0), the version check fails
        // and the device registers again even though an ID is stored.
        if (regId.length() == 0 || !isVersionCurrent(context)) {

            if (AccountAuthenticatorService.hasAccount(context)) {
                // The registration does network I/O, so it runs off the calling thread and
                // registerDevice returns before it finishes.
                needle.Needle.onBackgroundThread().execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (gcmClient == null) {
                                gcmClient = GoogleCloudMessaging.getInstance(context);
                            }

                            registrationId = gcmClient.register("YOUR_GCM_SENDER_ID");

                            Log.d("CalorixClient", "Device registered, registration ID=" + registrationId);

                            final CalorixWebApi webApi = ServiceLocator.getService();
                            final String token = CalorixApplication.getInstance().session.getKey();

                            // The device ID is Settings.Secure.ANDROID_ID; unregisterDevice sends
                            // the same value.
                            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                            // send the registration ID to the server so it can deliver push messages
                            webApi.registerGcm(deviceId, registrationId, token);

                            //save to local storage
                            SharedPreferences preferences = c;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("p_gcm_reg_id", registrationId);
                            editor.putString("p_dev_id", deviceId);
                            editor.commit();

                        } catch (Throwable th) {
                            Log.e("CalorixClient", "Device NOT registered", th);
                        }
                    }

                });
            }
        }
    }

    /**
     * Returns up to limit items for the text query, starting at offset, drawn first from the
     * SQLite full-text table FT_SEARCH and then from the Lucene index. Each SQL match is resolved
     * through the ORMLite DAO for its type. Lucene fills whatever part of the page remains,
     * counting only hits that score above 1.9. Errors in either part are logged and the items
     * found so far are returned.
     */
    public List<NamedItem> searchFoods(String query, int offset, int limit) {

        List<NamedItem> items = new ArrayList<>();

        SQLiteDatabase db = CalorixApplication.getInstance().getDbHelper().getDatabase();

        Cursor myentries = null;

        try {

            Dao<mobi.melvivex.calorix.model.bo.Food, Integer> foodDao = CalorixApplication.getInstance().getDbHelper().getFoodDao();
            Dao<ExtendedFood, Integer> extendedFoodDao = CalorixApplication.getInstance().getDbHelper().getExtendedFoodDao();
            Dao<Folder, Integer> folderDao = CalorixApplication.getInstance().getDbHelper().getFolderDao();
            Dao<Bookmark, Integer> bookmarkDao = CalorixApplication.getInstance().getDbHelper().getBookmarkDao();
            Dao<Exercise, Integer> exerciseDao = CalorixApplication.getInstance().getDbHelper().getExerciseDao();


            // Lower-cases the query and doubles single quotes so it stays inside the quoted MATCH
            // string; the same clause is reused by the count query below.
            String baseQuery =
                    "FROM FT_SEARCH where FT_SEARCH MATCH '" +
                            query.toLowerCase().replaceAll("'", "''") +
                            "' ";
            myentries = db.rawQuery(
                    "SELECT " +
                            "refid,type " +
                            baseQuery +
                            "LIMIT " + offset + ", " + limit, null);

            if (myentries != null) {
                if (myentries.moveToFirst()) {
                    int type;
                    int id;
                    do {
                        // Column indexes are looked up by name on every row; the type value picks
                        // the DAO (0 food, 1 bookmark, 2 exercise, 3 folder, 4 extended food), and
                        // any other value is skipped.
                        type = myentries.getInt(myentries.getColumnIndex("type"));
                        id = myentries.getInt(myentries.getColumnIndex("refid"));
                        switch (type) {
                            case 0:
                                mobi.melvivex.calorix.model.bo.Food f = foodDao.queryForId(new Integer(id));
                                if (f != null) {
                                    items.add(f);
                                } else {
                                    Log.e("CalorixClient", "Couldnt' get food id=" + new Integer(id));
                                }
                                break;
                            case 1:
                                Bookmark note = bookmarkDao.queryForId(new Integer(id));
                                if (note != null) {
                                    items.add(note);
                                } else {
                                    Log.e("CalorixClient", "Couldnt' get bookmark id=" + new Integer(id));
                                }
                                break;
                            case 2:
                                Exercise exercise = exerciseDao.queryForId(new Integer(id));
                                if (exercise != null) {
                                    items.add(exercise);
                                } else {
                                    Log.e("CalorixClient", "Couldnt' get exercise id=" + new Integer(id));
                                }
                                break;
                            case 3:
                                Folder folder = folderDao.queryForId(new Integer(id));
                                if (folder != null) {
                                    items.add(folder);
                                } else {
                                    Log.e("CalorixClient", "Couldnt' get folder id=" + new Integer(id));
                                }
                                break;
                            case 4:
                                ExtendedFood extendedFood = extendedFoodDao.queryForId(new Integer(id));
                                if (extendedFood != null) {
                                    items.add(extendedFood);
                                } else {
                                    Log.e("CalorixClient", "Couldnt' get foreign food id=" + new Integer(id));
                                }
                                break;
                        }
                    } while (myentries.moveToNext());

                }
            }

            // Closed before the count query below reuses the variable.
            myentries.close();


            // When this page found nothing, offset is reduced by the total number of full-text
            // matches so Lucene paging continues after them; e.g. offset 40 with 25 matches leaves
            // offset 15 for the index.
            if (items.size() == 0) {

                myentries = db.rawQuery(
                        "SELECT " +
                                "count(*) " +
                                baseQuery, null);
                myentries.moveToFirst();
                if (myentries.getCount() > 0) {
                    int oldSize = myentries.getInt(0);
                    offset -= oldSize;
                }
                myentries.close();
            }

            // The remaining slots go to Lucene; e.g. limit 20 with 5 SQL items leaves 15.
            limit -= items.size();
        } catch (Exception ex) {
            Log.e("CalorixClient", "Coulnd't search", ex);
        }

        if (limit > 0) {
            IndexSearcher searcher = CalorixApplication.getInstance().getSearcher();

            StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_34);
            try {

                org.apache.lucene.search.Query q = new QueryParser(Version.LUCENE_34, "name", analyzer).parse(query);

                // Collects limit + offset top hits so that enough remain after the first offset
                // are skipped.
                org.apache.lucene.search.TopScoreDocCollector collector = TopScoreDocCollector.create(limit + offset, true);
                searcher.search(q, collector);
                ScoreDoc[] hits = collector.topDocs().scoreDocs;
                List<ScoreDoc> result = new ArrayList<>();
                // Hits arrive in descending score order, so the loop stops at the first one at or
                // below 1.9 and keeps only the leading run above it.
                for (ScoreDoc hit : hits) {
                    if (hit.score > 1.9f) {
                        result.add(hit);
                    } else {
                        break;
                    }
                }

                hits = new ScoreDoc[result.size()];

                for (int i = 0; i < hits.length; i++) {
                    hits[i] = result.get(i);
                }

                // Skips the first offset hits; when there are no more hits than offset, nothing
                // from Lucene is added.
                if (hits.length > offset) {
                    ScoreDoc[] temp = new ScoreDoc[hits.length - offset];
                    for (int i = offset; i < hits.length; i++) {
                        temp[i - offset] = hits[i];
                    }
                    hits = temp;
                } else {
                    hits = new ScoreDoc[0];
                }

                for (ScoreDoc hit : hits) {
                    // Hits carry Lucene document numbers; the stored id and name fields identify
                    // the item.
                    org.apache.lucene.document.Document doc = searcher.doc(hit.doc);
                    String idString = doc.get("id");

                    // An id starting with '0' names a food by the number after it. Any other id
                    // carries a database id between its first character and the first '-', and the
                    // first child of that group with the document's name is added. An id without
                    // '-' makes substring throw, which the catch below logs.
                    if (idString.charAt(0) == '0') {
                        int id = Integer.parseInt(idString.substring(1));
                        FoodInfo game = CalorixApplication.getInstance().getFoodById(id);
                        if (game != null) {
                            items.add(game);
                        }


                    } else {
                        int dbId = Integer.parseInt(idString.substring(1, idString.indexOf('-')));

                        for (ItemGroup i : CalorixApplication.getInstance().getDatabases()) {

                            if (i.getId() != dbId) {
                                continue;
                            }

                            for (DbItem ref : i.getChildren()) {
                                if (doc.get("name").equals(ref.getName())) {
                                    items.add(ref);
                                    break;
                                }
                            }
                            break;
                        }

                    }
                }
            } catch (Exception ex) {
                Log.e("CalorixClient", "Couldn't search", ex);
            }
        }

        return items;
    }

    /**
     * Runs one full sync for the signed-in account, or opens SigninActivity when there is none. A
     * stored folder last-sync time of 0 marks a first sync and sets force; with the profile's
     * first-sync type this picks flush-and-download (type 0), upload-only (type 1) or a two-way
     * merge. The Fit import runs on this thread, then the three table groups run on parallel
     * threads and are joined before any recorded error is rethrown. A finished broadcast is sent
     * whenever an account exists, whether the sync succeeded or failed.
     */
    public void runSync() throws WSError {
        final UserProfile profile = UserProfile.getInstance();
        // Only the values 0 and 1 change behaviour, and only together with force.
        int registrationType = profile.getFirstTimeSyncType();
        boolean force = false;
        if (profile.getLastTimeSync(SyncManager.FOLDER_TABLE) == 0) {
            force = true;
        }

        if (AccountAuthenticatorService.hasAccount(context)) {

            final CalorixWebApi webApi = ServiceLocator.getService();
            try {
                String token = CalorixApplication.getInstance().session.getKey();
                // A first sync of type 0 wipes local data before anything is downloaded.
                if (force && registrationType == 0) {
                    this.flushInternalData();
                    Log.d("CalorixClient", "Flushed all internal DBs");
                }
                // Runs on every sync, before syncDataWithServer computes its diary window.
                SyncManager.trimInternalData();

                // Fetched once and handed to every sync step as timeDelta.
                long timeDelta = webApi.syncTime(token);

                // Cleared after flushing and trimming so an error from an earlier run is not
                // reported again.
                syncError = null;

                // Fit failures other than WSError are only logged, so the server sync still runs;
                // a WSError is recorded and rethrown after the threads finish.
                if ((UserProfile.getInstance().isUseGoogleFit())) {
                    try {
                        fitClient = new GoogleApiClient.Builder(context)
                                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                                .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                                .build();

                        // Blocks this thread for up to 90 seconds while connecting.
                        fitClient.blockingConnect(90, TimeUnit.SECONDS);

                        syncGoogleFit();
                    } catch (WSError ex) {
                        setSyncError(ex);
                    } catch (Exception ex) {
                        Log.e("CalorixClient", "Couldn't sync with Google Fit", ex);
                    } finally {
                        // The client is disconnected after the Fit step whether it succeeded or
                        // not.
                        if (fitClient != null && fitClient.isConnected()) {
                            fitClient.disconnect();
                        }
                    }
                }

                final int registrationTypeF = registrationType;
                final boolean forceF = force;
                // Final copies of the values so the anonymous runnables below can capture them.
                final String sessionKey = token;
                final long delta = timeDelta;
                final CalorixWebApi api = webApi;

                // Each runnable catches every Throwable and stores it in syncError instead of
                // letting the thread die, so runSync learns of failures after the joins.
                Runnable folderRunnable = new Runnable() {
                    public void run() {
                        try {
                            syncDataWithServer(webApi,
                                    sessionKey,
                                    forceF,
                                    registrationTypeF, delta);
                        } catch (Throwable e) {
                            setSyncError(e);
                        }
                    }
                };

                Thread folderThread = new Thread(folderRunnable);

                Runnable profileRunnable = new Runnable() {
                    public void run() {
                        try {
                            syncProfile(api,
                                    token,
                                    forceF,
                                    registrationType, timeDelta);
                        } catch (Throwable e) {
                            setSyncError(e);
                        }
                    }
                };

                Thread profileThread = new Thread(profileRunnable);


                Runnable chatRunnable = new Runnable() {
                    public void run() {
                        try {
                            syncChats(api,
                                    token,
                                    forceF,
                                    registrationType, timeDelta);
                        } catch (Throwable e) {
                            setSyncError(e);
                        }
                    }
                };

                Thread messageThread = new Thread(chatRunnable);

                // The three groups run concurrently, and all must be joined before syncError is
                // inspected, since a thread still running may record an error.
                folderThread.start();
                profileThread.start();
                messageThread.start();

                folderThread.join();
                profileThread.join();
                messageThread.join();

                // When several threads fail only one error survives, whichever was written last; a
                // WSError is rethrown as itself and anything else goes through the handlers below.
                if (syncError != null) {
                    if (syncError instanceof WSError) {
                        throw (WSError) syncError;
                    } else {
                        throw (Exception) syncError;
                    }
                }


            } catch (WSError ex) {
                // Codes 4, 9 and 6 send the user to SigninActivity in a new task and end the sync
                // without rethrowing; codes 11 and 16 become a WSError with code 11 and the
                // server-unavailable message.
                if (ex.getCode() == 4 ||
                        ex.getCode() == 9 ||
                        ex.getCode() == 6) {
                    Intent intent = new Intent(context, SigninActivity.class);

                    Bundle bundle = new Bundle();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(bundle);

                    try {
                        context.startActivity(intent);
                    } catch (Exception startError) {
                        Log.e("CalorixClient", "Unexpected exception", ex);
                    }

                } else if (ex.getCode() == 11 ||
                        ex.getCode() == 16) {
                    throw new WSError("sync", context.getResources().getString(R.string.sync_error_server_unavailable), 11);
                } else {
                    throw ex;
                }
            } catch (JSONException ex) {
                // JSON, interruption and I/O failures are reported the same way as an unavailable
                // server, with code 11.
                throw new WSError("sync", context.getResources().getString(R.string.sync_error_server_unavailable), 11);
            } catch (InterruptedException ex) {
                throw new WSError("sync", context.getResources().getString(R.string.sync_error_server_unavailable), 11);
            } catch (IOException ex) {
                throw new WSError("sync", context.getResources().getString(R.string.sync_error_server_unavailable), 11);
            } catch (Exception ex) {
                Log.e("CalorixClient", "Unexpected exception", ex);
                // Any other exception is logged and rethrown unchecked.
                throw new RuntimeException(ex);
            } finally {
                //send sync complete broadcast here
                Intent i = new Intent("mobi.melvivex.calorix.finished");
                // Restricting the broadcast to the app's own package keeps it from reaching other
                // apps.
                i.setPackage("mobi.melvivex.calorix");
                context.sendBroadcast(i);
            }
        } else {
            // Without an account there is nothing to sync, so sign-in is opened through the
            // application with FLAG_ACTIVITY_NEW_TASK, since no activity is starting it.
            Intent intent = new Intent(context, SigninActivity.class);

            Bundle bundle = new Bundle();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);

            CalorixApplication.getInstance().startActivity(intent);
        }
        Log.e("Sync", "Completed");
    }

    /**
     * Reads the version code from the private application_version preferences, defaulting to 0
     * when none was saved.
     */
    public static int getSavedVersionCode(Context context) {
        SharedPreferences sharedPrefs;

        sharedPrefs = context.getSharedPreferences(
                VERSION_PREF_NAME, Context.MODE_PRIVATE);

        return sharedPrefs.getInt(VERSION_PREF_FIELD, 0);
    }

    /**
     * True only when the installed code equals the saved one; registerDevice re-registers for push
     * when it is false.
     */
    public static boolean isVersionCurrent(Context context) {

        return getAppVersionCode(context) == getSavedVersionCode(context);
    }

    /**
     * Called from the worker threads and the Fit step; each call replaces any earlier error.
     */
    private void setSyncError(Throwable syncError) {
        this.syncError = syncError;
    }

    /**
     * Unregisters push messages in a Needle background task: the server is told first, then the
     * stored registration ID is cleared and the GCM registration dropped. If the server call
     * fails, the stored ID stays and nothing else changes.
     */
    public void unregisterDevice() {

        needle.Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (gcmClient == null) {
                        gcmClient = GoogleCloudMessaging.getInstance(context);
                    }

                    final CalorixWebApi webApi = ServiceLocator.getService();
                    final String token = CalorixApplication.getInstance().session.getKey();

                    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    webApi.unregisterGcm(deviceId, token);

                    //save to local storage
                    SharedPreferences settings = context.getSharedPreferences("mobi.melvivex.calorix_preferences", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // An empty ID makes registerDevice register again on its next call.
                    editor.putString("p_gcm_reg_id", "");
                    editor.commit();

                    gcmClient.unregister();

                    Log.d("CalorixClient", "Device unregistered");
                } catch (Throwable th) {
                    Log.e("CalorixClient", "Device NOT unregistered", th);
                }
            }

        });

    }

    /**
     * Preferences file and key read by getSavedVersionCode.
     */
    private static final String VERSION_PREF_NAME = "application_version";
    private static final String VERSION_PREF_FIELD = "application_version_code";

    /**
     * Table numbers used as keys for UserProfile's per-table last-sync times; each sync step reads
     * and writes only its own keys.
     */
    private static final int MESSAGES_TABLE = 5;
    private static final int STATLOG_TABLE = 7;
    private static final int PREFERENCE_TABLE = 4;
    private static final int DIARY_TABLE = 6;
    private static final int FOOD_TABLE = 2;
    private static final int BOOKMARK_TABLE = 1;
    private static final int SETTINGS_TABLE = 3;
    private static final int FOLDER_TABLE = 0;
}
