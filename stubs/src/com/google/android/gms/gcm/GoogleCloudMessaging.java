/*
 * Stand-in for Google Play services (not on this device): Google Cloud Messaging. With no Play services on the
 * device, registering fails as GCM does then.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public final class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}

	public void unregister() throws IOException {
	}
}
