/*
 * Stand-in for Google Play services (not on this device): the value of one field of a data point.
 * Only a reading has one, and no reading is ever made here.
 */
package com.google.android.gms.fitness.data;

public abstract class Value {
	public abstract float asFloat();

	public abstract int asInt();
}
