package app.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a drawn track in one colour. After reset it is empty and is filled again by the
 * next segment drawn, so a redraw reuses the map's polylines.
 */
public class TrackPath {

    private final Polyline polyline;
    private final List<LatLng> points = new ArrayList<LatLng>();
    private int color;

    public TrackPath(GoogleMap map, int color) {
        this.color = color;
        this.polyline = map.addPolyline(new PolylineOptions().color(color));
    }

    public void addPoints(List<LatLng> more) {
        points.addAll(more);
        polyline.setPoints(points);
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public void reset() {
        points.clear();
        polyline.setPoints(points);
    }

    /** Takes the line off the map. */
    public void remove() {
        polyline.remove();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        polyline.setColor(color);
    }
}
