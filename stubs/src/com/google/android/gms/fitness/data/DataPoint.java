/*
 * Stand-in for Google Play services (not on this device): one Fitness reading over a time span.
 */
package com.google.android.gms.fitness.data;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
	private final DataType type;
	private final long startNanos;
	private final long endNanos;
	private final Map<Field, Value> values;

	public DataPoint(DataType type, long startNanos, long endNanos, Map<Field, Value> values) {
		this.type = type;
		this.startNanos = startNanos;
		this.endNanos = endNanos;
		this.values = values;
	}

	public DataType getDataType() {
		return type;
	}

	public long getStartTime(TimeUnit unit) {
		return unit.convert(startNanos, TimeUnit.NANOSECONDS);
	}

	public long getEndTime(TimeUnit unit) {
		return unit.convert(endNanos, TimeUnit.NANOSECONDS);
	}

	public Value getValue(Field field) {
		return values.get(field);
	}
}
