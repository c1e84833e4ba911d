/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): the part of the
 * world the camera shows in its view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final VisibleRegion region;

	Projection(LatLng center, float zoom, int width, int height) {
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
}
