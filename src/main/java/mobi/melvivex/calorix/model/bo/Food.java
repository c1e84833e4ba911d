/*
 * ORMLite-mapped row of the "food" table holding a food's nutrient values, name, barcode, picture,
 * folder id and measure code, exposed as a FoodInfo and sorted by name. The measure field holds
 * one of the *_MEASURE codes below. Two fields are not persisted: folderName, returned as the
 * category, and measures, the weight-measure list; both stay null after loading until their
 * setters are called. ExtendedFood subclasses it and overrides the GUID, category and read-only
 * behaviour.
 */
package mobi.melvivex.calorix.model.bo;

import app.db.exercise.NamedItem;
import app.db.exercise.WeightMeasure;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "food")
public class Food implements app.db.exercise.FoodInfo, Comparable<NamedItem> {

	/**
	 * Codes stored in the measure column; nothing in this class checks that a value is one of
	 * them.
	 */
	public static final int GRAMM_100_MEASURE = 0;
	public static final int ML_100_MEASURE = 1;
	public static final int PIECE_MEASURE = 2;
	public static final int PORTION_MEASURE = 3;
	public static final int CUSTOM_MEASURE = 4;
	public static final int MINUTE_MEASURE = 5;

	@DatabaseField
	protected float calories;

	@DatabaseField
	protected float protein;

	@DatabaseField
	protected float fat;
	@DatabaseField
	protected float carbohydrate;

	/**
	 * Assigned by ORMLite on insert, and 0 until then.
	 */
	@DatabaseField(generatedId = true)
	protected int id;

	@DatabaseField(index = true)
	protected String name;

	@DatabaseField(index = true)
	protected String barcode;

	/**
	 * A column width of 1024 sets the size of the picture column.
	 */
	@DatabaseField(width = 1024)
	protected String picture;

	protected String folderName;

	@DatabaseField(index = true)
	protected int folder;

	@DatabaseField
	protected int measure;

	protected List<WeightMeasure> measures;

	@DatabaseField(index = true)
	protected long created;
	@DatabaseField(index = true)
	protected long modified;

	@DatabaseField
	protected int avatar;

	@Override
	public int compareTo(final NamedItem other) {
		return getName().compareToIgnoreCase(other.getName());
	}

	public int getAvatar() {
		return avatar;
	}

	public String getBarcode() {
		return barcode;
	}

	public float getCalories() {
		return calories;
	}

	public float getCarbohydrate() {
		return carbohydrate;
	}

	public String getCategory() {
		return folderName;
	}

	public long getCreated() {
		return created;
	}

	public float getFat() {
		return fat;
	}

	public int getFolder() {
		return folder;
	}

	public String getGUID() {
		// The key comes from the created timestamp, so created 1000 gives "dev:1000", two foods
		// with the same created value share a key, and an unset created gives the same key for all
		// of them.
		return "dev:" + Long.toString(created);
	}

	public int getId() {
		return id;
	}

	public int getMeasure() {
		return measure;
	}

	public long getModified() {
		return modified;
	}

	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public float getProtein() {
		return protein;
	}

	public List<WeightMeasure> getWeightMeasures() {
		return measures;
	}

	public boolean isCategory() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}

	public void setAvatar(final int avatar) {
		this.avatar = avatar;
	}

	public void setBarcode(final String barcode) {
		this.barcode = barcode;
	}

	public void setCalories(final float calories) {
		this.calories = calories;
	}

	public void setCarbohydrate(final float carbohydrate) {
		this.carbohydrate = carbohydrate;
	}

	public void setCategory(final String folderName) {
		this.folderName = folderName;
	}

	public void setCreated(final long created) {
		this.created = created;
	}

	public void setFat(final float fat) {
		this.fat = fat;
	}

	public void setFolder(final int folder) {
		this.folder = folder;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setMeasure(final int measure) {
		this.measure = measure;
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

	public void setProtein(final float protein) {
		this.protein = protein;
	}

	/**
	 * Takes a raw List, so element types are not checked here; getWeightMeasures later returns
	 * this same list reference.
	 */
	public void setWeightMeasures(final List measures) {
		this.measures = measures;
	}

}
