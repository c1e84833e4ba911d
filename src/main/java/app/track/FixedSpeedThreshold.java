/*
 * Supplies fixed slow and medium speed bounds for track colouring. Both come from the user profile
 * and are converted from miles when the profile uses pound measure. A preference listener keeps
 * the two values current; the constructor registers it and then invokes it once with a null key,
 * so both values are loaded before first use.
 */
package app.track;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.stats.TripStatistics;

public class FixedSpeedThreshold implements TrackColorThresholds {

    private final Context context;

    private double slowSpeed;

    private double mediumSpeed;

    /**
     * Held in a field so the listener stays strongly reachable while this object lives, since
     * SharedPreferences does not hold registered listeners strongly. A null key reloads both
     * bounds.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            boolean updateThreshold =
                    (key == null) || key.equals("p_rec_track_color_mode_slow_key");
            boolean updateMedium =
                    (key == null) || key.equals("p_rec_track_color_mode_medium_key");

            // A weight-measure change refreshes both bounds, because isPoundMeasure decides
            // whether the profile values get converted.
            updateThreshold = updateThreshold || ((key == null) || key.equals("p_weightMeasure"));
            updateMedium = updateMedium || ((key == null) || key.equals("p_weightMeasure"));

            if(updateThreshold) {
                slowSpeed = UserProfile.getInstance().getTrackColorModeSlow();
                if(UserProfile.getInstance().isPoundMeasure()) {
                    // miles to kilometres
                    slowSpeed *= 1.6093440006146922;
                }
            }

            if(updateMedium) {
                mediumSpeed = UserProfile.getInstance().getTrackColorModeMedium();
                if(UserProfile.getInstance().isPoundMeasure()) {
                    mediumSpeed *= 1.6093440006146922;
                }
            }
        }
    };

    public FixedSpeedThreshold(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("mobi.melvivex.calorix_preferences", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        preferenceListener.onSharedPreferenceChanged(null, null);
    }

    /**
     * Always false, so these fixed bounds never report a change in trip statistics.
     */
    @Override
    public boolean matches(TripStatistics statistics) {
        return false;
    }

    @Override
    public double getUpperBound() {
        return mediumSpeed;
    }

    @Override
    public double getLowerBound() {
        return slowSpeed;
    }
}
