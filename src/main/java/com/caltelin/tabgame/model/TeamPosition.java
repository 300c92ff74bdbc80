package com.caltelin.tabgame.model;

/**
 * The last position of a team as sent over the WebSocket (ChatSlave): lat, lng, alt and whether
 * the team is visible.
 */
public class TeamPosition {
    private final double lat;
    private final double lng;
    private final double alt;
    private final boolean visible;

    public TeamPosition(double lat, double lng, double alt, boolean visible) {
        this.lat = lat;
        this.lng = lng;
        this.alt = alt;
        this.visible = visible;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
