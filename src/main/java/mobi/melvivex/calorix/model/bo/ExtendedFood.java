/*
 * Food row stored in the "food_ext" table that adds author, rating and an explicit GUID to Food's
 * fields and always reports itself as read-only. Its GUID comes from the stored field instead of
 * Food's created-time key, and its category is derived from the author name instead of a folder.
 */
package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "food_ext")
public class ExtendedFood extends Food {

	@DatabaseField
	protected int author;
	@DatabaseField
	protected String authorName;
	@DatabaseField
	protected int authorLevel;
	@DatabaseField(index = true)
	protected String GUID;
	@DatabaseField
	protected boolean ratable;
	@DatabaseField
	protected int rating;

	public ExtendedFood() {
		super();
	}

	public int getAuthor() {
		return author;
	}

	public int getAuthorLevel() {
		return authorLevel;
	}

	public String getAuthorName() {
		return authorName;
	}

	@Override
	public String getCategory() {
		return authorName == null || "0".equals(authorName) ? ""
				: "@" + authorName;
	}

	@Override
	public String getGUID() {
		return GUID;
	}

	public int getRating() {
		return rating;
	}

	public boolean isRatable() {
		return ratable;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	public void setAuthor(final int author) {
		this.author = author;
	}

	public void setAuthorLevel(final int authorLevel) {
		this.authorLevel = authorLevel;
	}

	public void setAuthorName(final String authorName) {
		this.authorName = authorName;
	}

	public void setGUID(final String guid) {
		GUID = guid;
	}

	public void setRatable(final boolean ratable) {
		this.ratable = ratable;
	}

	public void setRating(final int rating) {
		this.rating = rating;
	}

}
