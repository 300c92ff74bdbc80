package com.caltelin.tabgame.ibeacon.scanService.model;

import android.bluetooth.BluetoothDevice;

/**
 * Collects the scans of one device, keeping the latest non-null advertisement and a running mean
 * of the signal strength.
 */
public class BleHolder {
    //   variables for this class
    private BluetoothDevice device;
    /**
     * Integer running mean: a mean of -70 over 2 scans plus a new -60 gives -200/3 = -66,
     * truncated toward zero.
     */
    private int rssi;
    /**
     * The constructor sets this to 1, so the first rssi counts as one scan in the mean.
     */
    private int scancount = 0;
    private byte[] advertisement;

    /**
     * constructor
     *
     * @param device BluetoothDevice
     * @param rssi   int
     */
    public BleHolder(BluetoothDevice device, int rssi, byte[] advertisement) {
        //   updates device
        this.device = device;
        //   updates rssi
        this.rssi = rssi;
        //   update scancount
        scancount = 1;
        //   updates advertisement
        this.advertisement = advertisement;
    }

    /**
     * returns Device
     *
     * @return Device
     */
    public BluetoothDevice getDevice() {
        //   return BluetoothDevice
        return device;
    }

    /**
     * returns Rssi
     *
     * @return RSSI
     */
    public int getRssi() {
        //   return rssi
        return rssi;
    }

    /**
     * adds  mean value
     *
     * @param rssi integer
     */
    public void addRSSIScan(int rssi, byte[] advertisement) {
        //   check if advertisement is null
        if (advertisement != null)
            this.advertisement = advertisement;
        //   updates rssi
        this.rssi = (this.rssi * scancount + rssi) / (scancount + 1);
        //   updates scancount
        scancount++;
    }

    /**
     * returns the advertisement
     */
    public byte[] getAdvertisement() {
        //   returns advertisement
        return advertisement;
    }

    @Override
    public String toString() {
        // Requires a non-null device.
        return device.getAddress() + ":" + rssi + "(" + scancount + ")";
    }
}
