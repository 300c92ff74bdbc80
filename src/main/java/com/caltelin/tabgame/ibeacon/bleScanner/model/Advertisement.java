package com.caltelin.tabgame.ibeacon.bleScanner.model;

import android.util.SparseArray;

import java.util.Locale;

/**
 * An iBeacon advertisement: in the manufacturer data, 0x02 0x15, the 16-byte proximity uuid,
 * major and minor (2 bytes each, big-endian) and the signed tx power (RSSI at 1 m). A byte
 * after the tx power is read as the battery state.
 */
public class Advertisement {

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int batterystate;

    private Advertisement(byte[] d) {
        StringBuilder hex = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.US, "%02x", d[i] & 0xFF));
        }
        hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
        proximityUuid = hex.toString();
        major = ((d[18] & 0xFF) << 8) | (d[19] & 0xFF);
        minor = ((d[20] & 0xFF) << 8) | (d[21] & 0xFF);
        txPower = d[22];
        batterystate = d.length > 23 ? d[23] & 0xFF : -1;
    }

    /**
     * @param manufacturerData the manufacturer specific data by company id
     * @return the first iBeacon advertisement in it, or null
     */
    public static Advertisement getAdvertisement(SparseArray<byte[]> manufacturerData) {
        if (manufacturerData == null) {
            return null;
        }
        for (int i = 0; i < manufacturerData.size(); i++) {
            byte[] d = manufacturerData.valueAt(i);
            if (d != null && d.length >= 23 && d[0] == 0x02 && d[1] == 0x15) {
                return new Advertisement(d);
            }
        }
        return null;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    /** The battery state byte, -1 if the beacon sends none. */
    public int getBatterystate() {
        return batterystate;
    }
}
