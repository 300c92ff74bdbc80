/*
 * Turns a waypoint into a drawable resource name by concatenating its coin, dosen type and status
 * id, resolves that name to an id by reflection on DRAWABLE_CLASS, and caches the loaded Drawable
 * under the same name.
 */
package com.caltelin.tabgame.system;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.model.WaypointDB;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DrawableStorage {
    private static final String LOG_TAG = "DrawableStorage";

    private static Class DRAWABLE_CLASS = R.drawable.class;

    /**
     * Keyed by the built resource name and filled only by getWaypointCoin; nothing here removes
     * entries.
     */
    private static Map<String, Drawable> cache = new ConcurrentHashMap<String, Drawable>();

    public static Class getDRAWABLE_CLASS() {
        return DRAWABLE_CLASS;
    }

    public static void setDRAWABLE_CLASS(Class DRAWABLE_CLASS) {
        DrawableStorage.DRAWABLE_CLASS = DRAWABLE_CLASS;
    }

    /**
     * Plain concatenation with no separator; getWaypointCoin builds the same key inline, so both
     * must stay in step.
     */
    public static String getWaypointImageKey(WaypointDB waypoint) {
        return waypoint.getCoin() + waypoint.getDosenType() + waypoint.getStatus().getId();
    }

    /**
     * getInt(null) reads a static field; any missing name or reflection failure leaves the result
     * at -1.
     */
    public static int getWaypointDrawableId(String drawableName) {
        int id = -1;
        try {
            id = getDRAWABLE_CLASS().getField(drawableName).getInt(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failure to get drawable id.", e);
        }
        return id;
    }

    public static Drawable getWaypointCoin(WaypointDB wayPoint) {
        int idd = -1;
        String key = wayPoint.getCoin() + wayPoint.getDosenType() + wayPoint.getStatus().getId();
        Drawable rv = cache.get(key);
        if (null == rv) {
            try {
                idd = getDRAWABLE_CLASS().getField(key).getInt(null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failure to get drawable id.", e);
            }
            // On failed lookup nothing is cached and null is returned, so the next call retries.
            if (idd > -1) {
                // Needs a current activity; getCurrentActivity returns null when none is set.
                rv = ActivityUtil.getCurrentActivity().getResources().getDrawable(idd);
                cache.put(key, rv);
            }
        }
        return rv;
    }
}
