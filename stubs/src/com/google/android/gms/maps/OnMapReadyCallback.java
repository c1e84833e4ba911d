/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): told when a map
 * can be drawn on.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
