/*
 * Comparable named group that lists its database children, looks up one child, and searches by
 * phrase.
 */
package app.db.exercise;

import java.util.List;

public interface ItemGroup extends NamedItem, Comparable<ItemGroup> {
	
	public int getId();

	@Override
	public String getName();

	public List<DbItem> getChildren();
	
	public NamedItem getChild(int gid);
	
	List<NamedItem> search(String phrase);
	
}
