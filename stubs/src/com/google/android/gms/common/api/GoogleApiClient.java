/*
 * Stand-in for Google Play services (not on this device): the client of Google's APIs. With no Play services on
 * the device it never connects.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public final class GoogleApiClient {

	GoogleApiClient() {
	}

	/** Never connects: the device has no Play services. */
	public void blockingConnect(long timeout, TimeUnit unit) {
	}

	public boolean isConnected() {
		return false;
	}

	public void disconnect() {
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
