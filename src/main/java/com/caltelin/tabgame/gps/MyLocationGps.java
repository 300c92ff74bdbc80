/*
 * Extends MyLocationOverlay to pass location changes on to registered
 * IUpdateDistanceByNewLocationListener instances and to keep a fallback location. The fallback is
 * built from the stored or given event's start coordinates, or taken from getLastFix() when there
 * is no event or building it throws. Location tracking is enabled with the first registered
 * listener and disabled when the last one is removed.
 */
package com.caltelin.tabgame.gps;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.system.MyLocationOverlay;

import java.util.LinkedList;
import java.util.List;

public class MyLocationGps extends MyLocationOverlay {

	private static final String LOG_TAG = MyLocationGps.class.getName();

	/**
	 * A fallback position, tagged with the provider name fake and the time it was built.
	 */
	private Location fakeLocation;
	private List<IUpdateDistanceByNewLocationListener> locationChangedListeners = new LinkedList<IUpdateDistanceByNewLocationListener>();
	private boolean isRunning = false;

	public MyLocationGps(Context context) {
		super(context);
		setFakeLocationByEventResponse();

	}

	private void setFakeLocationByEventResponse() {
		EventResponse eventResponse = EventPreference.getInstance().getEventResponse(getContext());
		if (eventResponse != null)
		{
			try {
				fakeLocation = new Location("fake");
				fakeLocation.setLatitude(eventResponse.getEvstartlat());
				fakeLocation.setLongitude(eventResponse.getEvstartlon());
				fakeLocation.setTime(System.currentTimeMillis());
			} catch (Exception ex) {
				fakeLocation = getLastFix();
				Log.w(LOG_TAG, "invalid fallback location set. Set Values to 0,0", ex);
			}
		}
		else
		{
			fakeLocation = getLastFix();
		}
	}

	public void setFakeLocationByEventResponse(EventResponse eventResponse) {
		if (eventResponse != null) {
			try {
				fakeLocation = new Location("fake");
				fakeLocation.setLatitude(eventResponse.getEvstartlat());
				fakeLocation.setLongitude(eventResponse.getEvstartlon());
				fakeLocation.setTime(System.currentTimeMillis());
			} catch (Exception ex) {
				fakeLocation = getLastFix();
				Log.w(LOG_TAG, "invalid fallback location set. Set Values to 0,0", ex);
			}
		}
		else
		{
			fakeLocation = getLastFix();
		}
	}

	public void setFakeLocation(Location fakeLocation) {
		this.fakeLocation = fakeLocation;
	}

	public void registerLocationChangedListener(IUpdateDistanceByNewLocationListener listener) {
		// Duplicates are not checked, so a listener added twice receives each update twice and
		// needs two removals.
		locationChangedListeners.add(listener);
		if (!isRunning) {
			enableMyLocation();
			isRunning = true;
		}
	}

	public void unregisterLocationChangedListener(IUpdateDistanceByNewLocationListener listener) {
		locationChangedListeners.remove(listener);

		// Removing an unknown listener changes nothing in the list, but if the list is already
		// empty, this still calls disableMyLocation.
		if (locationChangedListeners.size() < 1) {
			disableMyLocation();
			isRunning = false;
		}
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		// The overlay's own handling runs before any listener is told about the new location.
		super.onLocationChanged(location);
		if (locationChangedListeners != null) {
			for (IUpdateDistanceByNewLocationListener listener : locationChangedListeners) {
				if (listener !=null)
					listener.updateDistance(location);
			}
		}
	}

	public static LatLng toLatLng(Location location)
	{
		// The location must be non-null, since unlike DorvarioLocationClient.locationToLatLng
		// there is no null check here.
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		return new LatLng(lat, lon);
	}
}
