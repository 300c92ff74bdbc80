// Stand-in for the AR SDK's VDARLocalizationManagerEventReceiver (its closed native engine is not here): receives VDARLocalizationManager's updates.
package com.ixtanix.android.vdarsdk;

public interface VDARLocalizationManagerEventReceiver {
    void onLocalizationUpdate(float longitude, float latitude, float searchDistance);
}
