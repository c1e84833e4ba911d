/*
 * Stand-in for Google Play services (not on this device): a Fitness data type: its name and fields.
 */
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

public final class DataType {
	public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", Field.FIELD_ACTIVITY);
	public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", Field.FIELD_AVERAGE);
	public static final DataType AGGREGATE_WEIGHT_SUMMARY = new DataType("com.google.weight.summary", Field.FIELD_AVERAGE);

	private final String name;
	private final List<Field> fields;

	DataType(String name, Field... fields) {
		this.name = name;
		this.fields = Arrays.asList(fields);
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}
}
