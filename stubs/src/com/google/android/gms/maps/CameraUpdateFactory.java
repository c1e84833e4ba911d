/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): camera moves. A
 * box is fitted with the Web Mercator zoom at which it fills the view (256 pixels per world at
 * zoom 0).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate(map -> new CameraPosition(target, map.getCameraPosition().zoom, 0, 0));
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate(map -> new CameraPosition(target, zoom, 0, 0));
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
		return new CameraUpdate(map -> {
			double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9) / 360d;
			double latSpan = Math.max(mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude), 1e-9) / (2 * Math.PI);
			double zoom = Math.min(Math.log((width - 2 * padding) / 256d / lngSpan), Math.log((height - 2 * padding) / 256d / latSpan)) / Math.log(2);
			zoom = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
			return new CameraPosition(bounds.getCenter(), (float) zoom, 0, 0);
		});
	}

	static double mercator(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 * Math.log((1 + sin) / (1 - sin));
	}
}
