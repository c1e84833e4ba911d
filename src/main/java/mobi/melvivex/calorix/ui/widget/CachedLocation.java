/*
 * Holds one Android location fix in the forms a map widget uses: a LatLng built only when
 * LocationUtils.isValid accepts the fix, the speed in km/h, and the fix time.
 */
package mobi.melvivex.calorix.ui.widget;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import mobi.melvivex.calorix.util.LocationUtils;

public class CachedLocation {
    private Location location;
    private final LatLng latLng;
    private final double speed;
    private long time;
    final boolean valid;
    double averageMovingSpeed;

    /**
     * Placeholder with no fix: invalid, no coordinates, speed -1, time 0 and a null location.
     */
    public CachedLocation(){
        this.valid = false;
        this.latLng = null;
        this.speed = -1;
        this.time = 0;
    }

    public CachedLocation(Location loc){
        this.valid = LocationUtils.isValid(loc);
        this.latLng = valid ? new LatLng(loc.getLatitude(), loc.getLongitude()) : null;
        // Location speed is in metres per second, and multiplying by 3.6 gives km/h, so 10 m/s
        // becomes 36. A fix without speed gets -1 even when it is otherwise valid.
        this.speed = loc.hasSpeed() ? loc.getSpeed() * 3.6d : -1;
        this.location = loc;
        this.time = loc.getTime();
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public Location getLocation() {
        return location;
    }

    public double getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

    public boolean isValid() {
        return valid;
    }
}
