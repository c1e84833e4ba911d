/*
 * Callbacks an implementer receives when the tracks, track-point or waypoint tables, or a
 * preference key, change.
 */
package mobi.melvivex.calorix.model.bo;

public interface DataChangeListener {
	public void notifyTracksTableUpdated();
	public void notifyTrackPointsTableUpdated();
	public void notifyWaypointsTableUpdated();
	public void notifyPreferenceChanged(final String key);
}
