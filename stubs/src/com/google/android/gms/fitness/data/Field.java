/*
 * Stand-in for Google Play services (not on this device): a field of a Fitness data type.
 */
package com.google.android.gms.fitness.data;

public final class Field {
	public static final Field FIELD_ACTIVITY = new Field();
	public static final Field FIELD_AVERAGE = new Field();

	private Field() {
	}
}
