/*
 * Box types for waypoints, each with a fixed int id (1 to 3) that valueOf(int) maps back to a
 * type.
 */
package com.caltelin.tabgame.model;

public enum WaypointDosenType {
    single(1), multi(2), route(3);
    private int id;

    WaypointDosenType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans all types; an id other than 1, 2 or 3 throws UnsupportedOperationException instead of
     * returning null.
     */
    public static WaypointDosenType valueOf(int id) throws UnsupportedOperationException {
        for (WaypointDosenType type : WaypointDosenType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        throw new UnsupportedOperationException("Dieser Wegpunktdosentyp existiert nicht.");
    }
}
