/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): a drawn circle.
 * The map keeps it until it is removed or the map is cleared; its look is not kept.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
	private final List<Circle> drawn;

	public Circle(CircleOptions options, List<Circle> drawn) {
		this.drawn = drawn;
	}

	public void setFillColor(int color) {
	}

	public void remove() {
		drawn.remove(this);
	}
}
