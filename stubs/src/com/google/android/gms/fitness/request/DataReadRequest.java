/*
 * Stand-in for Google Play services (not on this device): a request to read Fitness history.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

	DataReadRequest() {
	}

	public static final class Builder {
		public Builder read(DataType type) {
			return this;
		}

		public Builder aggregate(DataType input, DataType output) {
			return this;
		}

		public Builder bucketByTime(int duration, TimeUnit unit) {
			return this;
		}

		public Builder setTimeRange(long start, long end, TimeUnit unit) {
			return this;
		}

		public DataReadRequest build() {
			return new DataReadRequest();
		}
	}
}
