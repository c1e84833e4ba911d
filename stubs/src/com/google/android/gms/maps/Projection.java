/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): the part of the
 * world the camera shows in its view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion region;
	private final int width;
	private final int height;

	Projection(LatLng center, float zoom, int width, int height) {
		this.width = width;
		this.height = height;
		double lngHalf = 360d * width / 256d / Math.pow(2, zoom) / 2;
		double y = CameraUpdateFactory.mercator(center.latitude);
		double yHalf = 2 * Math.PI * height / 256d / Math.pow(2, zoom) / 2;
		region = new VisibleRegion(new LatLngBounds(new LatLng(latitude(y - yHalf), center.longitude - lngHalf),
				new LatLng(latitude(y + yHalf), center.longitude + lngHalf)));
	}

	private static double latitude(double mercator) {
		return Math.toDegrees(Math.atan(Math.sinh(mercator)));
	}

	public VisibleRegion getVisibleRegion() {
		return region;
	}

	/** Where the point stands in the view, in pixels from its top left corner. */
	public Point toScreenLocation(LatLng point) {
		LatLngBounds shown = region.latLngBounds;
		double top = CameraUpdateFactory.mercator(shown.northeast.latitude);
		double bottom = CameraUpdateFactory.mercator(shown.southwest.latitude);
		return new Point((int) Math.round((point.longitude - shown.southwest.longitude)
				/ (shown.northeast.longitude - shown.southwest.longitude) * width),
				(int) Math.round((top - CameraUpdateFactory.mercator(point.latitude)) / (top - bottom) * height));
	}
}
