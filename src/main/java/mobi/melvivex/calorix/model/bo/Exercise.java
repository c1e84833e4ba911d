/*
 * ORMLite-mapped row of the "exercise" table describing an exercise by its calorie value, owning
 * folder id and modification and sync timestamps, exposed as a CalorieItem. The id is supplied by
 * the caller rather than generated, and getGUID builds a string key from it. The folder's display
 * name in folderName is not persisted, so it is null after loading until setCategory is called.
 */
package mobi.melvivex.calorix.model.bo;

import app.db.exercise.CalorieItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "exercise")
public class Exercise implements CalorieItem {

	public final static String EXERCISE_GUID_PREFIX = "exe:";
	public final static String GOOGLE_FIT_ACTIVITY_GUID_PREFIX = "fit:";
	@DatabaseField
	float calories;
	/**
	 * Not generated, so the id must be set before the row is created.
	 */
	@DatabaseField(id = true, index = true, unique = true)
	int id;
	@DatabaseField(index = true)
	String name;
	String folderName;
	@DatabaseField(index = true)
	int folder;
	@DatabaseField(index = true)
	long lastModified;
	@DatabaseField(index = true)
	long lastSynced;

	public Exercise() {
		super();
	}

	/**
	 * parent must be non-null because only its id is read and kept; the int calories value is
	 * widened to float.
	 */
	public Exercise(final int id, final String name, final Folder parent, final int calories) {
		super();
		this.id = id;
		this.name = name;
		this.folder = parent.getId();
		this.calories = calories;
	}

	public float getCalories() {
		return calories;
	}

	public String getCategory() {
		return folderName;
	}

	public int getFolder() {
		return folder;
	}

	/**
	 * For example, id 42 gives "exe:42".
	 */
	public String getGUID() {
		return EXERCISE_GUID_PREFIX + Integer.toString(this.id);
	}

	public int getId() {
		return id;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getLastSynced() {
		return this.lastSynced;
	}

	public String getName() {
		return name;
	}

	public boolean isCategory() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}

	public void setCalories(final float calories) {
		this.calories = calories;
	}

	public void setCategory(final String folderName) {
		this.folderName = folderName;
	}

	public void setFolder(final int folder) {
		this.folder = folder;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setLastModified(final long lastModified) {
		this.lastModified = lastModified;
	}

	public void setLastSynced(final long lastSynced) {
		this.lastSynced = lastSynced;
	}

	public void setName(final String name) {
		this.name = name;
	}

}
