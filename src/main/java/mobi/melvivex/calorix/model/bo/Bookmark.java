/*
 * Persists a bookmark as an ORMLite row and also serves as a NamedItem, so it can be listed and
 * sorted by name together with other NamedItem implementations.
 */
package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.exercise.NamedItem;

/**
 * A bookmark ("note") in one of the user's folders. target is the key of the food it points to
 * ("int:", "ext:" ...); type 3 marks a bookmark that carries an online food.
 */
@DatabaseTable(tableName = "bookmark")
public class Bookmark implements NamedItem, Comparable<NamedItem> {

	/**
	 * Database-generated key, readable through getId but with no setter.
	 */
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(index = true)
	String name;

	@DatabaseField(index = true)
	int folder;

	@DatabaseField(index = true)
	String target;

	@DatabaseField
	int type;

	/**
	 * Indexed, as is modified, so queries can filter or sort by these timestamps.
	 */
	@DatabaseField(index = true)
	long created;

	@DatabaseField(index = true)
	long modified;

	/**
	 * Case-insensitive name order, so "apple" sorts before "Banana"; a null name on either side
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(final NamedItem other) {
		return getName().compareToIgnoreCase(other.getName());
	}

	public long getCreated() {
		return created;
	}

	public int getFolder() {
		return folder;
	}

	public int getId() {
		return id;
	}

	public long getModified() {
		return modified;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public int getType() {
		return type;
	}

	/**
	 * Both flags are constant: a bookmark is never a category and never read-only.
	 */
	@Override
	public boolean isCategory() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	public void setCreated(final long created) {
		this.created = created;
	}

	public void setFolder(final int folder) {
		this.folder = folder;
	}

	public void setModified(final long modified) {
		this.modified = modified;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setTarget(final String target) {
		this.target = target;
	}

	public void setType(final int type) {
		this.type = type;
	}
}
