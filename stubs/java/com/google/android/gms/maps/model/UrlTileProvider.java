// Stand-in for Google Maps' UrlTileProvider: downloads nothing, so every tile is TileProvider.NO_TILE.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    public UrlTileProvider(int width, int height) {}

    public abstract URL getTileUrl(int x, int y, int zoom);

    @Override
    public final Tile getTile(int x, int y, int zoom) { return NO_TILE; }
}
