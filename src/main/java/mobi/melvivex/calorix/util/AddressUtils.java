/*
 * Asks the platform geocoder for one address at the location and joins its address lines with ",
 * ". When the geocoder finds none or throws, the latitude and longitude are written instead.
 */
package mobi.melvivex.calorix.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A place as text: the geocoder's address lines, or the coordinates when it knows none.
 */
public class AddressUtils {

    public static String formatAddress(Context context, Location location) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                List<String> lines = new ArrayList<String>();
                // getMaxAddressLineIndex is -1 for an address without lines, so the loop adds
                // nothing and an empty string is returned.
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                    lines.add(addresses.get(0).getAddressLine(i));
                }
                return TextUtils.join(", ", lines);
            }
        } catch (Exception e) {
            // no geocoder service: the coordinates below
        }
        // Writes five decimals with a dot in any locale, so 48.1371 becomes "48.13710".
        return String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
    }
}
