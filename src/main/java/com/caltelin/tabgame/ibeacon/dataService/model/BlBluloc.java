package com.caltelin.tabgame.ibeacon.dataService.model;

import android.os.SystemClock;

import com.caltelin.tabgame.ibeacon.bleScanner.BleScanner_;

/**
 * An iBeacon of the event (uuid, major, minor) with its position and its last reading.
 */
public class BlBluloc {
    private int id;
    private String uuid;
    private long majorId;
    private long minorId;
    private double lat;
    private double lng;
    private int floorId;
    private int floor;
    private String address;
    private int rssi;
    private int txPower;
    private int batteryState;
    /** SystemClock.elapsedRealtime() of the last reading, 0 if none. */
    private long distanceTimeStamp;

    /**
     * The distance in metres by the log-distance path loss model in free space
     * (10 ^ ((txPower - rssi) / 20)); -1 without a reading, or when the last reading is older than
     * three scan periods (the beacon is out of reach).
     */
    public double getLastKnownDistance() {
        if (distanceTimeStamp == 0 || rssi == 0 || txPower == 0
                || SystemClock.elapsedRealtime() - distanceTimeStamp > 3 * BleScanner_.getScanPeriod()) {
            return -1;
        }
        return Math.pow(10, (txPower - rssi) / 20.0);
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public long getMajorId() { return majorId; }
    public void setMajorId(long majorId) { this.majorId = majorId; }
    public long getMinorId() { return minorId; }
    public void setMinorId(long minorId) { this.minorId = minorId; }
    public void setLat(double lat) { this.lat = lat; }
    public void setLng(double lng) { this.lng = lng; }
    public void setFloorId(int floorId) { this.floorId = floorId; }
    public void setFloor(int floor) { this.floor = floor; }
    public void setAddress(String address) { this.address = address; }
    public void setRssi(int rssi) { this.rssi = rssi; }
    public void setTxPower(int txPower) { this.txPower = txPower; }
    public void setBatteryState(int batteryState) { this.batteryState = batteryState; }
    public void setDistanceTimeStamp(long distanceTimeStamp) { this.distanceTimeStamp = distanceTimeStamp; }
}
