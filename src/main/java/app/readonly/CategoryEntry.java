/*
 * Holds one category inside a read-only product file. ReadOnlyCategory uses startId to decide
 * which category holds a product id, and uses offset as the byte position in the products file
 * where that category's records begin.
 */
package app.readonly;

import app.db.exercise.DbItem;

public class CategoryEntry implements DbItem {
	private int startId;
	private int offset;
	private int id;
	private String name;

	public CategoryEntry(String name, int startId, int offset, int catId) {
		this.name = name;
		this.startId = startId;
		this.offset = offset;
		this.id = catId;
	}

	public int getOffset() {
		return offset;
	}

	public int getStartId() {
		return startId;
	}

	@Override
	public int getDbId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isCategory() {
		return true;
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
}
