/*
 * Immutable floor plan whose values are fixed by the constructor and only read back; compareTo
 * orders floors by their level alone, so sorting a list puts the lowest level first.
 */
package com.caltelin.tabgame.model;

import android.support.annotation.NonNull;

/**
 * One floor plan of an indoor map: the image file laid between two corners (lat1/lng1 and
 * lat2/lng2) on the map, with its level, name, opacity and rotation. Ordered by level, ascending.
 */
public class IndoorFloor implements Comparable<IndoorFloor> {
    /**
     * Boxed from the int constructor argument, so it is never null even though its type allows it.
     */
    private final Integer floorId;
    private final double lat1;
    private final double lng1;
    private final double lat2;
    private final double lng2;
    private final int floor;
    private final String floorName;
    private final String file;
    /**
     * Opacity and rotation are kept exactly as passed in; no range is checked or clamped here.
     */
    private final double opacity;
    private final double rotation;

    public IndoorFloor(int floorId, double lat1, double lng1, double lat2, double lng2, int floor,
                       String floorName, String file, double opacity, double rotation) {
        this.floorId = floorId;
        this.lat1 = lat1;
        this.lng1 = lng1;
        this.lat2 = lat2;
        this.lng2 = lng2;
        this.floor = floor;
        this.floorName = floorName;
        this.file = file;
        this.opacity = opacity;
        this.rotation = rotation;
    }

    public Integer getFloorId() {
        return floorId;
    }

    public double getLat1() {
        return lat1;
    }

    public double getLng1() {
        return lng1;
    }

    public double getLat2() {
        return lat2;
    }

    public double getLng2() {
        return lng2;
    }

    public int getFloor() {
        return floor;
    }

    public String getFloorName() {
        return floorName;
    }

    public String getFile() {
        return file;
    }

    public double getOpacity() {
        return opacity;
    }

    public double getRotation() {
        return rotation;
    }

    /**
     * Two floors on the same level compare as 0 even when their ids or files differ, so their
     * relative order after a sort depends on the sorting algorithm.
     */
    @Override
    public int compareTo(@NonNull IndoorFloor another) {
        // Uses < and == instead of subtracting, which cannot overflow; for example, level -1
        // against level 2 returns -1, and level 3 against level 3 returns 0.
        return floor < another.floor ? -1 : (floor == another.floor ? 0 : 1);
    }

    @Override
    public String toString() {
        // For logging only: it includes id, level, name and file but leaves out the corners,
        // opacity and rotation.
        return "IndoorFloor[id: " + floorId + ", floor: " + floor + ", name: " + floorName + ", file: " + file + "]";
    }
}
