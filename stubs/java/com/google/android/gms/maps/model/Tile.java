// Stand-in for Google Maps' Tile: one map tile; nothing is drawn, so its image bytes and size are not kept.
package com.google.android.gms.maps.model;

public final class Tile {
    public Tile(int width, int height, byte[] data) {}
}
