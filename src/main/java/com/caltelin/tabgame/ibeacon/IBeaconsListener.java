package com.caltelin.tabgame.ibeacon;

import com.caltelin.tabgame.ibeacon.bleScanner.BleError;

/**
 * Told by IBeaconManager about its scan loop.
 */
public interface IBeaconsListener {
    /** A scan interval ended; the beacons' distances are up to date. */
    void scanIntervalStopped();

    void initializationFailed(BleError error);

    /** The scanner could not be started. */
    void scannerNotAvailable();
}
