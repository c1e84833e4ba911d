/*
 * Stand-in for Google Play services (not on this device): the data points of one data type.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class DataSet {
	private final List<DataPoint> points = new ArrayList<DataPoint>();

	public List<DataPoint> getDataPoints() {
		return points;
	}
}
