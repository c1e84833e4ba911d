/*
 * Stand-in for Google Play services (not on this device): the result of activity recognition
 * as it arrives in an intent, here as the extras EXTRA_TYPE and EXTRA_CONFIDENCE.
 */
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
	public static final String EXTRA_TYPE = "com.google.android.gms.location.EXTRA_TYPE";
	public static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.EXTRA_CONFIDENCE";

	private final DetectedActivity mostProbableActivity;

	ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
		this.mostProbableActivity = mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_TYPE);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) {
			return null;
		}
		return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, -1),
				intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
