/*
 * Read-only view of an item with a name, calories and a GUID.
 */
package app.db.exercise;

public interface CalorieItem extends NamedItem {
	@Override
	public String getName();

	public float getCalories();

	public String getGUID();

}
