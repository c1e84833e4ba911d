/*
 * ORMLite-mapped row of the "folder" table whose non-null name holds a path. getShortName returns
 * the last slash-separated segment of that path, and compareTo orders folders case-insensitively
 * by the full path. getDbId maps the stored type byte to a fixed id value.
 */
package mobi.melvivex.calorix.model.bo;

import app.db.exercise.DbItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.StringTokenizer;

@DatabaseTable(tableName = "folder")
public class Folder implements DbItem, Comparable<Folder> {

	public static final String PATH_DELIMITER = ".";

	@DatabaseField(generatedId = true)
	int id;

	// path
	@DatabaseField(canBeNull = false, index = true)
	String name;

	@DatabaseField
	byte type;

	@DatabaseField(index = true)
	private long created;

	@DatabaseField(index = true)
	private long modified;

	public Folder() {
		super();
	}

	/**
	 * For example, "a/b/c" gives "c". StringTokenizer skips empty tokens, so "a/b/" gives "b",
	 * while a name made only of slashes is returned unchanged.
	 */
	public String getShortName() {
		if (name == null) {
			return null;
		}
		String result = name;

		if (name.indexOf("/") >= 0) {
			final StringTokenizer st = new StringTokenizer(name, "/");
			while (st.hasMoreTokens()) {
				result = st.nextToken();
			}
		} else {
			result = name;
		}

		return result;

	}

	@Override
	public int compareTo(final Folder another) {
		// Compares the full path, not the short name; a null name would throw here, which
		// canBeNull = false on the column rules out for stored rows.
		return getName().compareToIgnoreCase(another.getName());
	}

	public long getCreated() {
		return created;
	}

	/**
	 * Types 0 and 1 map to the same value, and any other type gives 0.
	 */
	public int getDbId() {
		switch (type) {
		case 0:
			return -200;
		case 1:
			return -200;
		case 2:
			return -199;
		default:
			return 0;
		}
	}

	public int getId() {
		return id;
	}

	public long getModified() {
		return modified;
	}

	public String getName() {
		return name;
	}

	public byte getType() {
		return type;
	}

	public boolean isCategory() {
		return true;
	}

	public boolean isReadOnly() {
		return false;
	}

	public void setCreated(final long created) {
		this.created = created;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setModified(final long modified) {
		this.modified = modified;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setType(final byte type) {
		this.type = type;
	}
}
