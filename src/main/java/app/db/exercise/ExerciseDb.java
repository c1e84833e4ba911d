/*
 * Manages the exercise catalogue through an ORMLite database helper. Folders whose type byte is 2
 * group Exercise rows, and every exercise inserted or deleted here also has its FT_SEARCH row
 * written or removed, with type 2 and refid set to the exercise id. search() turns a folder name
 * into that folder's exercises, and deleteContents() and deleteExercise() remove exercises
 * together with their FT_SEARCH rows. getExerciseById() and hasExercises() read a single row or
 * the row count. populateDefaultExercises() builds six folders and fills them with built-in
 * exercises whose ids come from an in-memory counter, starting at 10000000 on a fresh instance.
 */
package app.db.exercise;

import android.content.res.Resources;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Exercise;
import mobi.melvivex.calorix.model.bo.Folder;

/**
 * Repository for exercises that plugs into CatalogRepository by overriding search, deleteContents,
 * getId and entryType. The database helper and the logTag field used throughout come from that
 * superclass; this class adds only the id counter below.
 */
public class ExerciseDb extends CatalogRepository {
	
	/**
	 * Counter behind nextId(). Starting at -1 makes the first id 10000000. It lives only in
	 * memory, so it keeps counting across calls on the same instance and begins again for every
	 * new ExerciseDb.
	 */
	private int idSequence = -1;
	
	public ExerciseDb(CalorixDatabaseHelper database, String logTag) {
		super(database, logTag);
		// Runs after super(...) has already received the caller's logTag argument, so the
		// superclass constructor sees that tag. Every Log call made afterwards through this field
		// uses "ExerciseDB", whatever was passed in.
		this.logTag = "ExerciseDB";
	}
	
	@Override
	public List<NamedItem> search(String string) {
		// Starts as null so that the fallback below can tell whether any query produced a list.
		List<NamedItem> result = null;
		try {
			// SelectArg binds the search string as a query parameter instead of pasting it into
			// the SQL text, so quotes or other special characters in the name are matched
			// literally.
			SelectArg sa = new SelectArg(string);
			// The type filter keeps folders of other catalogue types out. When several type-2
			// folders share the name, the row order decides which one comes first, and only that
			// one is used.
			List<Folder> folders = database.getFolderDao().queryBuilder().orderByRaw("name COLLATE NOCASE").where().
					eq("type", (byte) 2).and().eq("name", sa).query();
			// Checks for both a null and an empty list before reading index 0, which would
			// otherwise throw on an empty result.
			if (folders != null && folders.size() != 0) {
				Folder folder = folders.get(0);
				// Java generics do not allow a List<Exercise> to be cast straight to
				// List<NamedItem>, so the cast goes through List<?>. That makes it unchecked,
				// and the elements themselves are not checked here.
				result = (List<NamedItem>)(List<?>)database.getExerciseDao().queryBuilder().where().eq("folder", folder.getId()).query();
			}
		} catch (SQLException e) {
			// The exception is logged and swallowed. result stays null here and is replaced below
			// with an empty list, so a database failure looks the same to the caller as a name
			// with no folder.
			Log.e(logTag, e.toString());
		}
		// Reached with null when no folder matched or a query threw. For example, search("x") with
		// no folder named "x" returns a new empty ArrayList.
		if (result == null) {
			result = new ArrayList<NamedItem>();
		}
		return result;
	}
	
	@Override
	public void deleteContents(Folder folder) throws SQLException {
		List<Exercise> exercises = database.getExerciseDao().queryBuilder().where().eq("folder", folder.getId()).query();
		// Index loop over the list fetched once above. Deleting rows does not change this
		// in-memory list, so every exercise read at the start is visited exactly once.
		for (int i = 0; i < exercises.size(); ++i) {
			deleteExercise(exercises.get(i));
		}
	}
	
	@Override
	public int getId() {
		return -199;
	}
	
	@Override
	byte entryType() {
		return 2;
	}
	
	/**
	 * Deletes one exercise in two steps: first the FT_SEARCH row matched by its id and type 2,
	 * then the exercise row through the DAO. Because of this order, a failure in the DAO delete
	 * comes after the FT_SEARCH row is already gone, while a failure in execSQL stops the method
	 * before the exercise row is touched.
	 */
	public void deleteExercise(Exercise exercise) throws SQLException {
		// The id is an int concatenated into the statement text, so the SQL contains only digits
		// and an optional minus sign. For id 10000000 it reads "... WHERE refid=10000000 AND
		// type=2".
		database.getDatabase().execSQL("DELETE FROM FT_SEARCH WHERE refid=" + exercise.getId() + " AND type=2");
		database.getExerciseDao().delete(exercise);
	}
	
	/**
	 * Returns the exercise with this primary key, or null when no row matches. It also returns
	 * null when anything at all is thrown, because the catch takes Throwable, so callers must
	 * check for null before use.
	 */
	public Exercise getExerciseById(int id) {
		Exercise exercise = null;
		try {
			exercise = (Exercise)database.getExerciseDao().queryForId(id);
		} catch (Throwable t) {
			// Logs the id together with the throwable so that the stack trace reaches the log;
			// exercise stays null and is returned as such.
			Log.e(logTag, "Couldn't get entity with id=" + id, t);
		}
		return exercise;
	}
	
	/**
	 * Creates six type-2 folders named from string resources, then 117 built-in exercises spread
	 * over them. Each exercise is written through the exercise DAO and immediately added to
	 * FT_SEARCH. Nothing is caught, so the first exception ends the method and reaches the caller,
	 * and rows written before it are not undone here. A second call on the same instance adds
	 * another six folders and continues the ids from where nextId() stopped.
	 */
	public void populateDefaultExercises(Resources resources) throws SQLException {
		
		// The folders are created before any exercise, because every Exercise below is constructed
		// with one of these Folder objects as its folder.
		final Folder exCategory1 = new Folder();
		// Folder names come from string resources, so the names stored are those of the resource
		// configuration active when this runs.
		exCategory1.setName(resources.getString(R.string.dbexercise_folder_0));
		// Type 2 is the value search() filters on; without it these folders could not be found by
		// name there.
		exCategory1.setType((byte) 2);
		// create() writes the folder row. The same object is then handed to the Exercise
		// constructors below.
		database.getFolderDao().create(exCategory1);
		
		final Folder exCategory2 = new Folder();
		exCategory2.setName(resources.getString(R.string.dbexercise_folder_1));
		exCategory2.setType((byte) 2);
		database.getFolderDao().create(exCategory2);
		
		final Folder exCategory3 = new Folder();
		exCategory3.setName(resources.getString(R.string.dbexercise_folder_2));
		exCategory3.setType((byte) 2);
		database.getFolderDao().create(exCategory3);
		
		final Folder exCategory4 = new Folder();
		exCategory4.setName(resources.getString(R.string.dbexercise_folder_3));
		exCategory4.setType((byte) 2);
		database.getFolderDao().create(exCategory4);
		
		final Folder exCategory5 = new Folder();
		exCategory5.setName(resources.getString(R.string.dbexercise_folder_4));
		exCategory5.setType((byte) 2);
		database.getFolderDao().create(exCategory5);
		
		final Folder exCategory6 = new Folder();
		exCategory6.setName(resources.getString(R.string.dbexercise_folder_5));
		exCategory6.setType((byte) 2);
		database.getFolderDao().create(exCategory6);
		
		// The DAO is fetched once and reused for all 117 exercise inserts.
		final Dao<Exercise, Integer> exDao = database.getExerciseDao();
		
		// Taken after the folders are created, so the logged duration covers only the exercise
		// inserts and their FT_SEARCH rows.
		long timeStart = System.currentTimeMillis();
		
		// exercise_folder_0
		Exercise ex1 = new Exercise(nextId(), resources.getString(R.string.dbexercise_0), exCategory1, -1000);
		// On a fresh instance this first exercise gets id 10000000. The DAO insert comes before
		// the FT_SEARCH row, every pair below keeps that order, and the refid is read back with
		// getId() after create().
		exDao.create(ex1);
		// Each search row stores the name lower-cased with String.toLowerCase(), which uses the
		// default locale. It also stores the exercise id as refid and the fixed type 2, the same
		// pair that deleteExercise() later matches on.
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex1.getName().toLowerCase(), ex1.getId()});
		Exercise ex2 = new Exercise(nextId(), resources.getString(R.string.dbexercise_1), exCategory1, -1500);
		exDao.create(ex2);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex2.getName().toLowerCase(), ex2.getId()});
		Exercise ex3 = new Exercise(nextId(), resources.getString(R.string.dbexercise_2), exCategory1, -700);
		exDao.create(ex3);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex3.getName().toLowerCase(), ex3.getId()});
		Exercise ex4 = new Exercise(nextId(), resources.getString(R.string.dbexercise_3), exCategory1, -1230);
		exDao.create(ex4);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex4.getName().toLowerCase(), ex4.getId()});
		Exercise ex5 = new Exercise(nextId(), resources.getString(R.string.dbexercise_4), exCategory1, -1850);
		exDao.create(ex5);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex5.getName().toLowerCase(), ex5.getId()});
		Exercise ex6 = new Exercise(nextId(), resources.getString(R.string.dbexercise_5), exCategory1, -1500);
		exDao.create(ex6);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex6.getName().toLowerCase(), ex6.getId()});
		Exercise ex7 = new Exercise(nextId(), resources.getString(R.string.dbexercise_6), exCategory1, -879);
		exDao.create(ex7);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex7.getName().toLowerCase(), ex7.getId()});
		Exercise ex8 = new Exercise(nextId(), resources.getString(R.string.dbexercise_7), exCategory1, -584);
		exDao.create(ex8);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex8.getName().toLowerCase(), ex8.getId()});
		Exercise ex9 = new Exercise(nextId(), resources.getString(R.string.dbexercise_8), exCategory1, -1300);
		exDao.create(ex9);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex9.getName().toLowerCase(), ex9.getId()});
		Exercise ex10 = new Exercise(nextId(), resources.getString(R.string.dbexercise_9), exCategory1, -1169);
		exDao.create(ex10);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex10.getName().toLowerCase(), ex10.getId()});
		Exercise ex11 = new Exercise(nextId(), resources.getString(R.string.dbexercise_10), exCategory1, -1060);
		exDao.create(ex11);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex11.getName().toLowerCase(), ex11.getId()});
		Exercise ex12 = new Exercise(nextId(), resources.getString(R.string.dbexercise_11), exCategory1, -668);
		exDao.create(ex12);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex12.getName().toLowerCase(), ex12.getId()});
		Exercise ex13 = new Exercise(nextId(), resources.getString(R.string.dbexercise_12), exCategory1, -700);
		exDao.create(ex13);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex13.getName().toLowerCase(), ex13.getId()});
		Exercise ex14 = new Exercise(nextId(), resources.getString(R.string.dbexercise_13), exCategory1, -1060);
		exDao.create(ex14);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex14.getName().toLowerCase(), ex14.getId()});
		Exercise ex15 = new Exercise(nextId(), resources.getString(R.string.dbexercise_14), exCategory1, -530);
		exDao.create(ex15);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex15.getName().toLowerCase(), ex15.getId()});
		Exercise ex16 = new Exercise(nextId(), resources.getString(R.string.dbexercise_15), exCategory1, -1060);
		exDao.create(ex16);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex16.getName().toLowerCase(), ex16.getId()});
		Exercise ex17 = new Exercise(nextId(), resources.getString(R.string.dbexercise_16), exCategory1, -880);
		// ex17 is the last of the 17 exercises in the first folder and gets id 10000016.
		exDao.create(ex17);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex17.getName().toLowerCase(), ex17.getId()});
		
		// exercise_folder_1
		Exercise ex18 = new Exercise(nextId(), resources.getString(R.string.dbexercise_17), exCategory2, -1940);
		// The second folder starts here with id 10000017. Counting the exw block below, it
		// receives 51 exercises in total, more than any other folder.
		exDao.create(ex18);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex18.getName().toLowerCase(), ex18.getId()});
		Exercise ex19 = new Exercise(nextId(), resources.getString(R.string.dbexercise_18), exCategory2, -751);
		exDao.create(ex19);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex19.getName().toLowerCase(), ex19.getId()});
		Exercise ex20 = new Exercise(nextId(), resources.getString(R.string.dbexercise_19), exCategory2, -1336);
		exDao.create(ex20);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex20.getName().toLowerCase(), ex20.getId()});
		Exercise ex21 = new Exercise(nextId(), resources.getString(R.string.dbexercise_20), exCategory2, -1409);
		exDao.create(ex21);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex21.getName().toLowerCase(), ex21.getId()});
		Exercise ex22 = new Exercise(nextId(), resources.getString(R.string.dbexercise_21), exCategory2, -1210);
		exDao.create(ex22);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex22.getName().toLowerCase(), ex22.getId()});
		Exercise ex23 = new Exercise(nextId(), resources.getString(R.string.dbexercise_22), exCategory2, -1449);
		exDao.create(ex23);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex23.getName().toLowerCase(), ex23.getId()});
		Exercise ex24 = new Exercise(nextId(), resources.getString(R.string.dbexercise_23), exCategory2, -2550);
		exDao.create(ex24);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex24.getName().toLowerCase(), ex24.getId()});
		Exercise ex25 = new Exercise(nextId(), resources.getString(R.string.dbexercise_24), exCategory2, -417);
		exDao.create(ex25);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex25.getName().toLowerCase(), ex25.getId()});
		Exercise ex26 = new Exercise(nextId(), resources.getString(R.string.dbexercise_25), exCategory2, -1002);
		exDao.create(ex26);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex26.getName().toLowerCase(), ex26.getId()});
		Exercise ex27 = new Exercise(nextId(), resources.getString(R.string.dbexercise_26), exCategory2, -1503);
		exDao.create(ex27);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex27.getName().toLowerCase(), ex27.getId()});
		Exercise ex28 = new Exercise(nextId(), resources.getString(R.string.dbexercise_27), exCategory2, -2004);
		exDao.create(ex28);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex28.getName().toLowerCase(), ex28.getId()});
		Exercise ex29 = new Exercise(nextId(), resources.getString(R.string.dbexercise_28), exCategory2, -1060);
		exDao.create(ex29);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex29.getName().toLowerCase(), ex29.getId()});
		Exercise ex30 = new Exercise(nextId(), resources.getString(R.string.dbexercise_29), exCategory2, -1409);
		exDao.create(ex30);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex30.getName().toLowerCase(), ex30.getId()});
		Exercise ex31 = new Exercise(nextId(), resources.getString(R.string.dbexercise_30), exCategory2, -2110);
		exDao.create(ex31);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex31.getName().toLowerCase(), ex31.getId()});
		Exercise ex32 = new Exercise(nextId(), resources.getString(R.string.dbexercise_31), exCategory2, -1419);
		exDao.create(ex32);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				ex32.getName().toLowerCase(), ex32.getId()});
		
		Exercise exw1 = new Exercise(nextId(), resources.getString(R.string.dbexercise_32), exCategory2, -1060);
		// The exw exercises continue the same folder, exCategory2. The counter does not restart,
		// so exw1 gets id 10000032, after the 32 ids used by ex1 to ex32.
		exDao.create(exw1);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw1.getName().toLowerCase(), exw1.getId()});
		Exercise exw2 = new Exercise(nextId(), resources.getString(R.string.dbexercise_33), exCategory2, -1759);
		exDao.create(exw2);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw2.getName().toLowerCase(), exw2.getId()});
		Exercise exw3 = new Exercise(nextId(), resources.getString(R.string.dbexercise_34), exCategory2, -530);
		exDao.create(exw3);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw3.getName().toLowerCase(), exw3.getId()});
		Exercise exw4 = new Exercise(nextId(), resources.getString(R.string.dbexercise_35), exCategory2, -600);
		exDao.create(exw4);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw4.getName().toLowerCase(), exw4.getId()});
		Exercise exw5 = new Exercise(nextId(), resources.getString(R.string.dbexercise_36), exCategory2, -1759);
		exDao.create(exw5);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw5.getName().toLowerCase(), exw5.getId()});
		Exercise exw6 = new Exercise(nextId(), resources.getString(R.string.dbexercise_37), exCategory2, -2004);
		exDao.create(exw6);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw6.getName().toLowerCase(), exw6.getId()});
		Exercise exw7 = new Exercise(nextId(), resources.getString(R.string.dbexercise_38), exCategory2, -879);
		exDao.create(exw7);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw7.getName().toLowerCase(), exw7.getId()});
		Exercise exw8 = new Exercise(nextId(), resources.getString(R.string.dbexercise_40), exCategory2, -970);
		// From here on, the string resource index runs one ahead of the id offset: exw8 reads
		// dbexercise_40 and gets id 10000039, and the last exercise reads dbexercise_117 with id
		// 10000116.
		exDao.create(exw8);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw8.getName().toLowerCase(), exw8.getId()});
		Exercise exw9 = new Exercise(nextId(), resources.getString(R.string.dbexercise_41), exCategory2, -530);
		exDao.create(exw9);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw9.getName().toLowerCase(), exw9.getId()});
		Exercise exw10 = new Exercise(nextId(), resources.getString(R.string.dbexercise_42), exCategory2, -801);
		exDao.create(exw10);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw10.getName().toLowerCase(), exw10.getId()});
		Exercise exw11 = new Exercise(nextId(), resources.getString(R.string.dbexercise_43), exCategory2, -501);
		exDao.create(exw11);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw11.getName().toLowerCase(), exw11.getId()});
		Exercise exw12 = new Exercise(nextId(), resources.getString(R.string.dbexercise_44), exCategory2, -1060);
		exDao.create(exw12);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw12.getName().toLowerCase(), exw12.getId()});
		Exercise exw13 = new Exercise(nextId(), resources.getString(R.string.dbexercise_45), exCategory2, -1409);
		exDao.create(exw13);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw13.getName().toLowerCase(), exw13.getId()});
		Exercise exw14 = new Exercise(nextId(), resources.getString(R.string.dbexercise_46), exCategory2, -668);
		exDao.create(exw14);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw14.getName().toLowerCase(), exw14.getId()});
		Exercise exw15 = new Exercise(nextId(), resources.getString(R.string.dbexercise_47), exCategory2, -1230);
		exDao.create(exw15);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw15.getName().toLowerCase(), exw15.getId()});
		Exercise exw16 = new Exercise(nextId(), resources.getString(R.string.dbexercise_48), exCategory2, -1060);
		exDao.create(exw16);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw16.getName().toLowerCase(), exw16.getId()});
		Exercise exw17 = new Exercise(nextId(), resources.getString(R.string.dbexercise_49), exCategory2, -879);
		exDao.create(exw17);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw17.getName().toLowerCase(), exw17.getId()});
		Exercise exw18 = new Exercise(nextId(), resources.getString(R.string.dbexercise_50), exCategory2, -1230);
		exDao.create(exw18);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw18.getName().toLowerCase(), exw18.getId()});
		Exercise exw19 = new Exercise(nextId(), resources.getString(R.string.dbexercise_51), exCategory2, -1456);
		exDao.create(exw19);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw19.getName().toLowerCase(), exw19.getId()});
		Exercise exw20 = new Exercise(nextId(), resources.getString(R.string.dbexercise_52), exCategory2, -1759);
		exDao.create(exw20);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw20.getName().toLowerCase(), exw20.getId()});
		Exercise exw21 = new Exercise(nextId(), resources.getString(R.string.dbexercise_53), exCategory2, -1336);
		exDao.create(exw21);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw21.getName().toLowerCase(), exw21.getId()});
		Exercise exw22 = new Exercise(nextId(), resources.getString(R.string.dbexercise_54), exCategory2, -1230);
		exDao.create(exw22);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw22.getName().toLowerCase(), exw22.getId()});
		Exercise exw23 = new Exercise(nextId(), resources.getString(R.string.dbexercise_55), exCategory2, -879);
		exDao.create(exw23);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw23.getName().toLowerCase(), exw23.getId()});
		Exercise exw24 = new Exercise(nextId(), resources.getString(R.string.dbexercise_56), exCategory2, -1409);
		exDao.create(exw24);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw24.getName().toLowerCase(), exw24.getId()});
		Exercise exw25 = new Exercise(nextId(), resources.getString(R.string.dbexercise_57), exCategory2, -1759);
		exDao.create(exw25);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw25.getName().toLowerCase(), exw25.getId()});
		Exercise exw26 = new Exercise(nextId(), resources.getString(R.string.dbexercise_58), exCategory2, -1940);
		exDao.create(exw26);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw26.getName().toLowerCase(), exw26.getId()});
		Exercise exw28 = new Exercise(nextId(), resources.getString(R.string.dbexercise_59), exCategory2, -1940);
		// The variable names jump from exw26 to exw28, but the ids do not, since they come only
		// from nextId(): exw26 has 10000057 and exw28 has 10000058.
		exDao.create(exw28);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw28.getName().toLowerCase(), exw28.getId()});
		Exercise exw29 = new Exercise(nextId(), resources.getString(R.string.dbexercise_60), exCategory2, -1140);
		exDao.create(exw29);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw29.getName().toLowerCase(), exw29.getId()});
		Exercise exw30 = new Exercise(nextId(), resources.getString(R.string.dbexercise_61), exCategory2, -584);
		exDao.create(exw30);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw30.getName().toLowerCase(), exw30.getId()});
		Exercise exw31 = new Exercise(nextId(), resources.getString(R.string.dbexercise_62), exCategory2, -1230);
		exDao.create(exw31);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw31.getName().toLowerCase(), exw31.getId()});
		Exercise exw32 = new Exercise(nextId(), resources.getString(R.string.dbexercise_63), exCategory2, -1230);
		exDao.create(exw32);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw32.getName().toLowerCase(), exw32.getId()});
		Exercise exw33 = new Exercise(nextId(), resources.getString(R.string.dbexercise_64), exCategory2, -1580);
		exDao.create(exw33);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw33.getName().toLowerCase(), exw33.getId()});
		Exercise exw34 = new Exercise(nextId(), resources.getString(R.string.dbexercise_65), exCategory2, -1002);
		exDao.create(exw34);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw34.getName().toLowerCase(), exw34.getId()});
		Exercise exw35 = new Exercise(nextId(), resources.getString(R.string.dbexercise_66), exCategory2, -700);
		exDao.create(exw35);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw35.getName().toLowerCase(), exw35.getId()});
		Exercise exw36 = new Exercise(nextId(), resources.getString(R.string.dbexercise_67), exCategory2, -879);
		exDao.create(exw36);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw36.getName().toLowerCase(), exw36.getId()});
		Exercise exw37 = new Exercise(nextId(), resources.getString(R.string.dbexercise_68), exCategory2, -1336);
		// exw37 closes the second folder with id 10000067.
		exDao.create(exw37);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exw37.getName().toLowerCase(), exw37.getId()});
		
		// exercise_folder_2
		Exercise exe1 = new Exercise(nextId(), resources.getString(R.string.dbexercise_69), exCategory3, -879);
		// Third folder: 11 exercises, exe1 to exe11, with ids 10000068 to 10000078.
		exDao.create(exe1);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe1.getName().toLowerCase(), exe1.getId()});
		Exercise exe2 = new Exercise(nextId(), resources.getString(R.string.dbexercise_70), exCategory3, -1060);
		exDao.create(exe2);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe2.getName().toLowerCase(), exe2.getId()});
		Exercise exe3 = new Exercise(nextId(), resources.getString(R.string.dbexercise_71), exCategory3, -879);
		exDao.create(exe3);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe3.getName().toLowerCase(), exe3.getId()});
		Exercise exe4 = new Exercise(nextId(), resources.getString(R.string.dbexercise_72), exCategory3, -790);
		exDao.create(exe4);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe4.getName().toLowerCase(), exe4.getId()});
		Exercise exe5 = new Exercise(nextId(), resources.getString(R.string.dbexercise_73), exCategory3, -879);
		exDao.create(exe5);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe5.getName().toLowerCase(), exe5.getId()});
		Exercise exe6 = new Exercise(nextId(), resources.getString(R.string.dbexercise_74), exCategory3, -790);
		exDao.create(exe6);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe6.getName().toLowerCase(), exe6.getId()});
		Exercise exe7 = new Exercise(nextId(), resources.getString(R.string.dbexercise_75), exCategory3, -700);
		exDao.create(exe7);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe7.getName().toLowerCase(), exe7.getId()});
		Exercise exe8 = new Exercise(nextId(), resources.getString(R.string.dbexercise_76), exCategory3, -790);
		exDao.create(exe8);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe8.getName().toLowerCase(), exe8.getId()});
		Exercise exe9 = new Exercise(nextId(), resources.getString(R.string.dbexercise_77), exCategory3, -700);
		exDao.create(exe9);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe9.getName().toLowerCase(), exe9.getId()});
		Exercise exe10 = new Exercise(nextId(), resources.getString(R.string.dbexercise_78), exCategory3, -700);
		exDao.create(exe10);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe10.getName().toLowerCase(), exe10.getId()});
		Exercise exe11 = new Exercise(nextId(), resources.getString(R.string.dbexercise_79), exCategory3, -1060);
		exDao.create(exe11);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exe11.getName().toLowerCase(), exe11.getId()});
		
		// exercise_folder_3
		Exercise exa1 = new Exercise(nextId(), resources.getString(R.string.dbexercise_80), exCategory4, -620);
		// Fourth folder: 14 exercises, exa1 to exa14, with ids 10000079 to 10000092.
		exDao.create(exa1);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa1.getName().toLowerCase(), exa1.getId()});
		Exercise exa2 = new Exercise(nextId(), resources.getString(R.string.dbexercise_81), exCategory4, -501);
		exDao.create(exa2);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa2.getName().toLowerCase(), exa2.getId()});
		Exercise exa3 = new Exercise(nextId(), resources.getString(R.string.dbexercise_82), exCategory4, -584);
		exDao.create(exa3);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa3.getName().toLowerCase(), exa3.getId()});
		Exercise exa4 = new Exercise(nextId(), resources.getString(R.string.dbexercise_83), exCategory4, -334);
		exDao.create(exa4);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa4.getName().toLowerCase(), exa4.getId()});
		Exercise exa5 = new Exercise(nextId(), resources.getString(R.string.dbexercise_84), exCategory4, -384);
		exDao.create(exa5);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa5.getName().toLowerCase(), exa5.getId()});
		Exercise exa6 = new Exercise(nextId(), resources.getString(R.string.dbexercise_85), exCategory4, -1060);
		exDao.create(exa6);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa6.getName().toLowerCase(), exa6.getId()});
		Exercise exa7 = new Exercise(nextId(), resources.getString(R.string.dbexercise_86), exCategory4, -1230);
		exDao.create(exa7);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa7.getName().toLowerCase(), exa7.getId()});
		Exercise exa8 = new Exercise(nextId(), resources.getString(R.string.dbexercise_87), exCategory4, -620);
		exDao.create(exa8);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa8.getName().toLowerCase(), exa8.getId()});
		Exercise exa9 = new Exercise(nextId(), resources.getString(R.string.dbexercise_88), exCategory4, -800);
		exDao.create(exa9);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa9.getName().toLowerCase(), exa9.getId()});
		Exercise exa10 = new Exercise(nextId(), resources.getString(R.string.dbexercise_89), exCategory4, -167);
		exDao.create(exa10);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa10.getName().toLowerCase(), exa10.getId()});
		Exercise exa11 = new Exercise(nextId(), resources.getString(R.string.dbexercise_90), exCategory4, -219);
		exDao.create(exa11);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa11.getName().toLowerCase(), exa11.getId()});
		Exercise exa12 = new Exercise(nextId(), resources.getString(R.string.dbexercise_91), exCategory4, -109);
		exDao.create(exa12);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa12.getName().toLowerCase(), exa12.getId()});
		Exercise exa13 = new Exercise(nextId(), resources.getString(R.string.dbexercise_92), exCategory4, -132);
		exDao.create(exa13);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa13.getName().toLowerCase(), exa13.getId()});
		Exercise exa14 = new Exercise(nextId(), resources.getString(R.string.dbexercise_93), exCategory4, -130);
		exDao.create(exa14);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exa14.getName().toLowerCase(), exa14.getId()});
		
		// exercise_folder_4
		Exercise exb1 = new Exercise(nextId(), resources.getString(R.string.dbexercise_94), exCategory5, -167);
		// Only one exercise (id 10000093) goes into the fifth folder at this point. Its other 18
		// are inserted after the sixth folder's, so the fifth folder's ids are not contiguous.
		exDao.create(exb1);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exb1.getName().toLowerCase(), exb1.getId()});
		
		// exercise_folder_5
		Exercise exd1 = new Exercise(nextId(), resources.getString(R.string.dbexercise_95), exCategory6, -530);
		// Despite the exd prefix, these five go into exCategory6, the sixth folder, with ids
		// 10000094 to 10000098. The folder argument alone decides membership, not the variable
		// name or the position of the block.
		exDao.create(exd1);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd1.getName().toLowerCase(), exd1.getId()});
		Exercise exd2 = new Exercise(nextId(), resources.getString(R.string.dbexercise_96), exCategory6, -1060);
		exDao.create(exd2);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd2.getName().toLowerCase(), exd2.getId()});
		Exercise exd3 = new Exercise(nextId(), resources.getString(R.string.dbexercise_97), exCategory6, -790);
		exDao.create(exd3);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd3.getName().toLowerCase(), exd3.getId()});
		Exercise exd4 = new Exercise(nextId(), resources.getString(R.string.dbexercise_98), exCategory6, -790);
		exDao.create(exd4);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd4.getName().toLowerCase(), exd4.getId()});
		Exercise exd5 = new Exercise(nextId(), resources.getString(R.string.dbexercise_99), exCategory6, -1060);
		exDao.create(exd5);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd5.getName().toLowerCase(), exd5.getId()});
		
		// exercise_folder_4
		Exercise exd6 = new Exercise(nextId(), resources.getString(R.string.dbexercise_100), exCategory5, -439);
		// Back to exCategory5: exd6 to exd23 get ids 10000099 to 10000116, giving the fifth folder
		// 19 exercises in total.
		exDao.create(exd6);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd6.getName().toLowerCase(), exd6.getId()});
		Exercise exd7 = new Exercise(nextId(), resources.getString(R.string.dbexercise_101), exCategory5, -1085);
		exDao.create(exd7);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd7.getName().toLowerCase(), exd7.getId()});
		Exercise exd8 = new Exercise(nextId(), resources.getString(R.string.dbexercise_102), exCategory5, -620);
		exDao.create(exd8);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd8.getName().toLowerCase(), exd8.getId()});
		Exercise exd9 = new Exercise(nextId(), resources.getString(R.string.dbexercise_103), exCategory5, -700);
		exDao.create(exd9);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd9.getName().toLowerCase(), exd9.getId()});
		Exercise exd10 = new Exercise(nextId(), resources.getString(R.string.dbexercise_104), exCategory5, -1060);
		exDao.create(exd10);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd10.getName().toLowerCase(), exd10.getId()});
		Exercise exd11 = new Exercise(nextId(), resources.getString(R.string.dbexercise_105), exCategory5, -501);
		exDao.create(exd11);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd11.getName().toLowerCase(), exd11.getId()});
		Exercise exd12 = new Exercise(nextId(), resources.getString(R.string.dbexercise_106), exCategory5, -584);
		exDao.create(exd12);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd12.getName().toLowerCase(), exd12.getId()});
		Exercise exd13 = new Exercise(nextId(), resources.getString(R.string.dbexercise_107), exCategory5, -584);
		exDao.create(exd13);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd13.getName().toLowerCase(), exd13.getId()});
		Exercise exd14 = new Exercise(nextId(), resources.getString(R.string.dbexercise_108), exCategory5, -250);
		exDao.create(exd14);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd14.getName().toLowerCase(), exd14.getId()});
		Exercise exd15 = new Exercise(nextId(), resources.getString(R.string.dbexercise_109), exCategory5, -918);
		exDao.create(exd15);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd15.getName().toLowerCase(), exd15.getId()});
		Exercise exd16 = new Exercise(nextId(), resources.getString(R.string.dbexercise_110), exCategory5, -2110);
		exDao.create(exd16);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd16.getName().toLowerCase(), exd16.getId()});
		Exercise exd17 = new Exercise(nextId(), resources.getString(R.string.dbexercise_111), exCategory5, -1409);
		exDao.create(exd17);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd17.getName().toLowerCase(), exd17.getId()});
		Exercise exd18 = new Exercise(nextId(), resources.getString(R.string.dbexercise_112), exCategory5, -260);
		exDao.create(exd18);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd18.getName().toLowerCase(), exd18.getId()});
		Exercise exd19 = new Exercise(nextId(), resources.getString(R.string.dbexercise_113), exCategory5, -1230);
		exDao.create(exd19);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd19.getName().toLowerCase(), exd19.getId()});
		Exercise exd20 = new Exercise(nextId(), resources.getString(R.string.dbexercise_114), exCategory5, -700);
		exDao.create(exd20);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd20.getName().toLowerCase(), exd20.getId()});
		Exercise exd21 = new Exercise(nextId(), resources.getString(R.string.dbexercise_115), exCategory5, -310);
		exDao.create(exd21);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd21.getName().toLowerCase(), exd21.getId()});
		Exercise exd22 = new Exercise(nextId(), resources.getString(R.string.dbexercise_116), exCategory5, -530);
		exDao.create(exd22);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd22.getName().toLowerCase(), exd22.getId()});
		Exercise exd23 = new Exercise(nextId(), resources.getString(R.string.dbexercise_117), exCategory5, -334);
		exDao.create(exd23);
		database.getDatabase().execSQL("INSERT INTO FT_SEARCH(name,refid,type) VALUES(?,?,2)", new Object[] {
				exd23.getName().toLowerCase(), exd23.getId()});
		
		// Measured after all 117 exercise inserts and their 117 FT_SEARCH statements, so the
		// difference spans that whole phase in milliseconds.
		long timeFinish = System.currentTimeMillis();
		// Reports the duration through Log.e under this instance's logTag, which the constructor
		// set to "ExerciseDB".
		Log.e(logTag, "Exercises are initialized in " + (timeFinish - timeStart) + " msec");
	}
	
	/**
	 * Tells whether the exercise table holds at least one row, in any folder. An SQLException is
	 * logged and reported as false, the same answer as an empty table, so a caller cannot tell the
	 * two apart.
	 */
	public boolean hasExercises() {
		try {
			// countOf() counts every row in the exercise table; any count of one or more returns
			// true.
			if (database.getExerciseDao().countOf() > 0)
				return true;
		} catch (SQLException e) {
			// Logged rather than thrown, so callers get a plain boolean without handling
			// SQLException.
			Log.e(logTag, e.toString());
		}
		return false;
	}
	
	// ids of the built-in exercises start at 10000000
	private int nextId() {
		// Pre-increment before use: the first call moves idSequence from -1 to 0 and returns
		// 10000000, and the 117th call, the last one made by populateDefaultExercises(), returns
		// 10000116.
		++idSequence;
		return 10000000 + idSequence;
	}
}
