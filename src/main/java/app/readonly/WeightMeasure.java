/*
 * Holds one weight measure for a product: a description, an ordering number seq, an amount and its
 * gram weight, plus two optional extra values that are null when absent.
 */
package app.readonly;

public class WeightMeasure implements app.db.exercise.WeightMeasure {
	String description;
	int seq;
	float amount;
	float grWeight;
	Float extraValue1;
	Float extraValue2;
	
	public WeightMeasure(String description, int seq, float amount,
			float grWeight, Float extraValue1, Float extraValue2) {
		super();
		this.description = description;
		this.seq = seq;
		this.amount = amount;
		this.grWeight = grWeight;
		this.extraValue1 = extraValue1;
		this.extraValue2 = extraValue2;
	}

	@Override
	public int compareTo(Object another) {
		// Measures are ordered by seq, which is what sorting a product's measure list uses.
		// Comparing with anything that is not a WeightMeasure throws ClassCastException.
		return (new Integer(this.seq)).compareTo(((app.db.exercise.WeightMeasure)another).getSeq());
	}

	@Override
	public float getAmount() {
		return amount;
	}
	@Override
	public String getDescription() {
		return description;
	}
	@Override
	public float getGrWeight() {
		return grWeight;
	}
	@Override
	public int getSeq() {
		return seq;
	}

}
