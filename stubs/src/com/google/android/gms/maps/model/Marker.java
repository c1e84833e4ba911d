/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): a placed marker.
 * The map keeps it until it is removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final String title;
	private final LatLng position;
	private final List<Marker> placed;

	public Marker(MarkerOptions options, List<Marker> placed) {
		this.title = options.title;
		this.position = options.position;
		this.placed = placed;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void remove() {
		placed.remove(this);
	}
}
