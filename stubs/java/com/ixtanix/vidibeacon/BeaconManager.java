// Stand-in for the Ixtanix vidibeacon library's BeaconManager (not served): holds whether beacon scanning runs in background mode.
package com.ixtanix.vidibeacon;

import android.content.Context;

public class BeaconManager {
    private static final BeaconManager instance = new BeaconManager();
    private boolean backgroundMode;

    public static BeaconManager getInstanceForApplication(Context context) { return instance; }

    public boolean isBackgroundMode() { return backgroundMode; }

    public void setBackgroundMode(boolean backgroundMode) { this.backgroundMode = backgroundMode; }
}
