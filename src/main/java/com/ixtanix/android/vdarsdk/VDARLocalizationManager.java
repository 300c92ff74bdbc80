package com.ixtanix.android.vdarsdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps one best fix from network and GPS updates and passes it, with searchDistance, to every
 * registered receiver on each update.
 */
public class VDARLocalizationManager implements LocationListener{

	private final static String TAG = "VDARLocalizationManager";

	/**
	 * 120000 ms. Fixes further apart in time than this are judged on age alone, and accuracy is
	 * not compared.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private Location bestLocation = null;
	private float searchDistance = 500;
	private float minDistance = 20;
	/**
	 * 30000 ms. Together with minDistance (20 m), this is passed to both requestLocationUpdates
	 * calls.
	 */
	private long minTime = 1000*30;
	private ArrayList<VDARLocalizationManagerEventReceiver>  eventReceivers=new ArrayList<VDARLocalizationManagerEventReceiver>();

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @return true if the new Location is better, based on recency and accuracy.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation)
	{  
		if(currentBestLocation == null)
		{     
			// a new location is always better than no location    
			return true;  
		}

		// check whether the new location fix is newer or older  
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;  
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;  
		boolean isNewer = timeDelta > 0; 

		// if it's been more than two minutes since the current location, use the new location
		if(isSignificantlyNewer)			  
		{     
			return true;    
			// If the new location is more than two minutes older, it must be worse
		} 
		else if(isSignificantlyOlder)
		{     
			return false;  
		}

		// check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;  
		boolean isMoreAccurate = accuracyDelta < 0;  
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// determine location quality using a combination of timeliness and accuracy  
		if(isMoreAccurate)
		{     
			return true;  
		} 
		else if(isNewer && !isLessAccurate)
		{     
			return true;  
		}else if(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
		{     
			return true;  
		}
		return false;
	}

	/** Checks whether two providers are the same
	 * @param provider1 first provider
	 * @param provider2 second provider
	 * @return true if the providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2){
		// A null provider matches only another null.
		if(provider1 == null){
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
	
	/**
	 * Configure and launch network and GPS localization
	 */
	public void startLocalization(){		

		try{
			
			// Acquire a reference to the system Location Manager
			LocationManager locationManager = (LocationManager) VDARSDKController.getAndroidActivity().getSystemService(Context.LOCATION_SERVICE);


			if(locationManager != null){

				// Register the listener with the Location Manager to receive location updates
				try{
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
				}
				catch(Exception e){
					VDARSDKController.log(Log.ERROR, TAG, "Unable to start network localization: " +e.getMessage());
				}
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);

				// The GPS last-known fix is preferred, and the network one is used only when GPS
				// has none.
				bestLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (bestLocation==null)
					bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			else{
				bestLocation = null;
			}
		}
		catch(Exception e){
			VDARSDKController.log(Log.ERROR, TAG, "Unable to start localization manager: " +e.getMessage());
			// After any failure there is no estimate, rather than one left over from an earlier
			// run.
			bestLocation = null;
		}
	}

	public void stopLocalization(){
		// Acquire a reference to the system Location Manager
		LocationManager locationManager = (LocationManager) VDARSDKController.getAndroidActivity().getSystemService(Context.LOCATION_SERVICE);
		// Remove the listener you previously added
		if(locationManager != null){
			locationManager.removeUpdates(this);
		}
	}


	@Override
	public void onLocationChanged(Location location) {
		if(bestLocation == null){
			bestLocation = location;
		}
		else if(isBetterLocation(location, bestLocation)){
			bestLocation = location;
		}

		// Receivers run while this lock is held. They are called from a copy of the list, so a
		// receiver that registers or unregisters from inside this callback does not disturb the
		// iteration.
		synchronized(this){
			if(eventReceivers != null && eventReceivers.size() > 0){
				Iterator<VDARLocalizationManagerEventReceiver> it = new ArrayList<VDARLocalizationManagerEventReceiver>(eventReceivers).iterator();
				while(it.hasNext()){
					VDARLocalizationManagerEventReceiver receiver = it.next();
					// Longitude comes before latitude, and both are narrowed to float.
					receiver.onLocalizationUpdate((float)bestLocation.getLongitude(),(float)bestLocation.getLatitude(),searchDistance);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Disabling either provider drops the estimate, so getCurrentBestLocationEstimate returns
		// null until the next update arrives.
		bestLocation = null;
	}

	@Override
	public void onProviderEnabled(String provider) {
		// nothing to do
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing to do
	}

	/**
	 * @return  the best current location estimate
	 */
	public Location getCurrentBestLocationEstimate(){
		return bestLocation;
	}

	/**Add a new event receiver to the location manager
	 * @param receiver the new receiver
	 */
	public void registerEventReceiver(VDARLocalizationManagerEventReceiver receiver){
		synchronized(this){		
			eventReceivers.add(receiver);
		}
	}
	/**Remove an event receiver from the location manager
	 * @param receiver the receiver to remove
	 */
	public void unregisterEventReceiver(VDARLocalizationManagerEventReceiver receiver){
		synchronized(this){
			eventReceivers.remove(receiver);
		}
	}


}
