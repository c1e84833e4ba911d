/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): the map's own
 * controls, switched on or off.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	boolean compass = true, zoomControls = true, myLocationButton = true, gestures = true;

	public void setCompassEnabled(boolean on) {
		compass = on;
	}

	public void setZoomControlsEnabled(boolean on) {
		zoomControls = on;
	}

	public void setMyLocationButtonEnabled(boolean on) {
		myLocationButton = on;
	}

	public void setAllGesturesEnabled(boolean on) {
		gestures = on;
	}
}
