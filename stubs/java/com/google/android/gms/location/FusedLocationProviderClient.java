// Stand-in for Google Play services' FusedLocationProviderClient (the Play services app is not here):
// hands on to the platform's LocationManager, using its GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** Listeners registered for each callback, shared by all clients as the Play services app shares them. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = Collections.synchronizedMap(new WeakHashMap<>());
    private final LocationManager locationManager;

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the GPS and network providers, or null. */
    public Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("FusedLocation", "no last location from " + provider + ": " + e);
            }
        }
        return new Task<>(best);
    }

    /** Each platform fix is passed on as a LocationResult; a null looper means the calling thread's. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        LISTENERS.put(callback, listener);
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w("FusedLocation", "no updates from " + provider + ": " + e);
            }
        }
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return new Task<>(null);
    }
}
