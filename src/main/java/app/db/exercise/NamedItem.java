/*
 * Base contract for anything with a name, a read-only flag and a category flag.
 */
package app.db.exercise;

public interface NamedItem {
	public String getName();

	public boolean isReadOnly();

	public boolean isCategory();
}
