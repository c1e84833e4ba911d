/*
 * Stand-in for Google Play services (not on this device): the entry point of activity
 * recognition, handing out its client.
 */
package com.google.android.gms.location;

import android.content.Context;

public class ActivityRecognition {

	public static ActivityRecognitionClient getClient(Context context) {
		return new ActivityRecognitionClient();
	}
}
