/*
 * Derives speed bounds as a percentage band around the last significant average moving speed.
 * matches replaces that reference speed only when the new value differs by at least 20 percent.
 * The bounds are recomputed from the reference speed on every call. The band width comes from the
 * profile and is refreshed by a preference listener, which is run once with a null key at
 * construction.
 */
package app.track;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;

/**
 * Срабатывает на +-20%
 */
public class PercentSpeedThreshold implements TrackColorThresholds {

    private final Context context;

    private double currentSpeed;

    private double upperBound;

    private double lowerBound;

    private int trackColorModePercent;

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key == null || key.equals("p_rec_track_color_mode_per")) {
                trackColorModePercent = UserProfile.getInstance().getTrackColorModePercentage();
            }
        }
    };

    public PercentSpeedThreshold(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        preferenceListener.onSharedPreferenceChanged(null, null);
    }

    @Override
    public boolean matches(TripStatistics statistics) {
        // The speed is scaled by 3.6 and floored to a whole number before comparison. currentSpeed
        // starts at 0, so the first nonzero reading always counts as a change.
        int newSpeed = (int) Math.floor(statistics.getAverageMovingSpeed() * 3.6);
        if (isSignificantChange(currentSpeed, newSpeed)) {
            currentSpeed = newSpeed;
            return true;
        }

        return false;
    }

    /**
     * Measures the change relative to the larger of the two speeds. Example: going from 10 to 12
     * gives 2/12*100 ≈ 16.7, which is not significant; going from 10 to 8 gives 2/10*100 = 20,
     * which is.
     */
    boolean isSignificantChange(double previousSpeed, double newSpeed) {
        if (previousSpeed == 0) {
            return newSpeed != 0;
        }

        double max = Math.max(previousSpeed, newSpeed);
        double diff = Math.abs(previousSpeed - newSpeed) / max * 100;
        if(!(diff >= 20)){
            return false;
        }
        return true;
    }

    @Override
    public double getUpperBound() {
        // Example: a speed of 20 with percent 10 gives 22 here and 18 as the lower bound.
        upperBound = (double) this.currentSpeed + (double) (trackColorModePercent * this.currentSpeed) /100;
        return upperBound;
    }

    @Override
    public double getLowerBound() {
        lowerBound =  (double) this.currentSpeed - (double) (trackColorModePercent * this.currentSpeed) /100;
        return lowerBound;
    }
}
