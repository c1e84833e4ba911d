/*
 * Maps a mission to a mission row through ORMLite, linking it to a stored track by trackId and to
 * its creator by author, with plain field accessors.
 */
package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A GPS mission: a recorded track (trackId) to be run again, with its description, category,
 * icon and picture. author is the creating user's id.
 */
@DatabaseTable(tableName = "mission")
public class Mission {

	/**
	 * Generated by the database on insert; exposed through getId only.
	 */
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	String name;

	/**
	 * The width of 1024 gives these text columns more room than name, which keeps ORMLite's
	 * default size.
	 */
	@DatabaseField(width = 1024)
	String description;

	@DatabaseField(width = 1024)
	String category;

	@DatabaseField(width = 1024)
	String icon;

	@DatabaseField(width = 1024)
	String picture;

	/**
	 * Indexed, like author, so missions can be looked up by their track or by their creator.
	 */
	@DatabaseField(index = true)
	int trackId;

	@DatabaseField(index = true)
	int author;

	/**
	 * created, lastTryingDate and rating are indexed for queries that sort or filter by them;
	 * modified is not.
	 */
	@DatabaseField(index = true)
	long created;

	@DatabaseField
	long modified;

	@DatabaseField(index = true)
	long lastTryingDate;

	@DatabaseField(index = true)
	float rating;

	public int getAuthor() {
		return author;
	}

	public String getCategory() {
		return category;
	}

	public long getCreated() {
		return created;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setAuthor(final int author) {
		this.author = author;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public void setCreated(final long created) {
		this.created = created;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setIcon(final String icon) {
		this.icon = icon;
	}

	public void setLastTryingDate(final long lastTryingDate) {
		this.lastTryingDate = lastTryingDate;
	}

	public void setModified(final long modified) {
		this.modified = modified;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setPicture(final String picture) {
		this.picture = picture;
	}

	public void setTrackId(final int trackId) {
		this.trackId = trackId;
	}
}
