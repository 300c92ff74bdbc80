package com.caltelin.tabgame.ibeacon.scanService.model;

import com.caltelin.tabgame.ibeacon.bleScanner.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one fingerprint per beacon, keyed by uuid, major and minor, so a later scan of the same
 * beacon replaces the earlier entry.
 */
public class BlFingerprint {
    //  the map does not have a position but a map containing fingerprints of blulocs
    private Map<String, SingleBlulocFingerprint> singlefingerprintsOfBlulocs = new HashMap<>();

    /**
     * Adds a bluloc with hashmap security for duplicates
     *
     * @param bluloc given bluloc
     */
    public void addScannedBluloc(SingleBlulocFingerprint bluloc) {
        //   updates singlefingerprintsOfBlulocs
        if (bluloc != null)
            singlefingerprintsOfBlulocs.put(Utils.createHelperKey(bluloc.getUuid(), bluloc.getMajor(), bluloc.getMinor()), bluloc);
    }


    /**
     * return   hashmap  of blulocs
     *
     * @return hashmap
     */
    public Map<String, SingleBlulocFingerprint> getScannedBlulocs() {
        //   return hashmap
        return singlefingerprintsOfBlulocs;
    }

    /**
     * destroy
     */
    public void destroy() {
        // Clears the live map in place, so a map obtained earlier from getScannedBlulocs is
        // emptied too.
        if (singlefingerprintsOfBlulocs != null)
            singlefingerprintsOfBlulocs.clear();
    }
}
