/*
 * Stand-in for Google Maps (a renderer and Play service, not on this device): where the map's
 * my-location dot comes from.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
