/*
 * Fetches OpenWeatherMap tiles of the "rain" layer over HTTP and gives them to Google Maps after
 * redrawing each one at a set transparency. getTile builds the URL, downloads and decodes the PNG,
 * and draws it through the shared opacityPaint onto a fresh 256×256 bitmap. It then re-encodes
 * that bitmap as PNG bytes for the Tile. A response that can't be decoded, or an I/O error, yields
 * null instead of a tile.
 */
package com.caltelin.tabgame.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tile provider for OpenWeatherMap layers
 *
 */
public class CustomOpenWeatherMapUrlTileProvider implements TileProvider {

    /**
     * The logger tag for this class.
     */
    private static final String LOG_TAG = CustomOpenWeatherMapUrlTileProvider.class.getName();

    /**
     * OpenWeatherMap tile server
     */
    private static final String OWM_TILE_URL = "http://tile.openweathermap.org/map/%s/%d/%d/%d.png";

    /**
     * Holder for the opacity of the map.
     */
    private Paint opacityPaint = new Paint();
    /**
     * Holder for the type of weather map
     */
    private String tileType = "rain";

    public CustomOpenWeatherMapUrlTileProvider() {
        // New providers start at half opacity, which setOpacity turns into an alpha of 128.
        setOpacity(50);
    }


    /**
     * Sets opacity for tiles
     *
     * @param percentage - percentage value for opacity
     */
    public void setOpacity(int percentage) {
        // Scales a percentage onto the 0–255 alpha range: 50 × 2.55 = 127.5 rounds to 128, and 100
        // gives 255.
        int value = (int) Math.round(percentage * 2.55);
        opacityPaint.setAlpha(value);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        Tile tile = null;

        try {
            InputStream in = url.openConnection().getInputStream();
            Bitmap decoded;
            try {
                decoded = BitmapFactory.decodeStream(in);
            } finally {
                // Closing in finally releases the connection's stream even when decoding throws.
                in.close();
            }
            // A body that BitmapFactory can't decode gives no tile rather than an empty one.
            if (decoded == null) {
                return null;
            }
            Bitmap bitmap = adjustOpacity(decoded);
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                byte[] bitmapData = bos.toByteArray();

                // The size matches the 256×256 bitmap that adjustOpacity always returns.
                tile = new Tile(256, 256, bitmapData);

            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {

                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "", e);
        }


        return tile;
    }

    /**
     * Get url for specified tile
     */
    private URL getTileUrl(int x, int y, int zoom) {
        String s = String.format(OWM_TILE_URL, tileType, zoom, x, y);
        URL url = null;
        try {
            url = new URL(s);
        } catch (MalformedURLException e) {
            // A malformed URL becomes an unchecked AssertionError, so it is not caught by
            // getTile's IOException handler.
            throw new AssertionError(e);
        }

        return url;
    }

    /**
     * Adjust opacity of tile bitmap
     */
    private Bitmap adjustOpacity(Bitmap bitmap) {
        // Drawing onto a new transparent ARGB_8888 bitmap applies the paint's alpha to every
        // source pixel; anything beyond 256×256 is clipped.
        Bitmap mutableBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(bitmap, 0, 0, opacityPaint);
        return mutableBitmap;
    }

}
