// Stand-in for Google Play services' LocationRequest: holds the interval the app asks for.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval = 3600000L;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public long getInterval() { return interval; }

    public LocationRequest setPriority(int priority) { return this; }
}
