/*
 * Handles create, read, update and delete of nutrient setting rows through the helper's nutrient
 * setting DAO. create and update pass the current time to createAt and updateAt, which stamp the
 * object before writing it. Read failures in listAll give an empty list, deleteAll prints and
 * swallows errors, and the other methods pass SQLException on to the caller.
 */
package app.db.exercise;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.model.bo.NutrientSetting;

/**
 * Reads and writes NutrientSetting rows through the nutrient setting DAO.
 */
public class StatsRepository {
    CalorixDatabaseHelper database;
    
    public StatsRepository(CalorixDatabaseHelper database) {
        this.database = database;
    }

    public void deleteAll() {
        try {
            // Loads every row and then deletes that list; on failure the stack trace is printed
            // and the caller cannot tell whether rows remain.
            database.getNutrientSettingDao().delete(database.getNutrientSettingDao().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<NutrientSetting> listAll() {
        try {
            return database.getNutrientSettingDao().queryForAll();
        } catch (SQLException e) {
            // An empty list here looks the same as an empty table.
            return new ArrayList<>();
        }
    }

    public NutrientSetting findByType(int type) throws SQLException {
        // Several rows may share a type, and only the first one returned is used; null means none
        // matched.
        List<NutrientSetting> nutrients = database.getNutrientSettingDao().queryForEq("type", type);
        if (nutrients != null && nutrients.size() > 0) {
            return nutrients.get(0);
        }
        return null;
    }

    public NutrientSetting createAt(NutrientSetting nutrientSetting, long dateTime) throws SQLException {
        // The timestamp is written into the caller's object before the insert, so the caller's
        // instance keeps it afterwards.
        nutrientSetting.setTimestamp(dateTime);
        database.getNutrientSettingDao().create(nutrientSetting);
        return nutrientSetting;
    }

    public void updateAt(NutrientSetting nutrientSetting, long dateTime) throws SQLException {
        nutrientSetting.setTimestamp(dateTime);
        database.getNutrientSettingDao().update(nutrientSetting);
    }

    public void delete(NutrientSetting nutrientSetting) throws SQLException {
        database.getNutrientSettingDao().delete(nutrientSetting);
    }

    public NutrientSetting create(NutrientSetting nutrientSetting) throws SQLException {
        return createAt(nutrientSetting, System.currentTimeMillis());
    }

    public void update(NutrientSetting nutrientSetting) throws SQLException {
        updateAt(nutrientSetting, System.currentTimeMillis());
    }
}
