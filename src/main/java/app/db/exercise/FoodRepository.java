package app.db.exercise;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.FoodMeasure;

// Food catalog repository - responsible for food items and foreign food items CRUD
public class FoodRepository extends CatalogRepository {
    /**
     * The log tag replaces the base default, so errors from this catalog are logged under their
     * own tag.
     */
    public FoodRepository(CalorixDatabaseHelper database, String name) {
        super(database, name);
        logTag = "MyDB";
    }

    // Return food item created at specified date
    public Food findFoodByCreated(String created) throws SQLException {
        // Filter foods by created date
        List<Food> foodsList = database.getFoodDao().queryForEq("created", Long.parseLong(created));
        // The created argument has already gone through Long.parseLong, so a non-numeric string
        // throws NumberFormatException before any query runs. When several foods share the
        // timestamp, only the first returned is used; no match gives null.
        if (foodsList != null && foodsList.size() > 0) {
            // Add weight measures
            Food result = foodsList.get(0);
            if (result != null) {
                // Measures are not loaded with the food row. They need a second query keyed by the
                // food's own id.
                result.setWeightMeasures(database.getFoodMeasureDao().queryForEq("foodId", result.getId()));
            }
            return result;
        }
        return null;
    }

    // Return foods modified between dates
    public List<Food> listFoodsModifiedBetween(long startDate, long endDate) throws SQLException {
        try {
            // Filter food with the specified modification window
            QueryBuilder<Food, Integer> q1 = database.getFoodDao().queryBuilder();
            // The window is half-open, with startDate included and endDate excluded. Adjacent
            // windows such as [0,1000) and [1000,2000) therefore never return the same food twice.
            // Results come back ascending by created.
            q1.orderBy("created", true).where().ge("modified", startDate).and().lt("modified", endDate);
            List<Food> foods = database.getFoodDao().query(q1.prepare());

            // Add weight measures
            for (Food food : foods) {
                // Each food in the result costs one extra query to attach its measures.
                food.setWeightMeasures(database.getFoodMeasureDao().queryForEq("foodId", food.getId()));
            }

            return foods;
        } catch (SQLException ex) {
            // Query errors are logged and swallowed, so callers get an empty list instead of an
            // exception.
            Log.e(logTag, ex.toString());
        }
        return new ArrayList<>();
    }

    // Find foreign food item by GUID
    public ExtendedFood findForeignFoodByGuid(String guid) {
        try {
            // Foreign foods are read through the measurement DAO and matched on their GUID column.
            List<ExtendedFood> foreignFoods = database.getExtendedFoodDao().queryForEq("GUID", guid);
            if (foreignFoods != null && foreignFoods.size() > 0) {
                // Add weight measures
                ExtendedFood result = foreignFoods.get(0);
                // For example, foreign food id 7 keeps its measures under foodId 70000.
                // createForeignFood and deleteForeignFood use the same factor 10000.
                if (result != null) {
                    // Weight measures of foreign foods are keyed by the food id multiplied by 10000
                    result.setWeightMeasures(database.getFoodMeasureDao().queryForEq("foodId", 10000 * result.getId()));
                }
                return result;
            }
            return null;
        } catch (Exception ex) {
            // Any exception, not only SQLException, ends here and yields null, the same result as
            // an unknown GUID.
            Log.e(logTag, "Couldn't get foreign food", ex);
        }
        return null;
    }

    // Find latest entry of the type after specified date
    public BodyMeasurement findLatestAfter(byte entryType, long date) {
        try {
            // Filter measurements of the type after the date, descending by date
            List<BodyMeasurement> measurementsList = database.getBodyMeasurementDao().queryBuilder().orderBy("date", false)
                    .where().eq("type", entryType).and().gt("date", date).query();
            // With descending order, element 0 is the newest entry strictly after date. An entry
            // exactly at date is excluded; none gives null.
            if (measurementsList != null && measurementsList.size() > 0) {
                return measurementsList.get(0);
            }
            return null;
        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }
        return null;
    }

    // Find latest entry of the type before specified date
    public BodyMeasurement findLatestBefore(byte entryType, long date) {
        try {
            // Filter measurements of the type before the date, descending by date
            List<BodyMeasurement> measurementsList = database.getBodyMeasurementDao().queryBuilder().orderBy("date", false)
                    .where().eq("type", entryType).and().lt("date", date).query();
            // Element 0 is the newest entry strictly before date. An entry exactly at date is
            // excluded (see findEntryAt).
            if (measurementsList != null && measurementsList.size() > 0) {
                return measurementsList.get(0);
            }
            return null;
            
        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }
        return null;
    }
    
    // Find entry at specified date, if there is no entry for exact date, will return null
    public BodyMeasurement findEntryAt(byte entryType, long date) {
        try {
            // Filter measurements of the type with the specified date

            List<BodyMeasurement> measurementsList = database.getBodyMeasurementDao().queryBuilder()
                    .where().eq("type", entryType).and().eq("date", date).query();
            // No ordering is requested, so if several entries share type and date, which one is
            // first depends on the database.
            if (measurementsList != null && measurementsList.size() > 0) {
                return measurementsList.get(0);
            }
            return null;

        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }
        return null;
        }

    // Find entries between specified dates, ascending by date
    public List<BodyMeasurement> listEntriesBetween(long startDate, long endDate) {
        // Unlike the lookups above, this covers every entry type. The window is half-open:
        // [startDate, endDate).
        try {
            // Filter measurements between dates

            return database.getBodyMeasurementDao().queryBuilder().orderBy("date", true)
                    .where()
                    .ge("date", startDate).and().lt("date", endDate)
                    .query();

        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }
        return new ArrayList<>();
    }

    // Create note in specified folder with creation and last modified date
    public Bookmark createNoteAt(Bookmark note, Folder folder, long timeCreated, long timeModified) throws SQLException {
        // Both timestamps are stored as given. createNote passes the current time for each.
        note.setCreated(timeCreated);
        note.setModified(timeModified);

        if (folder != null) {
            note.setFolder(folder.getId());
        } else {
            // A null folder is stored as folder id 0.
            note.setFolder(0);
        }

        // The row is created first because the search insert below needs the generated id. Names
        // are lowercased and single quotes doubled inside the SQL literal, e.g. "Joe's" becomes
        // 'joe''s'.
        database.getBookmarkDao().create(note);

        // Insert catalog item into full-text search table (refid == catalogItem.Id, type == 1 -- note)
        this.database.getDatabase()
                .execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES('" + note.getName().toLowerCase().replaceAll("'", "''") + "'," + note.getId() + ",1)");

        return note;
    }

    // Create food item in specified folder with creation and last modified date
    public Food createFoodAt(Food food, Folder folder, long timeCreated, long timeModified) throws SQLException {
        food.setCreated(timeCreated);
        food.setModified(timeModified);

        if (folder != null) {
            food.setFolder(folder.getId());
        } else {
            food.setFolder(0);
        }

        // Any non-empty measure list sets measure 4 before the insert, so the stored row carries
        // it. A null or empty list leaves measure as the caller set it.
        if (food.getWeightMeasures() != null && food.getWeightMeasures().size() > 0) {
            food.setMeasure(4);
        }

        // The food is inserted before its measures, which take the generated id as foodId.
        database.getFoodDao().create(food);

        // Add weight measures
        if (food.getWeightMeasures() != null) {
            // seq follows list order from 0, so measures keep the order given. Every element must
            // be a FoodMeasure, or the cast throws ClassCastException.
            int index = 0;
            for (WeightMeasure measure : food.getWeightMeasures()) {
                FoodMeasure m = (FoodMeasure) measure;
                m.setFoodId(food.getId());
                m.setSeq(index++);
                database.getFoodMeasureDao().create(m);
            }
        }

        // Insert catalog item into full-text search table (refid == catalogItem.Id, type == 0 -- food item)
        this.database.getDatabase()
                .execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES('" + food.getName().toLowerCase().replaceAll("'", "''") + "'," + food.getId() + ",0)");

        return food;
    }

    // Create foreign food item
    public ExtendedFood createForeignFood(ExtendedFood food) throws SQLException {
        // No created, modified or folder values are set here. The object is stored as passed in.
        database.getExtendedFoodDao().create(food);

        // Add weight measures
        if (food.getWeightMeasures() != null) {
            // seq again runs 0..n-1 in list order.
            int index = 0;
            for (WeightMeasure measure : food.getWeightMeasures()) {
                FoodMeasure m = (FoodMeasure) measure;
                // Weight measures of foreign foods are keyed by the food id multiplied by 10000
                m.setFoodId(10000 * food.getId());
                m.setSeq(index++);
                database.getFoodMeasureDao().create(m);
            }
        }

        // Insert catalog item into full-text search table (refid == catalogItem.Id, type == 4 -- foreign food item)
        this.database.getDatabase()
                .execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES('" + food.getName().toLowerCase().replaceAll("'", "''") + "'," + food.getId() + ",4)");

        return food;
    }

    // Update note, setting last modified date to specified date
    public void updateNoteAt(Bookmark note, long modifiedDate) throws SQLException {
        note.setModified(modifiedDate);
        // The note row is written before its search name is updated.
        database.getBookmarkDao().update(note);
        // Update note name in full-text search table
        this.database.getDatabase()
                .execSQL("UPDATE FT_SEARCH SET name='" + note.getName().toLowerCase().replaceAll("'", "''") + "' WHERE refid=" + note.getId() + " AND type=1");
    }

    // Update food, setting last modified date to specified date
    public void updateFoodAt(Food food, long modifiedDate) throws SQLException {
        food.setModified(modifiedDate);

        if (food.getWeightMeasures() != null && food.getWeightMeasures().size() > 0) {
            food.setMeasure(4);
        }

        database.getFoodDao().update(food);

        // Remove measures from DB.
        List<FoodMeasure> goalsToDelete = database.getFoodMeasureDao().queryForEq("foodId", food.getId());
        if (goalsToDelete != null && goalsToDelete.size() > 0) {
            database.getFoodMeasureDao().delete(goalsToDelete);
        }

        // Add measures to DB.
        if (food.getWeightMeasures() != null) {
            int index = 0;
            for (WeightMeasure measure : food.getWeightMeasures()) {
                FoodMeasure m = (FoodMeasure) measure;
                m.setFoodId(food.getId());
                m.setSeq(index++);

                database.getFoodMeasureDao().create(m);
            }
        }

        // Update food item name in full-text search table
        this.database.getDatabase()
                .execSQL("UPDATE FT_SEARCH SET name='" + food.getName().toLowerCase().replaceAll("'", "''") + "' WHERE refid=" + food.getId() + " AND type=0");
    }

    // Update food, last modified date is not changed
    public void updateForeignFood(Food food) throws SQLException {
        if (food.getWeightMeasures() != null && food.getWeightMeasures().size() > 0) {
            food.setMeasure(4);
        }
        // The modified date is written unchanged from whatever the object holds. Online foods live
        // in their own table, with measures keyed by 10000 times their id as createForeignFood
        // stores them.
        database.getExtendedFoodDao().update((ExtendedFood) food);

        // Remove measures from DB.
        List<FoodMeasure> goalsToDelete = database.getFoodMeasureDao().queryForEq("foodId", 10000 * food.getId());
        if (goalsToDelete != null && goalsToDelete.size() > 0) {
            database.getFoodMeasureDao().delete(goalsToDelete);
        }

        int index = 0;

        // Add measures to DB.
        if (food.getWeightMeasures() != null) {
            for (WeightMeasure measure : food.getWeightMeasures()) {
                FoodMeasure m = (FoodMeasure) measure;
                m.setFoodId(10000 * food.getId());
                m.setSeq(index++);

                database.getFoodMeasureDao().create(m);
            }
        }

        // Update food item name in full-text search table
        this.database.getDatabase()
                .execSQL("UPDATE FT_SEARCH SET name='" + food.getName().toLowerCase().replaceAll("'", "''") + "' WHERE refid=" + food.getId() + " AND type=4");
    }

    // Return foods and notes of the folder with the given name, sorted
    @Override
    public List<NamedItem> search(String query) {
        try {
            // The name is bound as a parameter. It is matched exactly against a folder's full name
            // of type 0, not as a text search.
            SelectArg arg = new SelectArg(query);

            // Find folder by name
            List<Folder> folders = this.database.getFolderDao().queryBuilder().orderByRaw("name COLLATE NOCASE")
                    .where().eq("type", (byte) 0).and().eq("name", arg).query();
            // An unknown folder name yields an empty list.
            if (folders == null || folders.size() == 0) {
                return new ArrayList<>();
            }
            Folder folder = folders.get(0);

            // All food items of this folder
            List foods = this.database.getFoodDao().queryBuilder().orderByRaw("name COLLATE NOCASE")
                    .where().eq("folder", folder.getId()).query();

            // The raw list lets notes be appended to the food list below.
            for (Food food : (List<Food>) foods) {
                food.setWeightMeasures(this.database.getFoodMeasureDao().queryForEq("foodId", food.getId()));
            }

            List<Bookmark> notes = this.database.getBookmarkDao().queryBuilder().orderByRaw("name COLLATE NOCASE")
                    .where().eq("folder", folder.getId()).query();

            // Merge foods and notes
            foods.addAll(notes);

            // Sorting uses the items' own compareTo, so the per-query name ordering is replaced
            // and foods and notes interleave.
            Collections.sort(foods);
            return foods;
        } catch (SQLException ex) {
            Log.e(logTag, ex.toString());
        }

        return new ArrayList<>();
    }

    // Delete content of the specified folder
    @Override
    public void deleteContents(Folder folderToDelete) throws SQLException {
        // Delete foods
        List<Food> foodsToDelete = database.getFoodDao().queryBuilder().where().eq("folder", folderToDelete.getId()).query();

        // Each food goes through deleteFood, so its measures and search row are removed too.
        // Subfolders are not touched here; deleteFolder handles them.
        for (Food food : foodsToDelete) {
            deleteFood(food);
        }

        // Delete notes
        List<Bookmark> notesToDelete = database.getBookmarkDao().queryBuilder().where().eq("folder", folderToDelete.getId()).query();

        for (Bookmark note : notesToDelete) {
            deleteNote(note);
        }
    }

    // Delete specified note
    public void deleteNote(Bookmark note) throws SQLException {
        // Remove note item from the full-text search table (refid == note.Id, type == 1 -- note)
        this.database.getDatabase().execSQL("DELETE FROM FT_SEARCH WHERE refid=" + note.getId() + " AND type=1");

        // The search row is removed first, then the note row.
        database.getBookmarkDao().delete(note);
    }

    // Delete specified food from food catalog
    public void deleteFood(Food food) throws SQLException {
        // Remove weight measures from DB.
        List<FoodMeasure> goalsToDelete = database.getFoodMeasureDao().queryForEq("foodId", food.getId());

        // Dependent rows go first and the food row last. There is no transaction, so a failure
        // partway leaves some of them already gone.
        database.getFoodMeasureDao().delete(goalsToDelete);

        // Remove food item from full-text search table (refid == food.Id, type == 0 -- food item)
        this.database.getDatabase().execSQL("DELETE FROM FT_SEARCH WHERE refid=" + food.getId() + " AND type=0");

        database.getFoodDao().delete(food);
    }

    // Delete specified foreign food from food catalog
    public void deleteForeignFood(String guid) throws SQLException {
        // An unknown GUID makes this a no-op. Measures are looked up under id times 10000, as they
        // were stored.
        Food food = findForeignFoodByGuid(guid);
        if (food != null) {
            // Remove weight measures from DB.
            List<FoodMeasure> goalsToDelete = database.getFoodMeasureDao().queryForEq("foodId", 10000 * food.getId());

            database.getFoodMeasureDao().delete(goalsToDelete);

            // Remove food item from full-text search table (refid == food.Id, type == 4 -- foreign food item)
            this.database.getDatabase().execSQL("DELETE FROM FT_SEARCH WHERE refid=" + food.getId() + " AND type=4");

            ((Dao) this.database.getExtendedFoodDao()).delete(food);
        }
    }

    // Return note by its target string
    public Bookmark findNoteByTarget(String target) throws SQLException {
        // When several notes share a target, only the first returned is used.
        List<Bookmark> foundNotes = database.getBookmarkDao().queryForEq("target", target);

        if (foundNotes != null && foundNotes.size() > 0) {
            return foundNotes.get(0);
        }

        return null;
    }

    // Return all notes as a list
    public List<Bookmark> listAllNotes() throws SQLException {
        return database.getBookmarkDao().queryForAll();
    }

    // Return food item by its ID
    public Food findFoodById(int id) throws SQLException {
        // queryForId gives null for an unknown id, and no measure query runs then.
        Food result = database.getFoodDao().queryForId(id);
        if (result != null) {
            result.setWeightMeasures(database.getFoodMeasureDao().queryForEq("foodId", id));
        }

        return result;
    }

    // Return food item by its barcode
    public Food findFoodByBarcode(String barcode) throws SQLException {
        // Filter foods by barcode
        List<Food> foodsList = database.getFoodDao().queryForEq("barcode", barcode);
        // When several foods share a barcode, only the first returned is used.
        if (foodsList != null && foodsList.size() > 0) {
            // Add weight measures
            Food result = foodsList.get(0);
            if (result != null) {
                result.setWeightMeasures(database.getFoodMeasureDao().queryForEq("foodId", result.getId()));
            }
            return result;
        }
        return null;
    }

    // Create note in specified folder with current creation and last modified date
    public Bookmark createNote(Bookmark note, Folder folder) throws SQLException {
        // The two currentTimeMillis calls can differ by a millisecond, so created and modified are
        // not guaranteed equal.
        return createNoteAt(note, folder, System.currentTimeMillis(), System.currentTimeMillis());
    }

    // Create food item in specified folder with current creation and last modified date
    public Food createFood(Food food, Folder folder) throws SQLException {
        return createFoodAt(food, folder, System.currentTimeMillis(), System.currentTimeMillis());
    }

    // Update note with latest modified date
    public void updateNoteNow(Bookmark note) throws SQLException {
        updateNoteAt(note, System.currentTimeMillis());
    }

    // Update food item with latest modified date
    public void updateFoodNow(Food food) throws SQLException {
        updateFoodAt(food, System.currentTimeMillis());
    }

    /**
     * The body measurement is stored as passed; no timestamps are set here.
     */
    public BodyMeasurement createEntry(BodyMeasurement unit) throws SQLException {
        database.getBodyMeasurementDao().create(unit);
        return unit;
    }

    @Override
    public List<DbItem> getChildren() {
        return super.getChildren();
    }

    @Override
    public int getId() {
        // This fixed negative id is what the base compareTo orders catalogs by.
        return -200;
    }

    @Override
    public Folder findFolderById(int folderId) throws SQLException {
        return super.findFolderById(folderId);
    }

    @Override
    public Folder findByName(String fullName) {
        return super.findByName(fullName);
    }

    @Override
    byte entryType() {
        // Folders of this catalog are stored and looked up with type 0.
        return 0;
    }

    @Override
    public Folder createFolder(String folderFullName, String folderName) throws SQLException {
        return super.createFolder(folderFullName, folderName);
    }

    public void clearNutrientSettings() throws SQLException {
        // Every nutrient_setting row is removed, not only rows tied to this catalog.
        database.getDatabase().execSQL("DELETE FROM nutrient_setting");
    }

    public void clearStats() throws SQLException {
        // Every stats row is removed.
        database.getDatabase().execSQL("DELETE FROM stats");
    }

}
