package mobi.melvivex.calorix.util;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import mobi.melvivex.calorix.R;

/**
 * The GPS messages and settings screen of the mission screens, and the map zoom for a speed.
 */
public class GpsUtils {

    public static Intent getLocationSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public static String getGpsDisabledMessage(Context context) {
        return context.getString(R.string.gps_disabled);
    }

    public static String getLocationUnavailableMessage(Context context) {
        return context.getString(R.string.gps_wait_for_signal);
    }

    public static String getGpsWarningMessage(Context context) {
        return context.getString(R.string.gps_wait_for_better_signal);
    }

    /** Closer at walking speed, farther the faster one moves (km/h). */
    public static int getZoomLevelForSpeed(double kmh) {
        if (kmh < 10) {
            return 17;
        } else if (kmh < 25) {
            return 16;
        } else if (kmh < 50) {
            return 15;
        }
        return kmh < 90 ? 14 : 13;
    }
}
