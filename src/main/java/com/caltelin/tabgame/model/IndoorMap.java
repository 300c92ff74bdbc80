package com.caltelin.tabgame.model;

import java.util.List;

/**
 * An indoor map of the event with its floors, sorted by level. An exploded map shows all its
 * floors at once; otherwise only the selected floor is shown. The id is the map's position in the
 * event's indoormaps array.
 */
public class IndoorMap {
    private final Integer id;
    private final String name;
    private final String comment;
    private final boolean explode;
    private final List<IndoorFloor> indoorFloors;

    public IndoorMap(Integer id, String name, String comment, boolean explode, List<IndoorFloor> indoorFloors) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.explode = explode;
        this.indoorFloors = indoorFloors;
    }

    public Integer getId() {
        return id;
    }

    public boolean isExplode() {
        return explode;
    }

    public List<IndoorFloor> getIndoorFloors() {
        return indoorFloors;
    }
}
