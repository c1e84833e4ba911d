/*
 * Stand-in for Google Play services (not on this device): the data sets of one time bucket of an aggregate read.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class Bucket {
	private final List<DataSet> dataSets = new ArrayList<DataSet>();

	public List<DataSet> getDataSets() {
		return dataSets;
	}
}
