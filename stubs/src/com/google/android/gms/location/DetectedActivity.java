/*
 * Stand-in for Google Play services (not on this device): one activity that activity
 * recognition detected, with its confidence in percent.
 */
package com.google.android.gms.location;

public class DetectedActivity {
	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;

	private final int type;
	private final int confidence;

	public DetectedActivity(int type, int confidence) {
		this.type = type;
		this.confidence = confidence;
	}

	public int getType() {
		return type;
	}

	public int getConfidence() {
		return confidence;
	}
}
