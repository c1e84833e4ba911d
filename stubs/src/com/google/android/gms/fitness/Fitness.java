/*
 * Stand-in for Google Play services (not on this device): the Fitness API's history. A client that is not
 * connected reads no data.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

public final class Fitness {

	public static final HistoryApi HistoryApi = new HistoryApi();

	public static final class HistoryApi {
		public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
			return new PendingResult<DataReadResult>(new DataReadResult());
		}
	}
}
