/*
 * Tracks the device position by registering itself as a LocationListener on GPS, or on the network
 * provider when GPS is unavailable. Each fix is stored as lastFix, which getLastFix and
 * getMyLatLngLocation read. Each fix also retunes the minimum update time and distance from the
 * current event's settings. When those values change, the listener re-registers through
 * enableMyLocation, so the provider choice is made again each time. Methods that change
 * registration are synchronized on the instance.
 */
package com.caltelin.tabgame.system;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.response.EventResponse;

import java.util.List;

public class MyLocationOverlay implements LocationListener {
    private static final String LOG_TAG = MyLocationOverlay.class.getName();

    private final Context context;

    private LocationManager locationManager;
    protected String provider;

    private float[] compassValues = {0.0f};

    /**
     * Optional one-shot action: onLocationChanged runs it on the next non-null fix and then clears
     * it.
     */
    private Runnable runOnFirstFix = null;
    private Location lastFix = null;

    private boolean myLocationEnabled;

    /**
     * These are the current registration parameters; restartGPSRequests compares new values
     * against them to decide whether to re-register.
     */
    private float minRequestDistance = 0.0f;
    private int minRequestTime = Constants.POS_MEASURE_MIN_TIME_TO_FIND_POS;

    public MyLocationOverlay(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.provider = LocationManager.GPS_PROVIDER;

        // This can be null when the provider has no cached location.
        this.lastFix = getLastKnownLocation();
    }

    protected Context getContext() {
        return this.context;
    }


    public Location getLastKnownLocation() {
        return locationManager.getLastKnownLocation(provider);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Enables "My Location", i.e., registers for updates from the location provider */
    public synchronized boolean enableMyLocation() {

        // GPS is preferred and the network provider is the fallback. With neither enabled, no
        // updates are requested and false is returned. The chosen provider is the one that
        // isProviderEnabled and onProviderDisabled check.
        List<String> providers = locationManager.getAllProviders();

        if (providers.contains(LocationManager.GPS_PROVIDER) &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            myLocationEnabled = true;
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, minRequestTime,
                    minRequestDistance, this);

            provider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER) &&
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            myLocationEnabled = true;
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, minRequestTime,
                    minRequestDistance, this);

            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            myLocationEnabled = false;
        }

        if(providers != null) {
            providers.clear();
        }

        return myLocationEnabled;
    }

    /** Disables "My Location". */
    public synchronized void disableMyLocation() {
        // Removes every update registration held by this listener, whichever provider it used.
        locationManager.removeUpdates(this);

        myLocationEnabled = false;
    }

    public void setMapLocation(Location location) {
        this.lastFix = location;
    }

    /** @return the last known location of the user, or null if not known */
    public Location getLastFix() {
        return lastFix;
    }

    /** @return the last known location of the user as LatLng, or null if not known */
    public LatLng getMyLatLngLocation() {
        return lastFix != null ? new LatLng(lastFix.getLatitude(), lastFix.getLongitude()) : null;
    }

    public boolean isProviderEnabled() {
        return locationManager.isProviderEnabled(provider);
    }

    public float getOrientation() {
        return compassValues[0];
    }

    /** Called when the location has changed. */
    @Override
    public synchronized void onLocationChanged(Location location) {
        if (location != null) {

            // Debugging
            log_location(location);

            // Parameters are adjusted before lastFix is replaced, and the adjustment may
            // re-register this listener.
            setMinRequestTimeAndDistance(location);

            lastFix = location;
            if (runOnFirstFix != null) {
                runOnFirstFix.run();
                runOnFirstFix = null;
            }
        }
    }

    protected void setMinRequestTimeAndDistance(Location location) {
        //set POS_MEASURE-Parameter

        EventResponse eventResponse = EventPreference.getInstance().getEventResponse(context);
        if(eventResponse != null && location != null) {
            // A fix at least as accurate as the event's posSendMinAccuracy switches to the event's
            // time and distance. For example, accuracy 15 against a limit of 20 applies them,
            // while accuracy 30 keeps the current values and causes no restart.
            if(location.getAccuracy() <= eventResponse.getPosSendMinAccuracy()) {
                restartGPSRequests(minRequestTime, eventResponse.getPosMeasureMinTime(),
                        minRequestDistance, eventResponse.getPosMeasureMinDst());

            } else {
                restartGPSRequests(minRequestTime, minRequestTime,
                        minRequestDistance, minRequestDistance);
            }
        } else {
            // Without an event response or a location, falls back to
            // Constants.POS_MEASURE_MIN_TIME and 20 metres.
            restartGPSRequests(minRequestTime, Constants.POS_MEASURE_MIN_TIME,
                    minRequestDistance, 20f);
        }
    }

    /**
     * Restarts when either time or distance differs from the current values, and returns
     * whether it did.
     */
    private boolean restartGPSRequests(int oldTime, int newTime, float oldDistance, float newDistance) {
        // Example: with the time unchanged and the distance going from 0 to 20, the new values are
        // stored, the listener re-registers and true is returned. Identical values return false
        // and leave the registration untouched.
        boolean requestsNeedToBeUpdated = (oldTime != newTime) || (oldDistance != newDistance);

        if(requestsNeedToBeUpdated) {
            minRequestTime = newTime;
            minRequestDistance = newDistance;

            myLocationEnabled = false;
            enableMyLocation();
        }

        return requestsNeedToBeUpdated;
    }

    /** Called when the provider is disabled. */
    @Override
    public void onProviderDisabled(String provider) {
        // Only a disabled active provider triggers a new choice, which may switch from GPS to
        // network or end with myLocationEnabled false.
        if (provider.equals(this.provider)) {
            myLocationEnabled = false;
            enableMyLocation();
        }
    }

    /** Called when the provider is enabled, do nothing. */
    @Override
    public void onProviderEnabled(String provider) {
    }

    /** Called when the provider's status changes, do nothing. */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // ------------------- Debugging ------------------------
    public static void log_location(Location location) {
        if(location != null) {
            String stringBuilder = "My current location is: " +
                    "Lat = " + location.getLatitude() +
                    " Lng = " + location.getLongitude() +
                    " Alt = " + location.getAltitude() +
                    " Acc = " + location.getAccuracy();
            Log.i(LOG_TAG, stringBuilder);
        }
    }

}
