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
import mobi.melvivex.calorix.model.bo.Activity2;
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
import mobi.melvivex.calorix.model.bo.Session2;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;

/**
 * ORMLite open helper for "calorix.db" at schema version 40. DAOs are created lazily and cached in
 * this instance.
 */
public class CalorixDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private Dao<Food, Integer> profileDao = null;
	private Dao<ExtendedFood, Integer> measurementDao = null;
	private Dao<Exercise, Integer> foodPortionDao = null;
	private Dao<Bookmark, Integer> bookmarkDao = null;
	private Dao<Folder, Integer> foodItemDao = null;
	private Dao<FoodMeasure, Integer> goalDao = null;
	private Dao<NutrientSetting, Integer> nutrientTypeDao = null;
	private Dao<Nutrient, Integer> reminderDao = null;
	private Dao<DiaryEntry, Integer> exerciseDao = null;
	private Dao<Activity2, Integer> activityDao = null;
	private Dao<DeletedLog, Integer> recipeDao = null;
	private Dao<BodyMeasurement, Integer> unitDao = null;
	private Dao<Chat, Integer> chatDao = null;
	private Dao<Message, Integer> chatMessageDao = null;
	private Dao<Mission, Integer> weightDao = null;
	private Dao<Track, Integer> aggregateLogDao = null;
	private Dao<Session2, Long> sessionDao = null;
	private Dao<TripStatistics, Integer> dailyStatDao = null;
	private Dao<Waypoint, Integer> trackDao = null;

	private Context context;

	public CalorixDatabaseHelper(Context context) {
		// Installs at a lower version run onUpgrade with their old number as oldVersion.
		super(context, "calorix.db", null, 40);
		this.context = context;
	}

	public Dao<Activity2, Integer> getActivityDao() throws SQLException {
		if (activityDao == null) {
			activityDao = getDao(Activity2.class);
		}
		return activityDao;
	}

	public Dao<Bookmark, Integer> getBookmarkDao() throws SQLException {
		if (bookmarkDao == null) {
			bookmarkDao = getDao(Bookmark.class);
		}
		return bookmarkDao;
	}

	public Dao<Chat, Integer> getChatDao() throws SQLException {
		// Built on the first call and reused after that. close() clears this cache, so the next
		// call asks getDao again.
		if (chatDao == null) {
			chatDao = getDao(Chat.class);
		}
		return chatDao;
	}

	@Override
	public void close() {
		// The parent closes first, then the listed cached DAOs are dropped so their getters call
		// getDao afresh.
		super.close();

		profileDao = null;
		measurementDao = null;
		foodPortionDao = null;
		bookmarkDao = null;
		foodItemDao = null;
		goalDao = null;
		nutrientTypeDao = null;
		exerciseDao = null;
		chatDao = null;
		chatMessageDao = null;
		weightDao = null;
		aggregateLogDao = null;
		dailyStatDao = null;
		trackDao = null;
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
		// database is set only in onOpen. Before that this throws instead of returning null.
		if (!this.isOpen()) {
			throw new RuntimeException("DB is not opened yet.");
		}
		return database;
	}

	public Dao<DeletedLog, Integer> getRecipeDao() throws SQLException {
		if (recipeDao == null) {
			recipeDao = getDao(DeletedLog.class);
		}
		return recipeDao;
	}

	public Dao<Exercise, Integer> getFoodPortionDao() throws SQLException {
		if (foodPortionDao == null) {
			foodPortionDao = getDao(Exercise.class);
		}
		return foodPortionDao;
	}

	public Dao<Folder, Integer> getFoodItemDao() throws SQLException {
		if (foodItemDao == null) {
			foodItemDao = getDao(Folder.class);
		}
		return foodItemDao;
	}

	public Dao<Food, Integer> getProfileDao() throws SQLException {
		if (profileDao == null) {
			profileDao = getDao(Food.class);
		}
		return profileDao;
	}

	public Dao<ExtendedFood, Integer> getMeasurementDao() throws SQLException {
		if (measurementDao == null) {
			measurementDao = getDao(ExtendedFood.class);
		}
		return measurementDao;
	}

	public Dao<FoodMeasure, Integer> getGoalDao() throws SQLException {
		if (goalDao == null) {
			goalDao = getDao(FoodMeasure.class);
		}
		return goalDao;
	}

	public Dao<DiaryEntry, Integer> getExerciseDao() throws SQLException {
		if (exerciseDao == null) {
			exerciseDao = getDao(DiaryEntry.class);
		}
		return exerciseDao;
	}

	public Dao<Mission, Integer> getWeightDao() throws SQLException {
		if (weightDao == null) {
			weightDao = getDao(Mission.class);
		}
		return weightDao;
	}

	public Dao<NutrientSetting, Integer> getNutrientTypeDao()
			throws SQLException {
		if (nutrientTypeDao == null) {
			nutrientTypeDao = getDao(NutrientSetting.class);
		}
		return nutrientTypeDao;
	}

	public Dao<BodyMeasurement, Integer> getUnitDao() throws SQLException {
		if (unitDao == null) {
			unitDao = getDao(BodyMeasurement.class);
		}
		return unitDao;
	}

	public Dao<Track, Integer> getAggregateLogDao() throws SQLException {
		if (aggregateLogDao == null) {
			aggregateLogDao = getDao(Track.class);
		}
		return aggregateLogDao;
	}

	public Dao<Session2, Long> getSessionDao() throws SQLException {
		if (sessionDao == null) {
			sessionDao = getDao(Session2.class);
		}
		return sessionDao;
	}

	public Dao<TripStatistics, Integer> getDailyStatDao() throws SQLException {
		if (dailyStatDao == null) {
			dailyStatDao = getDao(TripStatistics.class);
		}
		return dailyStatDao;
	}

	public Dao<Waypoint, Integer> getTrackDao() throws SQLException {
		if (trackDao == null) {
			trackDao = getDao(Waypoint.class);
		}
		return trackDao;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(CalorixDatabaseHelper.class.getName(), "onCreate");
			// Every entity's table is created here, including ones that upgrades add later, so a
			// fresh install needs no upgrade steps.
			TableUtils.createTable(connectionSource, Food.class);
			TableUtils.createTable(connectionSource, ExtendedFood.class);
			TableUtils.createTable(connectionSource, Exercise.class);
			TableUtils.createTable(connectionSource, Bookmark.class);
			TableUtils.createTable(connectionSource, Folder.class);
			TableUtils.createTable(connectionSource, FoodMeasure.class);
			TableUtils.createTable(connectionSource, NutrientSetting.class);
			TableUtils.createTable(connectionSource, DiaryEntry.class);
			TableUtils.createTable(connectionSource, Activity2.class);
			TableUtils.createTable(connectionSource, DeletedLog.class);
			TableUtils.createTable(connectionSource, BodyMeasurement.class);
			TableUtils.createTable(connectionSource, Chat.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, Mission.class);
			TableUtils.createTable(connectionSource, Track.class);
			TableUtils.createTable(connectionSource, TripStatistics.class);
			TableUtils.createTable(connectionSource, Session2.class);
			TableUtils.createTable(connectionSource, Waypoint.class);

			Resources r = context.getResources();

			// Seeds four nutrient settings with types 0 to 3, each taking its color from a
			// resource.
			NutrientSetting nt = new NutrientSetting();
			nt.setType(0);
			nt.setTimestamp(System.currentTimeMillis());
			nt.setColor(r.getColor(R.color.calories));
			getNutrientTypeDao().create(nt);

			nt = new NutrientSetting();
			nt.setType(1);
			nt.setTimestamp(System.currentTimeMillis());
			nt.setColor(r.getColor(R.color.protein));
			getNutrientTypeDao().create(nt);

			nt = new NutrientSetting();
			nt.setType(2);
			nt.setTimestamp(System.currentTimeMillis());
			nt.setColor(r.getColor(R.color.fat));
			getNutrientTypeDao().create(nt);

			nt = new NutrientSetting();
			nt.setType(3);
			nt.setTimestamp(System.currentTimeMillis());
			nt.setColor(r.getColor(R.color.carbs));
			getNutrientTypeDao().create(nt);

			// Two folders with fixed ids 0 and 1 and types 0 and 2. Upgrades from below 26 delete
			// the type 2 folders.
			Folder fi = new Folder();
			fi.setName("");
			fi.setId(0);
			fi.setType((byte) 0);
			getFoodItemDao().create(fi);

			fi = new Folder();
			fi.setName("");
			fi.setId(1);
			fi.setType((byte) 2);
			getFoodItemDao().create(fi);

			// The full-text table is raw SQL because it is no ORMLite entity. Upgrades below 26
			// delete its type 2 rows.
			db.execSQL("CREATE VIRTUAL TABLE FT_SEARCH USING FTS3(name collate nocase, refid INTEGER, type INTEGER )");
		} catch (SQLException e) {
			Log.e(CalorixDatabaseHelper.class.getName(),
					"Can't create database", e);
			// Rethrowing makes the open fail instead of leaving a partly built database.
			throw new RuntimeException(e);
		}
	}

	SQLiteDatabase database;

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Kept for getDatabase and raw queries such as the paged message query.
		this.database = db;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(CalorixDatabaseHelper.class.getName(), "onUpgrade");
			// Steps are cumulative: each block runs when the old version predates it. A jump from
			// 25 to 40 runs all of them in order.
			if (oldVersion < 26) {
				List<Folder> fitems = getFoodItemDao().queryBuilder().where()
						.eq("type", (byte) 2).query();
				if (fitems != null)
					for (Folder fi : fitems) {
						getFoodItemDao().delete(fi);
					}

				// clean full text table
				db.execSQL("DELETE FROM FT_SEARCH WHERE type=2");

				// Dropping and recreating this table loses all of its rows.
				TableUtils.dropTable(connectionSource, Exercise.class, true);
				TableUtils.createTable(connectionSource, Exercise.class);
			}
			if (oldVersion < 27) {
				// ALTER errors are swallowed, for example when the column already exists, so the
				// upgrade goes on.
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
				try {
					// If the first ALTER fails, the second one is skipped.
					db.execSQL("ALTER TABLE `food_ext` ADD COLUMN picture VARCHAR(1024);");
					db.execSQL("ALTER TABLE `food_ext` ADD COLUMN avatar INTEGER;");
				} catch (Exception e) {
				}
			}
			// Both blocks for below 30 run, the delete first and the table creation after it.
			if (oldVersion < 30) {
				try {
					db.execSQL("DELETE FROM aggregate_log");
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}
			}
			if (oldVersion < 30) {
				try {
					// If one createTable fails, the remaining ones in this block are skipped.
					TableUtils.createTable(connectionSource, Track.class);
					TableUtils.createTable(connectionSource, Waypoint.class);
					TableUtils.createTable(connectionSource, Mission.class);
					TableUtils.createTable(connectionSource, TripStatistics.class);
					TableUtils.createTable(connectionSource, Session2.class);
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}
			}

			if (oldVersion < 31) {
				try {
					// A failing ALTER skips the columns after it in this block.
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
					db.execSQL("ALTER TABLE `track` ADD COLUMN trackType INTEGER;");
				} catch (Exception e) {
					Log.e(CalorixDatabaseHelper.class.getName(), e.toString(),
							e);
				}

			}

		} catch (SQLException e) {
			// Errors are only logged. The version is still raised, so these steps do not run
			// again.
			Log.e(CalorixDatabaseHelper.class.getName(),
					"Can't upgrade database", e);
		}
	}

}
