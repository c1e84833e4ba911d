/*
 * Describes a food entry: id, category, calories, macronutrients, a measure code, GUID, and its
 * list of weight measures.
 */
package app.db.exercise;

import java.util.List;

public interface FoodInfo extends NamedItem {
	public int getId();

	@Override
	public String getName();

	public String getCategory();

	public float getCalories();

	public float getCarbohydrate();

	public float getFat();

	public float getProtein();

	public int getMeasure();

	public String getGUID();

	List<WeightMeasure> getWeightMeasures();

}
