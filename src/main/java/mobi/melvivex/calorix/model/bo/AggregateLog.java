/*
 * Maps one day's diary totals to an aggregate_log row through ORMLite annotations, with a plain
 * getter and setter for the date and each sum.
 */
package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The diary's total for one day: date is the day's local midnight, the sums are those of the
 * day's log entries.
 */
@DatabaseTable(tableName = "aggregate_log")
public class AggregateLog {

	/**
	 * Assigned by the database on insert and has no accessor, so code reaches rows by their date.
	 */
	@DatabaseField(generatedId = true)
	int id;

	/**
	 * Indexed so a day's row can be looked up by its timestamp.
	 */
	@DatabaseField(index = true)
	long date;

	@DatabaseField
	float calories;

	@DatabaseField
	float carbohydrate;

	@DatabaseField
	float fat;

	@DatabaseField
	float protein;

	public float getCalories() {
		return calories;
	}

	public float getCarbohydrate() {
		return carbohydrate;
	}

	public long getDate() {
		return date;
	}

	public float getFat() {
		return fat;
	}

	public float getProtein() {
		return protein;
	}

	public void setCalories(final float calories) {
		this.calories = calories;
	}

	public void setCarbohydrate(final float carbohydrate) {
		this.carbohydrate = carbohydrate;
	}

	public void setDate(final long date) {
		this.date = date;
	}

	public void setFat(final float fat) {
		this.fat = fat;
	}

	public void setProtein(final float protein) {
		this.protein = protein;
	}
}
