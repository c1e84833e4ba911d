/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): a marker's image.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final String source;

	BitmapDescriptor(String source) {
		this.source = source;
	}
}
