/*
 * ORMLite-mapped row of the "log" table, recording one logged food with its nutrient totals,
 * quantity, measure, meal and date. getNutrients turns the stored totals into a list of typed
 * Nutrient values. compareTo orders entries first by a meal rank taken from the map given to
 * setMealHash, then by date. Because getMeal never returns null, compareTo always looks up that
 * map, so setMealHash must be called on every entry before sorting. clone yields a copy that saves
 * as a new row.
 */
package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "log")
public class DiaryEntry implements Cloneable, Comparable<DiaryEntry> {

	/**
	 * ORMLite assigns this on insert; clone leaves it at 0, so a cloned entry is inserted as a new
	 * row rather than overwriting this one.
	 */
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	float calories;

	@DatabaseField
	float carbohydrate;

	@DatabaseField
	float fat;

	@DatabaseField
	float protein;

	@DatabaseField(index = true)
	String foodGUID;

	/**
	 * Defaults to construction time; clone sets its own current time instead of copying this
	 * value.
	 */
	@DatabaseField(index = true)
	long created = System.currentTimeMillis();

	@DatabaseField(index = true)
	long date;

	@DatabaseField(index = true)
	String name;

	@DatabaseField
	float weightMeasureGramms;

	@DatabaseField
	String weightMeasure;

	@DatabaseField
	float qty;

	@DatabaseField
	int measure;

	@DatabaseField
	String meal;

	@DatabaseField(index = true)
	long modified;

	/**
	 * Calories are always added, even when zero; protein, carbohydrate and fat are added only when
	 * positive, in that order. For example, calories 120, protein 0, carbohydrate 0, fat 3 gives
	 * [type 0 = 120, type 2 = 3].
	 */
	public List<Nutrient> getNutrients() {
		final List<Nutrient> result = new ArrayList<Nutrient>();

		// nutrient types: 0 calories, 1 protein, 2 fat, 3 carbohydrate
		Nutrient n = new Nutrient();
		n.setType(0);
		n.setValue(getCalories());
		result.add(n);
		if (getProtein() > 0) {
			n = new Nutrient();
			n.setType(1);
			n.setValue(getProtein());
			result.add(n);
		}
		if (getCarbohydrate() > 0) {
			n = new Nutrient();
			n.setType(3);
			n.setValue(getCarbohydrate());
			result.add(n);
		}
		if (getFat() > 0) {
			n = new Nutrient();
			n.setType(2);
			n.setValue(getFat());
			result.add(n);
		}
		return result;
	}

	public DiaryEntry() {
		super();
	}

	@Override
	public DiaryEntry clone() {
		final DiaryEntry entry = new DiaryEntry();

		entry.date = this.date;
		entry.name = getName();
		entry.weightMeasure = weightMeasure;
		entry.weightMeasureGramms = weightMeasureGramms;
		entry.foodGUID = foodGUID;
		entry.qty = qty;
		entry.measure = measure;
		entry.created = System.currentTimeMillis();
		entry.calories = calories;
		entry.carbohydrate = carbohydrate;
		entry.fat = fat;
		entry.protein = protein;
		entry.meal = meal;
		entry.modified = modified;

		return entry;
	}

	@Override
	public int compareTo(final DiaryEntry another) {
		if (getMeal() != null && another.getMeal() != null) {
			final Integer my = mealHash.get(getMeal().trim().hashCode());
			final Integer other = mealHash.get(another.getMeal().trim()
					.hashCode());
			// An unranked meal sorts before a ranked one; two unranked meals go on to the date.
			if (my == null || other == null) {
				// At least one side is null here, so this reference test is true exactly when only
				// one of them is null.
				if (my != other) {
					return my == null ? -1 : 1;
				}
			} else {
				final int result = my.compareTo(other);
				if (result != 0) {
					return result;
				}
			}
		}

		// Reached on an equal rank or two unranked meals, and orders by ascending date.
		return new Long(date).compareTo(new Long(another.getDate()));
	}

	public float getCalories() {
		return calories;
	}

	public float getCarbohydrate() {
		return carbohydrate;
	}

	public long getCreated() {
		return created;
	}

	public long getDate() {
		return date;
	}

	public float getFat() {
		return fat;
	}

	public String getFoodGUID() {
		return foodGUID;
	}

	public int getId() {
		return id;
	}

	/**
	 * Substitutes "" for a stored null, so callers, including compareTo, never receive null.
	 */
	public String getMeal() {
		if (meal == null) {
			return "";
		} else {
			return meal;
		}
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

	public float getProtein() {
		return protein;
	}

	public float getQty() {
		return qty;
	}

	public String getWeightMeasure() {
		return weightMeasure;
	}

	public float getWeightMeasureGramms() {
		return weightMeasureGramms;
	}

	public void setCalories(final float calories) {
		this.calories = calories;
	}

	public void setCarbohydrate(final float carbohydrate) {
		this.carbohydrate = carbohydrate;
	}

	public void setCreated(final long created) {
		this.created = created;
	}

	public void setDate(final long date) {
		this.date = date;
	}

	public void setFat(final float fat) {
		this.fat = fat;
	}

	public void setFoodGUID(final String foodGUID) {
		this.foodGUID = foodGUID;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setMeal(final String meal) {
		this.meal = meal;
	}

	/**
	 * Not a database field, so it is lost on load and must be set again; keys are hash codes of
	 * trimmed meal names and values are sort ranks.
	 */
	HashMap<Integer, Integer> mealHash;

	public void setMealHash(final HashMap<Integer, Integer> mealHash) {
		this.mealHash = mealHash;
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

	public void setProtein(final float protein) {
		this.protein = protein;
	}

	public void setQty(final float qty) {
		this.qty = qty;
	}

	public void setWeightMeasure(final String weightMeasure) {
		this.weightMeasure = weightMeasure;
	}

	public void setWeightMeasureGramms(final float weightMeasureGramms) {
		this.weightMeasureGramms = weightMeasureGramms;
	}

}
