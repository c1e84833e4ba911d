/*
 * Stand-in for Google Play services (not on this device): the value of one field of a data point.
 */
package com.google.android.gms.fitness.data;

public final class Value {
	private final float value;

	public Value(float value) {
		this.value = value;
	}

	public float asFloat() {
		return value;
	}

	public int asInt() {
		return (int) value;
	}
}
