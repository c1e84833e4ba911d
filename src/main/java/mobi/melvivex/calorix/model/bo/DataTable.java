package mobi.melvivex.calorix.model.bo;

/**
 * The kinds of recorded data a track listener can ask to hear about.
 */
public enum DataTable {
	TRACKS_TABLE, WAYPOINTS_TABLE, SAMPLED_IN_TRACK_POINTS_TABLE, SAMPLED_OUT_TRACK_POINTS_TABLE, PREFERENCE
}
