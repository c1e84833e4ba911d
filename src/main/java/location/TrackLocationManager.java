package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's fixes for the mission screens, through Android's location manager: GPS fixes on
 * request, network fixes for a coarse position, and the fixes other apps or the recording service
 * ask for (passive). Play services' fused location is not on this device, so useLocationClient
 * changes nothing.
 */
public class TrackLocationManager {

    private final Looper looper;
    private final LocationManager locationManager;
    /** A listener's registrations, one per provider it was registered for. */
    private final Map<LocationChangeListener, List<LocationListener>> listeners = new HashMap<LocationChangeListener, List<LocationListener>>();

    public TrackLocationManager(Context context, Looper looper, boolean useLocationClient) {
        this.looper = looper;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isGpsProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** The last fix the device knows, handed on at once when there is one. */
    public void requestLastLocation(LocationChangeListener listener) {
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                listener.onLocationChanged(last);
            }
        } catch (SecurityException e) {
            // no location permission: no fix
        }
    }

    public void requestLocationUpdates(long minTime, float minDistance, LocationChangeListener listener) {
        request(LocationManager.GPS_PROVIDER, minTime, minDistance, listener);
    }

    public void requestCoarseLocationUpdates(LocationChangeListener listener) {
        request(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
    }

    /** The fixes that something else makes the device take. */
    public void addListener(LocationChangeListener listener) {
        request(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
    }

    private void request(String provider, long minTime, float minDistance, final LocationChangeListener listener) {
        LocationListener adapter = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, adapter, looper);
            if (!listeners.containsKey(listener)) {
                listeners.put(listener, new ArrayList<LocationListener>());
            }
            listeners.get(listener).add(adapter);
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no such provider: no fixes
        }
    }

    public void removeLocationUpdates(LocationChangeListener listener) {
        List<LocationListener> adapters = listeners.remove(listener);
        if (adapters != null) {
            for (LocationListener adapter : adapters) {
                locationManager.removeUpdates(adapter);
            }
        }
    }

    /** Stops every update this manager asked for. */
    public void close() {
        for (List<LocationListener> adapters : listeners.values()) {
            for (LocationListener adapter : adapters) {
                locationManager.removeUpdates(adapter);
            }
        }
        listeners.clear();
    }
}
