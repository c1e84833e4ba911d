package location;

import android.location.Location;

/**
 * Told of each new fix a TrackLocationManager hands on.
 */
public interface LocationChangeListener {
    void onLocationChanged(Location location);
}
