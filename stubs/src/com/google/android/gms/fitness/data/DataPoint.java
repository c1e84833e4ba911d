/*
 * Stand-in for Google Play services (not on this device): one Fitness reading over a time span.
 * A history read here returns no data, so no reading is ever made.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public abstract class DataPoint {
	public abstract DataType getDataType();

	public abstract long getStartTime(TimeUnit unit);

	public abstract long getEndTime(TimeUnit unit);

	public abstract Value getValue(Field field);
}
