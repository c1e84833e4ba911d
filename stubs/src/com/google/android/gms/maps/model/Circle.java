/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): a drawn circle.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
	private LatLng center;
	private final double radius;
	private int fillColor;
	private final List<Circle> drawn;

	public Circle(CircleOptions options, List<Circle> drawn) {
		this.center = options.center;
		this.radius = options.radius;
		this.fillColor = options.fillColor;
		this.drawn = drawn;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public double getRadius() {
		return radius;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int color) {
		this.fillColor = color;
	}

	public void remove() {
		drawn.remove(this);
	}
}
