/*
 * ORMLite-mapped row of the "measure" table describing one serving unit of a food: its name,
 * amount, gram weight, position seq and the owning food's id in foodId. compareTo orders measures
 * by seq, so a food's measures sort in ascending sequence.
 */
package mobi.melvivex.calorix.model.bo;

import app.db.exercise.WeightMeasure;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "measure")
public class FoodMeasure implements WeightMeasure {

	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	int seq;

	@DatabaseField
	float amount;

	public void setAmount(final float amount) {
		this.amount = amount;
	}

	@DatabaseField
	String name;

	@DatabaseField
	float grWeight;

	@DatabaseField(index = true)
	int foodId;

	public void setFoodId(final int foodId) {
		this.foodId = foodId;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setSeq(final int seq) {
		this.seq = seq;
	}

	public int getId() {
		return id;
	}

	public int getFoodId() {
		return foodId;
	}

	public String getName() {
		return name;
	}

	public int getSeq() {
		return seq;
	}

	public float getAmount() {
		return amount;
	}

	/**
	 * Uses the stored name as the description.
	 */
	public String getDescription() {
		return this.name;
	}

	public float getGrWeight() {
		return grWeight;
	}

	public void setGrWeight(final float grWeight) {
		this.grWeight = grWeight;
	}

	@Override
	public int compareTo(final Object another) {
		final WeightMeasure m = (WeightMeasure) another;

		return new Integer(seq).compareTo(new Integer(m.getSeq()));
	}
}
