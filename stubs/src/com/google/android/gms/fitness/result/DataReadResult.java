/*
 * Stand-in for Google Play services (not on this device): what a history read returned.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.ArrayList;
import java.util.List;

public final class DataReadResult {
	private final List<Bucket> buckets = new ArrayList<Bucket>();
	private final List<DataSet> dataSets = new ArrayList<DataSet>();

	public List<Bucket> getBuckets() {
		return buckets;
	}

	public List<DataSet> getDataSets() {
		return dataSets;
	}
}
