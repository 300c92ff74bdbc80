/*
 * Abstract map activity that keeps indoor ground overlays and waypoint markers in step with one
 * selected floor. initGroundOverlays must run before the overlay helpers do anything; before that,
 * and after onDestroy, every overlay call is skipped and isFloorVisible reports every floor as
 * visible. Floor changes go to the overlay list first and then to WaypointMarkerMap.update, which
 * shows or hides each marker and its optional circle by the waypoint's indoor floor. A marker can
 * be mapped back to its waypoint, and startQuestForWaypoint hands a waypoint's id to
 * SelectWaypointController.
 */
package com.caltelin.tabgame;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caltelin.tabgame.exceptions.UseCaseControllerException;
import com.caltelin.tabgame.interfaces.IMapGroundOverlayList;
import com.caltelin.tabgame.map.MapGroundOverlayList;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.system.StorageUtil;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.usecasecontroller.SelectWaypointController;

import java.util.HashMap;
import java.util.Map;

/**
 * Handle map implementation, helper for map handle.
 */
public abstract class BaseMapActivity extends AbstractServiceActivity implements IMapGroundOverlayList {

    private static final String LOG_TAG = BaseMapActivity.class.getName();
    /**
     * Static, so it is shared by every instance and filled only on the first initGroundOverlays
     * call; later activities reuse the texture size instead of asking Util again.
     */
    private static Integer maxSizeForGroundOverlay;

    private MapGroundOverlayList mapGroundOverlayList;

    /**
     * Filled by subclasses; the floor methods refresh it after every floor change.
     */
    protected WaypointMarkerMap waypointMarkerMap = new WaypointMarkerMap();

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers activities that never called initGroundOverlays.
        if (mapGroundOverlayList != null) {
            mapGroundOverlayList.clear();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapGroundOverlayList != null) {
            mapGroundOverlayList = null;
        }
    }

    @Override
    protected String getActivityTitle() {
        return EventPreference.getInstance().getCustomMap(this, EventPreference.getInstance().getEventResponse());
    }

    /**
     * A null waypoint is only logged. Otherwise the controller is built and run at once, and a
     * UseCaseControllerException from it is shown to the user as an error alert.
     */
    protected void startQuestForWaypoint(WaypointDB item) {
        if (item == null) {
            Log.e(LOG_TAG, "waypoint not found");
            return;
        }

        try {
            new SelectWaypointController(this, item.getWaypointId()).execute();
        } catch (UseCaseControllerException e) {
            Util.showErrorAlert(e, this);
        }
    }

    /**
     * This method inits ground overlays.
     */
    protected void initGroundOverlays() {
        // The first caller fills the shared cache, and every later call skips the lookup.
        if (maxSizeForGroundOverlay == null) {
            maxSizeForGroundOverlay = Util.getMaxTextureSize();
        }
        // The folder is appended directly to the private dir, so that dir string must already end
        // with a separator; each call builds a new list and replaces the previous one.
        final String pathToIndoorMaps = StorageUtil.getPrivateDir(false, BaseMapActivity.this) + "caltelin/picture/indoormap/";
        mapGroundOverlayList = new MapGroundOverlayList(this, EventPreference.getInstance().getIndoorMaps(this), pathToIndoorMaps, maxSizeForGroundOverlay);
    }

    /**
     * draw ground overlays.
     *
     * @param limitToFloorId
     */
    protected void drawGroundOverlays(final Integer limitToFloorId) {
        // limitToFloorId is passed on unchanged; with no list yet the call does nothing.
        if (mapGroundOverlayList != null) {
            mapGroundOverlayList.draw(limitToFloorId);
        }
    }

    /**
     * update ground overlays.
     *
     * @param newLocation
     */
    protected void updateGroundOverlays(final Location newLocation) {
        if (mapGroundOverlayList != null) {
            mapGroundOverlayList.update(newLocation);
        }
    }

    /**
     * Markers are refreshed even when no overlay list exists; in that case every marker ends up
     * visible because isFloorVisible returns true.
     */
    protected void increaseSelectedFloor() {
        if (mapGroundOverlayList != null) {
            mapGroundOverlayList.increaseSelectedFloor();
        }
        updateWaypointMarkerMap();
    }

    protected void decreaseSelectedFloor() {
        if (mapGroundOverlayList != null) {
            mapGroundOverlayList.decreaseSelectedFloor();
        }
        updateWaypointMarkerMap();
    }

    /**
     * A null id is ignored, and markers are refreshed only when setSelectedFloorByWaypointId
     * returns true, so no pass over the markers happens when the floor stays the same.
     */
    protected void selectFloorByWaypoint(final Integer waypointId) {
        if (waypointId == null) {
            return;
        }

        if (mapGroundOverlayList != null) {
            final boolean updated = mapGroundOverlayList.setSelectedFloorByWaypointId(waypointId);
            if (updated) {
                updateWaypointMarkerMap();
            }
        }
    }

    protected boolean isFloorVisible(final Integer floorId) {
        return mapGroundOverlayList == null || mapGroundOverlayList.isFloorVisible(floorId);
    }

    protected void updateWaypointMarkerMap() {
        if (waypointMarkerMap != null) {
            waypointMarkerMap.update();
        }
    }

    /**
     * Indexes each WaypointMarker by its Marker id so a Marker can be mapped back to its waypoint;
     * an optional Circle is kept under the same key so both are shown, hidden and removed
     * together.
     */
    protected class WaypointMarkerMap {
        private Map<String, WaypointMarker> waypointMarkerMap = new HashMap<>();
        private Map<String, Circle> circleMap = new HashMap<>();

        public WaypointDB getWaypointByMarker(final Marker marker) {
            // Throws NullPointerException for a marker that was never put, since get returns null
            // for an unknown id.
            return waypointMarkerMap.get(marker.getId()).getWaypoint();
        }

        public void put(WaypointMarker waypointMarker) {
            put(waypointMarker, null);
        }

        public void put(WaypointMarker waypointMarker, Circle circle) {
            if (waypointMarkerMap == null) {
                waypointMarkerMap = new HashMap<>();
            }
            // Entries without a waypoint are dropped silently, and getMarker must be non-null
            // here. A repeated marker id replaces the earlier entry; with a null circle the old
            // circle for that key stays in circleMap.
            if (waypointMarker != null && waypointMarker.getWaypoint() != null) {
                final String key = waypointMarker.getMarker().getId();
                waypointMarkerMap.put(key, waypointMarker);

                if (circleMap == null) {
                    circleMap = new HashMap<>();
                }
                if (circle != null) {
                    circleMap.put(key, circle);
                }
            }
        }

        public int size() {
            return waypointMarkerMap != null ? waypointMarkerMap.size() : 0;
        }

        /**
         * Each marker and circle is removed from the map view before both maps are emptied, so
         * nothing stays drawn after its entry is gone.
         */
        public void clear() {
            if (waypointMarkerMap != null) {
                for (final String key : waypointMarkerMap.keySet()) {
                    final WaypointMarker waypointMarker = waypointMarkerMap.get(key);

                    if (waypointMarker != null) {
                        if (waypointMarker.getMarker() != null) {
                            waypointMarker.getMarker().remove();
                        }
                    }
                    final Circle circle = circleMap.get(key);
                    if (circle != null) {
                        circle.remove();
                    }
                }
                waypointMarkerMap.clear();
                circleMap.clear();
            }
        }

        /**
         * Marker and circle always get the same value, taken from the outer activity's
         * isFloorVisible for the waypoint's indoor floor.
         */
        public void update() {
            if (waypointMarkerMap == null) return;
            for (final String key : waypointMarkerMap.keySet()) {
                final WaypointMarker waypointMarker = waypointMarkerMap.get(key);

                if (waypointMarker != null && waypointMarker.getWaypoint() != null) {
                    final boolean visible = isFloorVisible(waypointMarker.getWaypoint().getIndoorFloorId());
                    waypointMarker.getMarker().setVisible(visible);

                    final Circle circle = circleMap.get(key);
                    if (circle != null) {
                        circle.setVisible(visible);
                    }
                }
            }
        }
    }

    /**
     * Holder that pairs a map Marker with its MarkerOptions and WaypointDB; WaypointMarkerMap keys
     * it by getMarker().getId().
     */
    protected class WaypointMarker {
        private Marker marker;
        private MarkerOptions markerOptions;
        private WaypointDB waypoint;

        public WaypointMarker() {
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        public void setMarkerOptions(MarkerOptions markerOption) {
            this.markerOptions = markerOption;
        }

        public void setWaypoint(WaypointDB waypoint) {
            this.waypoint = waypoint;
        }

        public Marker getMarker() {
            return this.marker;
        }

        public MarkerOptions getMarkerOptions() {
            return this.markerOptions;
        }

        public WaypointDB getWaypoint() {
            return this.waypoint;
        }
    }
}
