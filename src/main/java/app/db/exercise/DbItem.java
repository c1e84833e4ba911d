/*
 * Named item that also exposes an integer database identifier.
 */
package app.db.exercise;

public interface DbItem extends NamedItem {

	public int getDbId();

}
