/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): marker images.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static final float HUE_RED = 0f;
	public static final float HUE_GREEN = 120f;
	public static final float HUE_AZURE = 210f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor("hue:" + hue);
	}
}
