/*
 * Holds one scanned beacon's identity as three values fixed in the constructor; equals is not
 * overridden, so two fingerprints with the same fields are still different objects.
 */
package com.caltelin.tabgame.ibeacon.scanService.model;

/**
 * One scanned beacon, named by uuid, major and minor.
 */
public class SingleBlulocFingerprint {
    private final String uuid;
    private final int major;
    private final int minor;

    public SingleBlulocFingerprint(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
