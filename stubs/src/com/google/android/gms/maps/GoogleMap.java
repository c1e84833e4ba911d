/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): the map. It draws
 * nothing on screen; it keeps what the app draws (lines, markers, circles), the camera, the map
 * type, the camera and marker tap listeners, so the app runs and a test can read what was drawn.
 * A tap on its view within 24 px of where a marker stands clicks that marker.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final View view;
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options, polylines);
		polylines.add(line);
		return line;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	/** The lines, markers and circles on the map now. */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void clear() {
		polylines.clear();
		markers.clear();
		circles.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.move.apply(this);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMaxZoomLevel() {
		return 21f;
	}

	public float getMinZoomLevel() {
		return 2f;
	}

	public Projection getProjection() {
		return new Projection(camera.target, camera.zoom, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setIndoorEnabled(boolean on) {
	}

	public void setLocationSource(LocationSource source) {
		if (source != null) {
			source.activate(location -> { });
		}
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean on) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** A tap at x, y of the view: the marker standing there, if any, is clicked. */
	boolean tap(float x, float y) {
		if (markerClickListener == null) {
			return false;
		}
		Projection projection = getProjection();
		for (Marker marker : new ArrayList<Marker>(markers)) {
			android.graphics.Point at = marker.getPosition() == null ? null : projection.toScreenLocation(marker.getPosition());
			if (at != null && Math.hypot(at.x - x, at.y - y) <= 24) {
				return markerClickListener.onMarkerClick(marker);
			}
		}
		return false;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
	}
}
