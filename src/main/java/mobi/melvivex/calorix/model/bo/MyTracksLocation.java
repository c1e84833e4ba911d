package mobi.melvivex.calorix.model.bo;

import android.location.Location;

/**
 * A location rebuilt from a stored track point or waypoint.
 */
public class MyTracksLocation extends Location {

	public MyTracksLocation(String provider) {
		super(provider);
	}
}
