/*
 * Comparable weight measure with sequence number, description, gram weight and amount.
 */
package app.db.exercise;

public interface WeightMeasure extends Comparable {
	public int getSeq();

	public String getDescription();

	public float getGrWeight();

	public float getAmount();
}
