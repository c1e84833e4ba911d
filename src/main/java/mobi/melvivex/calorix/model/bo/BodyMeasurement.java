/*
 * Maps one row of the ORMLite table "stats": a single float reading of one kind, stamped with a
 * date, with its kind given by the byte codes declared here. Date and type are both indexed, so
 * rows can be looked up by either.
 */
package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "stats")
public class BodyMeasurement {
	/**
	 * Codes 0 to 4 form one group and 10 to 30 another; 5 to 9 are unused, and any new code must
	 * fit in a byte.
	 */
	public static final byte EER = 0;
	public static final byte PA = 1;
	public static final byte PROTEIN = 2;
	public static final byte FATS = 3;
	public static final byte CARB = 4;

	public static final byte WEIGHT = 11;
	public static final byte HEIGHT = 10;
	public static final byte BUST = 12;
	public static final byte WAIST = 13;
	public static final byte HIPS = 14;
	public static final byte NECK = 15;
	public static final byte CHEST = 16;
	public static final byte UPPER_ARM = 17;
	public static final byte FOREARM = 18;
	public static final byte THIGHS = 19;
	public static final byte CALVES = 20;
	public static final byte WRIST = 21;
	public static final byte SHOULDER = 22;
	public static final byte BICEPS = 23;
	public static final byte ANKLES = 24;
	public static final byte KNEE = 25;
	public static final byte HIGH_HIPS = 26;
	public static final byte BLOOD_SUGAR = 27;
	public static final byte PRESSURE_TOP = 28;
	public static final byte PRESSURE_BOTTOM = 29;
	public static final byte PULSE_RATE = 30;

	/**
	 * ORMLite assigns this when the row is created.
	 */
	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField(index=true)
	private long date;
	@DatabaseField(index=true)
	private byte type; // see types above
	/**
	 * Stored as given; the class applies no unit or range to it.
	 */
	@DatabaseField
	private float value;

	public BodyMeasurement() {

	}

	public long getDate() {
		return date;
	}

	public long getId() {
		return id;
	}

	public byte getType() {
		return type;
	}

	public float getValue() {
		return value;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
