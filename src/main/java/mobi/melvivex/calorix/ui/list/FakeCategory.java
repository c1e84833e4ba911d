/*
 * A DbItem that holds only a display name and a parent name. It always reports itself as a
 * read-only category with database id 0, so list code can show it next to stored items.
 */
package mobi.melvivex.calorix.ui.list;

import app.db.exercise.DbItem;

public class FakeCategory implements DbItem {

	@Override
	public String getName() {
		return name;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setName(String name) {
		this.name = name;
	}

	String name;
	String parent;

	public FakeCategory(String parent, String name) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public boolean isCategory() {
		return true;
	}

	@Override
	public int getDbId() {
		// A fixed id of 0 for every instance, so it cannot tell two such rows apart.
		return 0;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
