/*
 * Checks whether an Android Location is non-null with latitude within ±90 and longitude within
 * ±180, and whether its fix time is more than one minute old.
 */
package mobi.melvivex.calorix.util;

import android.location.Location;

public class LocationUtils {
    public static boolean isValid(Location l) {
        return l != null
              && Math.abs(l.getLatitude()) <= 90
              && Math.abs(l.getLongitude()) <= 180;
    }

    public static boolean isStale(Location l) {
        // An invalid or null location also counts as stale. The age is measured against the wall
        // clock, so 60 * 1000 ms means a fix older than 60 seconds is stale.
        return !isValid(l)
              || System.currentTimeMillis() - l.getTime() > 60 * 1000;
    }
}
