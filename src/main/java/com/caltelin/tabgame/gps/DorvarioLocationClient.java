/*
 * Wraps the fused location provider to keep one current position and report only real moves to a
 * single listener. init() builds the callback and a 5-second high-accuracy request, then seeds the
 * position from the last known fix or the listener's fallback. startLocationUpdates and
 * stopLocationUpdates attach and detach that callback, so init() must run first. Each batch of
 * fixes passes a 4.5 m displacement filter and an accuracy limit that loosens after rejections and
 * resets after an accepted fix. Before each batch is processed, the listener can veto it through
 * onLocationCall.
 */
package com.caltelin.tabgame.gps;

import android.location.Location;
import android.util.Log;

import com.dorvario.esptotcore.DorvarioCoreApplication;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

/**
 * The Class DorvarioLocationClient.
 */
public class DorvarioLocationClient {
    public void setDorvarioLocationClientListener(OnDorvarioLocationClientListener dorvarioLocationClientListener) {
        this.dorvarioLocationClientListener = dorvarioLocationClientListener;
    }

    /**
     * onLocationCall gates each batch, onCurrentLocationIsNull supplies a fallback when no
     * position is known, and onLocationUpdated fires only after a fix has been accepted.
     */
    public interface OnDorvarioLocationClientListener {
        /**
         * Falls mCurrentLocation null ist.
         *
         * @return The new AppLocation.
         */
        Location onCurrentLocationIsNull();

        /**
         * Wird bei jedem Location callback aufgerufen.
         *
         * @return Ob ein Location callback noch ausgeführt werden soll oder nicht
         */
        boolean onLocationCall();

        void onLocationUpdated(Location currentLocation);
    }

    private static final String LOG_TAG = DorvarioLocationClient.class.getSimpleName();
    private OnDorvarioLocationClientListener dorvarioLocationClientListener;

    private static final int INTERVAL = 5000; // 5 seconds
    private static final int PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * Distance in metres that a new fix must lie from the current position to be considered;
     * closer fixes are ignored and leave currentAllowedAcc unchanged.
     */
    private static final float MIN_DISPLACEMENT = 4.5f;

    /**
     * Accuracy limits in metres: the limit starts at 40, grows by 10 with each rejected fix and
     * stops at 100.
     */
    private static final int MAX_ACC = 100;
    private static final int STEP_ACC = 10;
    private static final int INITIAL_ACC = 40;

    /**
     * Shared across callbacks, so rejections in earlier batches keep the limit raised until some
     * fix is accepted.
     */
    private int currentAllowedAcc = INITIAL_ACC;

    /**
     * Set by start and stop, and cleared when the listener vetoes a batch; a veto only clears the
     * flag, and removing the request is left to the caller, as stopLocationUpdates does.
     */
    private boolean isRunning = false;

    /**
     * The m current location.
     */
    private Location mCurrentLocation;

    /**
     * The m location client.
     */
    private FusedLocationProviderClient mLocationClient;

    private LocationRequest mLocationRequest;

    private LocationCallback mLocationCallback;

    /**
     * Initialisiert Location client, callback und request.
     */
    public void init() {
        mLocationClient = LocationServices.getFusedLocationProviderClient(DorvarioCoreApplication.getAppContext());

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A missing listener only logs, and processing continues; a listener returning
                // false ends this batch before any position changes.
                if (dorvarioLocationClientListener == null) {
                    Log.w(LOG_TAG, "OnDorvarioLocationClientListener is null");
                } else if (!dorvarioLocationClientListener.onLocationCall()) {
                    isRunning = false;
                    return;
                }

                // With no known position, the listener is asked for a fallback so the displacement
                // test has a reference; the fallback may itself be null.
                if (mCurrentLocation == null) {
                    if (dorvarioLocationClientListener == null) {
                        Log.w(LOG_TAG, "OnDorvarioLocationClientListener is null");
                    } else {
                        mCurrentLocation = dorvarioLocationClientListener.onCurrentLocationIsNull();
                    }
                }

                List<Location> locations = locationResult.getLocations();
                boolean locationUpdated = false;
                for (Location l : locations) {

                    // When no reference position exists, the first non-null fix skips the
                    // displacement test entirely.
                    if (l != null && (mCurrentLocation == null || l.distanceTo(mCurrentLocation) >= MIN_DISPLACEMENT)) {

                        /* Der neue Standort wird nur übernommen, wenn seine accuracy innerhalb der aktuell
                         * erlaubten liegt. Sonst wird die erlaubte accuracy schrittweise bis MAX_ACC erhöht.
                         */
                        if (l.getAccuracy() <= currentAllowedAcc) {
                            // Example: with the limit at 40, a 55 m fix is rejected (limit 50), a
                            // second 55 m fix is rejected (limit 60), and a third 55 m fix is
                            // accepted, which resets the limit to 40. Several fixes in one batch
                            // can each raise the limit, and the last accepted fix wins.
                            mCurrentLocation = l;
                            locationUpdated = true;
                            currentAllowedAcc = INITIAL_ACC;
                        } else {
                            currentAllowedAcc += STEP_ACC;
                            if (currentAllowedAcc > MAX_ACC) {
                                currentAllowedAcc = MAX_ACC;
                            }
                        }
                    }
                }

                // Listeners müssen nur bei wirklichem update gerufen werden
                if (locationUpdated) {
                    Log.d(LOG_TAG, "LocationUpdated: " + mCurrentLocation);
                    if (dorvarioLocationClientListener == null) {
                        Log.w(LOG_TAG, "OnDorvarioLocationClientListener is null");
                    } else {
                        dorvarioLocationClientListener.onLocationUpdated(mCurrentLocation);
                    }
                }
            }
        };

        // Request location updates
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setInterval(INTERVAL);
        mLocationRequest.setPriority(PRIORITY);

        mLocationClient = new FusedLocationProviderClient(DorvarioCoreApplication.getAppContext());

        // The last known fix arrives asynchronously when the Task succeeds, so the null check
        // below may run first; a later non-null result then overwrites the listener's fallback
        // without any listener callback.
        mLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            Log.d(LOG_TAG, "--getLastLocation(): " + location);
                            mCurrentLocation = location;
                        }
                    }
                });

        if (mCurrentLocation == null) {
            if (dorvarioLocationClientListener == null) {
                Log.w(LOG_TAG, "OnDorvarioLocationClientListener is null");
            } else {
                mCurrentLocation = dorvarioLocationClientListener.onCurrentLocationIsNull();
            }
        }
    }

    /**
     * Start location updates.
     */
    public void startLocationUpdates() {
        if (mLocationClient != null) {
            // A null Looper makes callbacks arrive on the calling thread's Looper, so the calling
            // thread needs one, for example the main thread.
            mLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }
        // The flag is set even if init() has not yet created a client, in which case no updates
        // are requested.
        isRunning = true;
    }

    /**
     * Stop location updates.
     */
    public void stopLocationUpdates() {
        if (mLocationClient != null) {
            mLocationClient.removeLocationUpdates(mLocationCallback);
        }
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Gets the current location.
     *
     * @return the current location
     */
    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Replaces the reference position directly, with no listener callback and no change to the
     * accuracy limit; the next displacement test measures from it.
     */
    public void setCurrentLocation(Location location) {
        mCurrentLocation = location;
    }

    /**
     * Long-/latitude der übergebenen Location in ein LatLng Objekt umwandeln.
     *
     * @param location Location die in ein LatLng objekt umgewandelt werden soll.
     * @return LatLng mit selben Long-/latitude wie die übergebene Location. Falls
     * location null ist wird auch null zurückgegeben.
     */
    public static LatLng locationToLatLng(Location location) {
        // A null location yields null instead of throwing.
        LatLng ret = null;
        if (location != null) {
            ret = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return ret;
    }
}
