package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's daily target for one nutrient (type is a Nutrient code): minimum, optimal and
 * maximum amounts and the colour it is drawn in. timestamp is the last change, -1 when the
 * server reports the setting deleted. Settings sort by their nutrient's code.
 */
@DatabaseTable(tableName = "nutrient_setting")
public class NutrientSetting implements Comparable<NutrientSetting> {

	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(index = true)
	byte type;

	@DatabaseField
	long timestamp;

	@DatabaseField
	int color;

	@DatabaseField
	float min;

	@DatabaseField
	float optimal;

	@DatabaseField
	float max;

	@Override
	public int compareTo(NutrientSetting other) {
		return type - other.type;
	}

	public int getColor() {
		return color;
	}

	public float getMax() {
		return max;
	}

	public float getMin() {
		return min;
	}

	public float getOptimal() {
		return optimal;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public byte getType() {
		return type;
	}

	public void setColor(final int color) {
		this.color = color;
	}

	public void setMax(final float max) {
		this.max = max;
	}

	public void setMin(final float min) {
		this.min = min;
	}

	public void setOptimal(final float optimal) {
		this.optimal = optimal;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public void setType(final int type) {
		this.type = (byte) type;
	}
}
