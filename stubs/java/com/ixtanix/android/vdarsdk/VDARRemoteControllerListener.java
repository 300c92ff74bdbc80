// Stand-in for the AR SDK's VDARRemoteControllerListener (its closed native engine is not here): progress of the AR content sync.
package com.ixtanix.android.vdarsdk;

public interface VDARRemoteControllerListener {
    void onSyncProgress(VDARRemoteController controller, float progressTotal, boolean synchronizeVision, String progressStatus);
}
