/*
 * Speed bounds for track colouring, plus a change test on trip statistics.
 */
package app.track;

import mobi.melvivex.calorix.model.bo.stats.TripStatistics;

public interface TrackColorThresholds {
    boolean matches(TripStatistics statistics);

    double getUpperBound();

    double getLowerBound();
}
