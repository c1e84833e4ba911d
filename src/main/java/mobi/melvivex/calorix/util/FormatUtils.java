package mobi.melvivex.calorix.util;

import android.content.Context;

import java.util.Locale;

import mobi.melvivex.calorix.R;

/**
 * Distances and durations as the mission screens show them.
 */
public class FormatUtils {

    private static final double FEET_PER_METER = 3.28084d;
    private static final double METERS_PER_MILE = 1609.344d;

    /** Metres below one kilometre, else kilometres; feet below a tenth of a mile, else miles. */
    public static String formatDistance(Context context, double meters, boolean metric) {
        if (metric) {
            return meters < 1000 ? context.getString(R.string.unit_meters, Math.round(meters))
                    : context.getString(R.string.unit_kilometers, meters / 1000d);
        }
        return meters < METERS_PER_MILE / 10 ? context.getString(R.string.unit_feet, Math.round(meters * FEET_PER_METER))
                : context.getString(R.string.unit_miles, meters / METERS_PER_MILE);
    }

    /** hh:mm:ss, each part two digits. */
    public static String formatDurationPadded(long millis) {
        long seconds = Math.abs(millis) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** The duration with its sign: +hh:mm:ss or -hh:mm:ss. */
    public static String formatSignedDuration(long millis) {
        return (millis < 0 ? "-" : "+") + formatDurationPadded(millis);
    }
}
