/*
 * Opens the app's SQLite database through ORMLite, building or migrating its schema and handing
 * out one cached DAO per stored entity type. The constructor fixes the file name and schema
 * version. The platform then calls onCreate for a new file or onUpgrade for an older version, and
 * afterwards onOpen, which records the raw database for getDatabase. Callers get DAOs through the
 * getters; each DAO is fetched once and reused until close() resets the cached references.
 * onCreate also seeds default nutrient settings and folders and builds a full-text search table
 * with raw SQL.
 */
package app.db.exercise;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.AggregateLog;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.bo.Bookmark;
import mobi.melvivex.calorix.model.bo.Chat;
import mobi.melvivex.calorix.model.bo.DeletedLog;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.Exercise;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.FoodMeasure;
import mobi.melvivex.calorix.model.bo.Message;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.TrackPoint;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;

public class CalorixDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Cached DAOs, one per entity, each null until its getter first runs; the getter fills it from
	 * ORMLite's getDao and returns the same object on later calls.
	 */
	private Dao<Food, Integer> foodDao = null;
	private Dao<ExtendedFood, Integer> extendedFoodDao = null;
	private Dao<Exercise, Integer> exerciseDao = null;
	private Dao<Bookmark, Integer> bookmarkDao = null;
	private Dao<Folder, Integer> folderDao = null;
	private Dao<FoodMeasure, Integer> foodMeasureDao = null;
	private Dao<NutrientSetting, Integer> nutrientSettingDao = null;
	private Dao<Nutrient, Integer> nutrientDao = null;
	private Dao<DiaryEntry, Integer> diaryEntryDao = null;
	private Dao<AggregateLog, Integer> aggregateLogDao = null;
	private Dao<DeletedLog, Integer> deletedLogDao = null;
	private Dao<BodyMeasurement, Integer> bodyMeasurementDao = null;
	private Dao<Chat, Integer> chatDao = null;
	private Dao<Message, Integer> chatMessageDao = null;
	private Dao<Mission, Integer> missionDao = null;
	private Dao<Track, Integer> trackDao = null;
	/**
	 * Track points are keyed by a long id, while the other entities here use integer keys.
	 */
	private Dao<TrackPoint, Long> trackPointDao = null;
	private Dao<TripStatistics, Integer> tripStatisticsDao = null;
	private Dao<Waypoint, Integer> waypointDao = null;

	/**
	 * Used by onCreate to read colour resources when it seeds the nutrient settings.
	 */
	private Context context;

	public CalorixDatabaseHelper(Context context) {
		// The platform compares 40 with the version stored in the file: no file leads to onCreate,
		// and a smaller stored value leads to onUpgrade with that value as oldVersion.
		super(context, "calorix.db", null, 40);
		this.context = context;
	}

	/**
	 * Fetches the DAO on the first call and reuses it afterwards; every getter below follows this
	 * lazy pattern and throws SQLException if ORMLite cannot build the DAO.
	 */
	public Dao<AggregateLog, Integer> getAggregateLogDao() throws SQLException {
		if (aggregateLogDao == null) {
			aggregateLogDao = getDao(AggregateLog.class);
		}
		return aggregateLogDao;
	}

	public Dao<Bookmark, Integer> getBookmarkDao() throws SQLException {
		if (bookmarkDao == null) {
			bookmarkDao = getDao(Bookmark.class);
		}
		return bookmarkDao;
	}

	public Dao<Chat, Integer> getChatDao() throws SQLException {
		if (chatDao == null) {
			chatDao = getDao(Chat.class);
		}
		return chatDao;
	}

	@Override
	public void close() {
		// Closes the underlying connection first, then drops these cached DAO references so the
		// next getter call fetches them again.
		super.close();

		foodDao = null;
		extendedFoodDao = null;
		exerciseDao = null;
		bookmarkDao = null;
		folderDao = null;
		foodMeasureDao = null;
		nutrientSettingDao = null;
		diaryEntryDao = null;
		chatDao = null;
		chatMessageDao = null;
		missionDao = null;
		trackDao = null;
		tripStatisticsDao = null;
		waypointDao = null;
	}

	public Dao<Message, Integer> getChatMessageDao() throws SQLException {
		if (chatMessageDao == null) {
			chatMessageDao = getDao(Message.class);
		}
		return chatMessageDao;
	}

	/**
	 * Get database itself
	 * 
	 * @return the open database
	 */
	public SQLiteDatabase getDatabase() {
		// The raw database is recorded only by onOpen, so a caller must wait until the helper is
		// open; before that this throws rather than returning the field.
		if (!this.isOpen()) {
			throw new RuntimeException("DB is not opened yet.");
		}
		return database;
	}

	public Dao<DeletedLog, Integer> getDeletedLogDao() throws SQLException {
		if (deletedLogDao == null) {
			deletedLogDao = getDao(DeletedLog.class);
		}
		return deletedLogDao;
	}

	public Dao<Exercise, Integer> getExerciseDao() throws SQLException {
		if (exerciseDao == null) {
			exerciseDao = getDao(Exercise.class);
		}
		return exerciseDao;
	}

	public Dao<Folder, Integer> getFolderDao() throws SQLException {
		if (folderDao == null) {
			folderDao = getDao(Folder.class);
		}
		return folderDao;
	}

	public Dao<Food, Integer> getFoodDao() throws SQLException {
		if (foodDao == null) {
			foodDao = getDao(Food.class);
		}
		return foodDao;
	}

	public Dao<ExtendedFood, Integer> getExtendedFoodDao() throws SQLException {
		if (extendedFoodDao == null) {
			extendedFoodDao = getDao(ExtendedFood.class);
		}
		return extendedFoodDao;
	}

	public Dao<FoodMeasure, Integer> getFoodMeasureDao() throws SQLException {
		if (foodMeasureDao == null) {
			foodMeasureDao = getDao(FoodMeasure.class);
		}
		return foodMeasureDao;
	}

	public Dao<DiaryEntry, Integer> getDiaryEntryDao() throws SQLException {
		if (diaryEntryDao == null) {
			diaryEntryDao = getDao(DiaryEntry.class);
		}
		return diaryEntryDao;
	}

	public Dao<Mission, Integer> getMissionDao() throws SQLException {
		if (missionDao == null) {
			missionDao = getDao(Mission.class);
		}
		return missionDao;
	}

	public Dao<NutrientSetting, Integer> getNutrientSettingDao()
			throws SQLException {
		if (nutrientSettingDao == null) {
			nutrientSettingDao = getDao(NutrientSetting.class);
		}
		return nutrientSettingDao;
	}

	public Dao<BodyMeasurement, Integer> getBodyMeasurementDao() throws SQLException {
		if (bodyMeasurementDao == null) {
			bodyMeasurementDao = getDao(BodyMeasurement.class);
		}
		return bodyMeasurementDao;
	}

	public Dao<Track, Integer> getTrackDao() throws SQLException {
		if (trackDao == null) {
			trackDao = getDao(Track.class);
		}
		return trackDao;
	}

	public Dao<TrackPoint, Long> getTrackPointDao() throws SQLException {
		if (trackPointDao == null) {
			trackPointDao = getDao(TrackPoint.class);
		}
		return trackPointDao;
	}

	public Dao<TripStatistics, Integer> getTripStatisticsDao() throws SQLException {
		if (tripStatisticsDao == null) {
			tripStatisticsDao = getDao(TripStatistics.class);
		}
		return tripStatisticsDao;
	}

	public Dao<Waypoint, Integer> getWaypointDao() throws SQLException {
		if (waypointDao == null) {
			waypointDao = getDao(Waypoint.class);
		}
		return waypointDao;
	}

	/**
	 * Runs once for a new database file: it creates the entity tables, then seeds default rows and
	 * builds the search table. Any java.sql.SQLException is logged and rethrown unchecked, so a
	 * failed creation stops the open.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(CalorixDatabaseHelper.class.getName(), "onCreate");
			// The tables must exist before the seed inserts below, which write to the nutrient
			// setting and folder tables.
			TableUtils.createTable(connectionSource, Food.class);
			TableUtils.createTable(connectionSource, ExtendedFood.class);
			TableUtils.createTable(connectionSource, Exercise.class);
			TableUtils.createTable(connectionSource, Bookmark.class);
			TableUtils.createTable(connectionSource, Folder.class);
			TableUtils.createTable(connectionSource, FoodMeasure.class);
			TableUtils.createTable(connectionSource, NutrientSetting.class);
			TableUtils.createTable(connectionSource, DiaryEntry.class);
			TableUtils.createTable(connectionSource, AggregateLog.class);
			TableUtils.createTable(connectionSource, DeletedLog.class);
			TableUtils.createTable(connectionSource, BodyMeasurement.class);
			TableUtils.createTable(connectionSource, Chat.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, Mission.class);
			TableUtils.createTable(connectionSource, Track.class);
			TableUtils.createTable(connectionSource, TripStatistics.class);
			TableUtils.createTable(connectionSource, TrackPoint.class);
			TableUtils.createTable(connectionSource, Waypoint.class);

			Resources r = context.getResources();

			// Seeds four nutrient settings with types 0 to 3; each is stamped with the current
			// time and given its colour from the app resources.
			NutrientSetting nt = new NutrientSetting();
			nt.setType(0);
			nt.setTimestamp(System.currentTimeMillis());
			nt.setColor(r.getColor(R.color.calories));
			getNutrientSettingDao().create(nt);

			nt = new NutrientSetting();
			nt.setType(1);
			nt.setTimestamp(System.currentTimeMillis());
			nt.setColor(r.getColor(R.color.protein));
			getNutrientSettingDao().create(nt);

			nt = new NutrientSetting();
			nt.setType(2);
			nt.setTimestamp(System.currentTimeMillis());
			nt.setColor(r.getColor(R.color.fat));
			getNutrientSettingDao().create(nt);

			nt = new NutrientSetting();
			nt.setType(3);
			nt.setTimestamp(System.currentTimeMillis());
			nt.setColor(r.getColor(R.color.carbs));
			getNutrientSettingDao().create(nt);

			// Seeds two folders with explicit ids 0 and 1, empty names, and types 0 and 2.
			Folder fi = new Folder();
			fi.setName("");
			fi.setId(0);
			fi.setType((byte) 0);
			getFolderDao().create(fi);

			fi = new Folder();
			fi.setName("");
			fi.setId(1);
			fi.setType((byte) 2);
			getFolderDao().create(fi);

			// Built with raw SQL as an FTS3 virtual table outside ORMLite's entity tables; name
			// matches ignore case, and each row carries integer refid and type values.
			db.execSQL("CREATE VIRTUAL TABLE FT_SEARCH USING FTS3(name collate nocase, refid INTEGER, type INTEGER )");
		} catch (SQLException e) {
			Log.e(CalorixDatabaseHelper.class.getName(),
					"Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Raw database recorded by onOpen and returned by getDatabase; it stays null until the helper
	 * has been opened.
	 */
	SQLiteDatabase database;

	@Override
	public void onOpen(SQLiteDatabase db) {
		// Lets the parent class finish its open handling before the database reference is stored.
		super.onOpen(db);
		this.database = db;
	}

	/**
	 * Applies cumulative steps keyed on the stored version: each block runs when oldVersion is
	 * below its threshold. From version 25 every block runs; from 31 only the steps for 32, 34 and
	 * 39 run. newVersion is not read. Most steps catch their own exceptions, so one failing step
	 * does not stop the rest.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(CalorixDatabaseHelper.class.getName(), "onUpgrade");
			// Removes type-2 folders and the type-2 full-text rows, then drops and recreates the
			// exercise table, which discards its rows. The drop ignores errors, but this step has
			// no inner try, so an ORMLite failure here goes to the outer catch and skips every
			// later step.
			if (oldVersion < 26) {
				List<Folder> fitems = getFolderDao().queryBuilder().where()
						.eq("type", (byte) 2).query();
				if (fitems != null)
					for (Folder fi : fitems) {
						getFolderDao().delete(fi);
					}

				// clean full text table
				db.execSQL("DELETE FROM FT_SEARCH WHERE type=2");

				TableUtils.dropTable(connectionSource, Exercise.class, true);
				TableUtils.createTable(connectionSource, Exercise.class);
			}
			if (oldVersion < 27) {
				// Errors are swallowed silently, so a column that already exists does not stop the
				// upgrade.
				try {
					db.execSQL("ALTER TABLE `food` ADD COLUMN picture VARCHAR(1024);");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 28) {
				try {
					db.execSQL("ALTER TABLE `food` ADD COLUMN avatar INTEGER;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 29) {
				// Both columns share one try, so if the first ALTER fails the second is not
				// attempted.
				try {
					db.execSQL("ALTER TABLE `food_ext` ADD COLUMN picture VARCHAR(1024);");
					db.execSQL("ALTER TABLE `food_ext` ADD COLUMN avatar INTEGER;");
				} catch (Exception e) {
				}
			}
			if (oldVersion < 30) {
				// Empties the aggregate log table; a failure is only logged.
				try {
					db.execSQL("DELETE FROM aggregate_log");
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}
			}
			// Kept apart from the block above, so a failed log clear still lets the tracking
			// tables be created. createTable errors, such as one for a table that already exists,
			// are logged and ignored.
			if (oldVersion < 30) {
				try {
					TableUtils.createTable(connectionSource, Track.class);
					TableUtils.createTable(connectionSource, Waypoint.class);
					TableUtils.createTable(connectionSource, Mission.class);
					TableUtils.createTable(connectionSource, TripStatistics.class);
					TableUtils.createTable(connectionSource, TrackPoint.class);
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}
			}

			if (oldVersion < 31) {
				try {
					// All four waypoint columns share one try, so the first failing ALTER skips
					// the ones after it.
					db.execSQL("ALTER TABLE `waypoint` ADD COLUMN description VARCHAR(1024);");
					db.execSQL("ALTER TABLE `waypoint` ADD COLUMN category VARCHAR(1024);");
					db.execSQL("ALTER TABLE `waypoint` ADD COLUMN icon VARCHAR(1024);");
					db.execSQL("ALTER TABLE `waypoint` ADD COLUMN photoUrl VARCHAR(1024);");
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}
			}
			if (oldVersion < 32) {
				try {
					db.execSQL("ALTER TABLE `mission` ADD COLUMN category VARCHAR(1024);");
					db.execSQL("ALTER TABLE `mission` ADD COLUMN icon VARCHAR(1024);");
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}
			}

			if (oldVersion < 34) {
				try {
					db.execSQL("ALTER TABLE `waypoint` ADD COLUMN audioUrl VARCHAR(1024);");
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}
			}

			if (oldVersion < 39) {
				try {
					// Existing tracks get this column empty (NULL) until a new value is written.
					db.execSQL("ALTER TABLE `track` ADD COLUMN trackType INTEGER;");
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}

			}

		} catch (SQLException e) {
			// Only java.sql.SQLException from the ORMLite calls lands here, and it is logged, not
			// rethrown. The platform then still records the new version, so skipped steps do not
			// run again. Errors from db.execSQL are android.database.SQLException, a different
			// runtime type that this catch does not cover.
			Log.e(CalorixDatabaseHelper.class.getName(),
					"Can't upgrade database", e);
		}
	}

}
