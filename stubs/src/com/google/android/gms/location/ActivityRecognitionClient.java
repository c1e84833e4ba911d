/*
 * Stand-in for Google Play services (not on this device): the activity recognition client. It
 * keeps the one request for updates (the intent detections would be sent to) until it is
 * removed; no detection comes from it here.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

public class ActivityRecognitionClient {

	/** The intent of the request in force, or null. */
	private static PendingIntent requested;

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		requested = callbackIntent;
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		if (callbackIntent.equals(requested)) {
			requested = null;
		}
	}
}
