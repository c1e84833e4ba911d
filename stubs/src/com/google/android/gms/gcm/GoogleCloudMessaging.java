/*
 * Stand-in for Google Play services (not on this device): Google Cloud Messaging. Registering
 * hands out a new registration id for this install; no push message ever arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public final class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return java.util.UUID.randomUUID().toString();
	}

	public void unregister() throws IOException {
	}
}
