/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): a line to draw.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {
	int color = 0xff000000;

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
