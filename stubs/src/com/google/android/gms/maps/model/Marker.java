/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): a placed marker.
 * The map keeps it until it is removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private LatLng position;
	private final String title;
	private final String snippet;
	private final List<Marker> placed;

	public Marker(MarkerOptions options, List<Marker> placed) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.placed = placed;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void remove() {
		placed.remove(this);
	}
}
