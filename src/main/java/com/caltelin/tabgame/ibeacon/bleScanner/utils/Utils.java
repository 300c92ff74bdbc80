package com.caltelin.tabgame.ibeacon.bleScanner.utils;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Locale;

public class Utils {

    /**
     * Reads the AD structures (length, type, data) of a raw scan record and returns the data of
     * those of the given type, keyed by their first two bytes read little-endian (for manufacturer
     * specific data, type 0xFF, that is the company id) and without them.
     */
    public static SparseArray<byte[]> parseScanRecordAsSparseArray(byte[] scanRecord, int type) {
        SparseArray<byte[]> result = new SparseArray<>();
        if (scanRecord == null) {
            return result;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            if ((scanRecord[pos + 1] & 0xFF) == type && length >= 3) {
                int key = (scanRecord[pos + 2] & 0xFF) | ((scanRecord[pos + 3] & 0xFF) << 8);
                result.put(key, Arrays.copyOfRange(scanRecord, pos + 4, pos + 1 + length));
            }
            pos += length + 1;
        }
        return result;
    }

    /** One key per beacon; the uuid's case does not matter. */
    public static String createHelperKey(String uuid, int major, int minor) {
        return (uuid == null ? "" : uuid.toLowerCase(Locale.US)) + "_" + major + "_" + minor;
    }
}
