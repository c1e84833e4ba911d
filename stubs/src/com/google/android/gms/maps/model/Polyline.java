/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): a drawn line. The
 * map keeps it until it is removed or the map is cleared.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private List<LatLng> points;
	private int color;
	private final List<Polyline> drawn;

	public Polyline(PolylineOptions options, List<Polyline> drawn) {
		this.points = new ArrayList<LatLng>();
		this.color = options.color;
		this.drawn = drawn;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void remove() {
		drawn.remove(this);
	}
}
