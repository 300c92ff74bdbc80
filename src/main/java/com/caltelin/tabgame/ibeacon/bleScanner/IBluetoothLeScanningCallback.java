package com.caltelin.tabgame.ibeacon.bleScanner;

import android.bluetooth.BluetoothDevice;

/**
 * Events of a Bluetooth LE scan.
 */
public interface IBluetoothLeScanningCallback {
    void initializationFailed(BleError error);

    /** A device advertised; rssi in dBm, scanRecord the raw advertisement. */
    void foundDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    void scanStarted();

    /** @param isTimeOut true when the scan period ran out, false when the scan was stopped */
    void scanStopped(boolean isTimeOut);
}
