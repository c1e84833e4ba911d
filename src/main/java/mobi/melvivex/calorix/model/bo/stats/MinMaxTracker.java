/*
 * Keeps the smallest and largest doubles seen. reset() starts min at +infinity and max at
 * -infinity, so the first update() sets both, and hasData() reports whether values have arrived
 * since then. update(NaN) changes nothing and returns false.
 */
package mobi.melvivex.calorix.model.bo.stats;

public class MinMaxTracker {
	private double min, max;

	public MinMaxTracker() {
		reset();
	}

	public void reset() {
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
	}

	public void set(double min, double max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * 
	 * @param value
	 * @return true when min or / and max values changed
	 */
	public boolean update(double value) {
		boolean localBool = false;
		if (value < min) {
			min = value;
			localBool = true;
		}
		// This is not an else branch, so one value can become both min and max, as happens on the
		// first update.
		if (value > max) {
			max = value;
			localBool = true;
		}
		return localBool;
	}

	public double getMax() {
		return max;
	}

	public double getMin() {
		return min;
	}

	public boolean hasData() {
		return (min != Double.POSITIVE_INFINITY)
				&& (max != Double.NEGATIVE_INFINITY);
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void setMin(double min) {
		this.min = min;
	}

	@Override
	public String toString() {
		return "Min: " + min + " Max: " + max;
	}
}
