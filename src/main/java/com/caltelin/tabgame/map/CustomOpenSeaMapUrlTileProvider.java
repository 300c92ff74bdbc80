package com.caltelin.tabgame.map;

import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * CustomOpenSeaMapUrlTileProvider implements UrlTileProvider.
 * Supplies OpenSeaMap seamark tiles as an overlay for google maps
 */
public class CustomOpenSeaMapUrlTileProvider extends UrlTileProvider {

    /**
     * The logger tag for this class.
     */
    private static final String LOG_TAG = CustomOpenSeaMapUrlTileProvider.class.getName();

    /**
     * Width of the tile in pixel. GoogleMaps works with 256 tile of pixel
     */
    private static final int width = 256;
    /**
     * Height of the tile in pixel. GoogleMaps works with 256 tile of pixel
     */
    private static final int height = 256;

    /*
     * baseUrl points to the tile service
     */
    private static final String baseUrl = "http://tiles.openseamap.org/seamark/%d/%d/%d.png";

    /**
     * Google Maps requests 256 by 256 pixel tiles, so this size is reported for every tile.
     */
    public CustomOpenSeaMapUrlTileProvider() {
        super(width, height);
    }

    /**
     * Returns a reference to the location of the requested tile.
     * @param x x - the x coordinate of the requested tile image.
     * @param y y - the y coordinate of the requested tile image.
     * @param zoom zoom - the zoom level of the requested tile image.
     * @return the tile of the map
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        // Fill zoom, x and y into the tile URL pattern
        String s = String.format(baseUrl, zoom, x, y);
        URL url = null;
        try {
            // The pattern takes zoom first, then x and y. For example, zoom 10, x 5 and y 3 gives
            // a path ending in "10/5/3.png".
            url = new URL(s);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "", e);
        }
        // Null is returned when the URL could not be built.
        return url;
    }
}
