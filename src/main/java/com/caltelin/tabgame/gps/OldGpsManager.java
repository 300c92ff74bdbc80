package com.caltelin.tabgame.gps;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.response.EventResponse;

/**
 * INSTANCE is set only by createInstanceWithApplicationContext. getInstance returns null before
 * that call.
 */
public class OldGpsManager {
	private static OldGpsManager INSTANCE;
	private final static String LOG_TAG = OldGpsManager.class.getSimpleName();
	/**
	 * Static, so every constructor call replaces the gps used by all instances.
	 */
	private static MyLocationGps gps;
	
	public OldGpsManager(Context context) {
		gps = new MyLocationGps(context);
	}
	
	public static OldGpsManager getInstance() {
		return INSTANCE;
	}

	public void setFakePositionByEventResponse(EventResponse eventResponse)
	{
		gps.setFakeLocationByEventResponse(eventResponse);
	}

	public void setMapLocation(Location location){
		gps.setMapLocation(location);
	}
	public void setFakeLocation(Location location){
		gps.setFakeLocation(location);
	}
	
	/**
	 * Erzeugt die Singleton-Instanz mit dem übergebenen Context.
	 * 
	 * @param context
	 *            Context für die Standortbestimmung
	 */
	public static OldGpsManager createInstanceWithApplicationContext(Context context) {
		// Calling this again replaces the instance and the gps. Listeners registered on the
		// previous gps stay with that object.
		INSTANCE = new OldGpsManager(context);
		return INSTANCE;
		
	}
	
	/**
	 * Registriere Listener, der bei neuer Position updateDistance aufruft
	 * 
	 * @param listener
	 */
	public void registerUpdateDistanceByNewLocationListener(IUpdateDistanceByNewLocationListener listener) {
		// Removing first keeps a repeated registration from adding a duplicate. If this was the
		// only listener, location is disabled and then re-enabled.
		gps.unregisterLocationChangedListener(listener);
		gps.registerLocationChangedListener(listener);
	}
	
	/**
	 * Lösche Listener, der bei neuer Position updateDistance aufruft
	 * 
	 * @param listener
	 */
	public void unregisterUpdateDistanceByNewLocationListener(IUpdateDistanceByNewLocationListener listener) {
		gps.unregisterLocationChangedListener(listener);
	}

	public boolean gpsHavingFixPoint() {
		return true;
	}
	
	

	public LatLng getCurrentLatLngPosition()
	{
		return gps.getMyLatLngLocation();
	}
	
	public Location getCurrentLocation()
	{
		return new Location("");
	}

	/**
	 * Berechnet die Distanz von waypoint zu aktueller Position.
	 * Falls LatLng nicht verfuegbar und/oder Waypoint nicht alle noetigen Felder verfuegbar sind wird -1 zurueckgegeben.
	 * 
	 * @param waypointDB
	 * @return Distanz von waypoint zu aktueller Position, oder -1
	 */
	public float getDistanceToWaypoint(WaypointDB waypointDB){
		// -1 is the "not available" result. Real distances are never negative, so callers can test
		// for a value below 0.
		float distance = -1;
		
		// Reads the position through the singleton, not through this instance.
		LatLng currentPos = OldGpsManager.getInstance().getCurrentLatLngPosition();
		
		if (waypointDB.getMap_lat() != null && waypointDB.getMap_lon() != null && currentPos != null) {
			LatLng waypointPos = new LatLng(waypointDB.getMap_lat(), waypointDB.getMap_lon());

			distance = OldGpsManager.getInstance().calculateDistance(currentPos, waypointPos);
		}
		
		return distance;
	}
	
	/**
	 * Methode um die Distanz zwischen den uebergebenen 2 LatLng-Objekten zu berechnen.
	 * 
	 * @param latLng1 first latlng object
	 * @param latLng2 second latlng object
	 * @return Berechnete Distanz zwischen latLng1 und latLng2
	 */
	public float calculateDistance(LatLng latLng1, LatLng latLng2){
		// Provider names do not affect distanceTo, which returns metres.
		Location startLocation = new Location("gps");
		startLocation.setLatitude(latLng1.latitude);
		startLocation.setLongitude(latLng1.longitude);
		
		Location endLocation = new Location("gps");
		endLocation.setLatitude(latLng2.latitude);
		endLocation.setLongitude(latLng2.longitude);
		
		return startLocation.distanceTo(endLocation);
	}
}
