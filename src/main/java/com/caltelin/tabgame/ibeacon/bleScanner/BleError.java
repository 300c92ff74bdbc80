package com.caltelin.tabgame.ibeacon.bleScanner;

/**
 * Why the Bluetooth LE scanner could not start.
 */
public enum BleError {
    NO_BLUETOOTH_LOW_ENERGY_SUPPORT, BLUETOOTH_NOT_ENABLED
}
