// Stand-in for Google Play services' ConnectionResult (the Play services app is not here): its status codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0, SERVICE_MISSING = 1, SERVICE_VERSION_UPDATE_REQUIRED = 2, SERVICE_DISABLED = 3, SERVICE_INVALID = 9;
}
