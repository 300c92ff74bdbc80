/*
 * A single-method callback through which MyLocationGps forwards each location change to its
 * registered receivers.
 */
package com.caltelin.tabgame.gps;

import android.location.Location;

public interface IUpdateDistanceByNewLocationListener {
	void updateDistance(Location myLocation);
}
