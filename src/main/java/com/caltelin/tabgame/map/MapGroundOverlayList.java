/*
 * Shows floor-plan images of indoor maps as Google Maps ground overlays and drives a floor switch
 * through the IMapGroundOverlayList callback. draw picks the floor of the selected waypoint, then
 * shows every floor of "exploded" maps and only the selected floor of the others; update finds
 * which non-exploded map the position lies in and refreshes the switch text. The floor selection
 * cache and the switch's map id are static, so they are shared by all instances until clearAll.
 * Images are decoded and scaled in a DrawMapTask, and the overlays it adds are stored under keys
 * of the form mapId_floorNumber so they can be removed one by one.
 */
package com.caltelin.tabgame.map;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.interfaces.IMapGroundOverlayList;
import com.caltelin.tabgame.model.IndoorFloor;
import com.caltelin.tabgame.model.IndoorMap;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.model.lists.TGWaypointList;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.BitmapUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Map Ground Overlay List
 */
public class MapGroundOverlayList {

    /**
     * The class tag for logger
     */
    private static final String LOG_TAG = MapGroundOverlayList.class.getName();
    /**
     * The path to the images folder
     */
    private final String imagesBasePath;
    /**
     * The callback instance
     */
    private final IMapGroundOverlayList callback;
    /**
     * Maximum size for ground overlay
     */
    private float maxSizeForGroundOverlay;
    /**
     * List of IndoorMaps
     */
    private List<IndoorMap> rawIndoorMapsData = null;
    /**
     * Hashmap of ground overlays
     */
    private HashMap<String, GroundOverlay> groundOverlayList = null;
    /**
     * Cache for last computed map id in floor switch
     */
    private static Integer selectedMapIDForSwitch;
    /**
     * Cache for current selected floors of maps
     */
    private static HashMap<Integer, IndoorFloor> selectedFloorsInMaps = new HashMap<Integer, IndoorFloor>();
    /**
     * Holds the last coordinates passed to the update function,
     * need it to check if distance has changed significantly
     */
    private Location lastPos = null;
    /**
     * Holds last refresh time, need it to check if distance is changed significantly
     */
    private long lastRefreshTime = 0;

    /**
     * maxSizeForGroundOverlay is stored as a float so the scaling in getBitmapByPath divides
     * without integer truncation.
     */
    public MapGroundOverlayList(IMapGroundOverlayList callback, List<IndoorMap> rawIndoorMapsData, String imagesBasePath, int maxSizeForGroundOverlay) {
        this.callback = callback;
        this.groundOverlayList = new HashMap<String, GroundOverlay>();
        this.rawIndoorMapsData = rawIndoorMapsData;
        this.imagesBasePath = imagesBasePath;
        this.maxSizeForGroundOverlay = maxSizeForGroundOverlay;

        // A null map list becomes an empty list, so the loops below work on it without extra
        // checks.
        if (this.rawIndoorMapsData == null) {
            this.rawIndoorMapsData = new LinkedList<IndoorMap>();
        }
    }

    /**
     * Draw indoor maps on the map
     */
    public void draw(Integer selectedWaypointId) {

        // An unknown waypoint id gives null, and the stored floor selection is then left
        // unchanged.
        WaypointDB selectedWp = TGWaypointList.getInstance().getById(selectedWaypointId);

        if (selectedWp != null) {
            // Every map that contains a floor with this floor id gets that floor as its selection.
            setCurrentSelectedFloor(selectedWp.getIndoorFloorId());
        }
        if (this.rawIndoorMapsData != null) {
            for (IndoorMap iMap : this.rawIndoorMapsData) {
                if (iMap.getIndoorFloors() == null) {
                    continue;
                }
                if (iMap.isExplode()) {
                    drawAllFloors(iMap);
                } else {
                    drawSelectedFloor(iMap);
                }
            }
        }

        // Uses the map last found by update; while that is null the switch is hidden.
        updateFloorSwitch();
    }

    /**
     * Removes all indoor maps from the map
     */
    public void clear() {
        removeAllGroundOverlays();
    }

    /**
     * Destroy all variables in this class
     */
    public static void clearAll() {
        // Resets the static state, which affects every instance, not just this one.
        if (selectedFloorsInMaps != null) {
            selectedFloorsInMaps.clear();
        }
        selectedMapIDForSwitch = null;
    }

    /**
     * Update the floor switch based on current position, when the player enters a map or leaves it
     */
    public void update(Location pos) {

        // The bounds scan and callback run only for an accurate fix that moved far enough or came
        // after enough time.
        if (isDistanceChangeSignificant(pos)) {
            Integer mapId = findMapForSwitchByPosition(pos);

            // Leaving every map gives mapId null, and setupFloorSwitch(null) then hides the
            // switch; the same map id twice does nothing.
            if (this.selectedMapIDForSwitch == null || !this.selectedMapIDForSwitch.equals(mapId)) {
                this.selectedMapIDForSwitch = mapId;
                setupFloorSwitch(selectedMapIDForSwitch);
            }
        }
    }

    public void increaseSelectedFloor() {
        this.changeSelectedFloor(1);
    }

    public void decreaseSelectedFloor() {
        this.changeSelectedFloor(-1);
    }

    /**
     * Check if this floor is visible right now or not
     *
     * @param floorId
     * @return boolean
     */
    public boolean isFloorVisible(Integer floorId) {
        // Items without a floor id count as visible on every floor.
        if (floorId == null) {
            return true;
        }
        // A floor is visible when it is the current selection of any map in the shared cache.
        Iterator<Integer> it = selectedFloorsInMaps.keySet().iterator();
        while (it.hasNext()) {
            IndoorFloor currentSelectedFloor = selectedFloorsInMaps.get(it.next());
            if (currentSelectedFloor != null) {
                if (currentSelectedFloor.getFloorId() == null) {
                    continue;
                }
                if (currentSelectedFloor.getFloorId().equals(floorId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the new location is significantly changed from last update
     *
     * @param pos
     * @return boolean
     */
    private boolean isDistanceChangeSignificant(Location pos) {
        if (pos == null) {
            return false;
        }

        // Fixes less accurate than the configured limit never count, so a jumpy fix can't toggle
        // the switch.
        if (pos.getAccuracy() > Constants.DEFAULT_INDOOR_MAP_SWITCH_MIN_ACC) {
            return false;
        }

        long currRefreshTime = System.currentTimeMillis();

        // The first fix, or one at least the configured interval after the last accepted fix,
        // counts; Math.abs keeps a clock set backwards from blocking this.
        if (this.lastPos == null || Math.abs(currRefreshTime - this.lastRefreshTime) >= Constants.MAPGROUNDOVERLAYLIST_SIGNIFICANT_TIME_CHANGE) {
            this.setPropertiesForDistanceChangeSignificant(pos, currRefreshTime);
            return true;
        }

        // distanceBetween writes the distance in metres into result[0], replacing the 25.
        float[] result = {25};
        Location.distanceBetween(this.lastPos.getLatitude(), this.lastPos.getLongitude(), pos.getLatitude(), pos.getLongitude(), result);

        // lastPos changes only when a fix is accepted, so distance is measured from the last
        // accepted fix, not from the last one seen.
        if (result[0] > Constants.MAPGROUNDOVERLAYLIST_SIGNIFICANT_DISTANCE_CHANGE) {
            this.setPropertiesForDistanceChangeSignificant(pos, currRefreshTime);
            return true;
        }
        return false;
    }

    /**
     * Assign last position and time to the instance properties
     *
     * @param pos
     */
    private void setPropertiesForDistanceChangeSignificant(Location pos, long currRefreshTime) {
        this.lastPos = pos;
        this.lastRefreshTime = currRefreshTime;
    }

    /**
     * Find a map which we are on it its bound right now, if any. Returns its index (mapId)
     *
     * @param pos
     * @return Integer
     */
    private Integer findMapForSwitchByPosition(Location pos) {
        // Returns the list position of the first non-exploded map with a floor whose bounds
        // contain pos; exploded maps are never returned.
        if (this.rawIndoorMapsData != null) {
            // mapId counts positions in rawIndoorMapsData, and maps with no floor list also
            // advance it.
            int mapId = 0;

            for (IndoorMap iMap : this.rawIndoorMapsData) {

                if (iMap.getIndoorFloors() == null) {
                    mapId++;
                    continue;
                }

                for (IndoorFloor ifloor : iMap.getIndoorFloors()) {
                    try {
                        // (lat1, lng1) is taken as the south-west corner and (lat2, lng2) as the
                        // north-east corner; LatLngBounds throws when the south latitude lies
                        // above the north one, and that floor is then logged and skipped.
                        LatLngBounds bounds = new LatLngBounds(
                                new LatLng(ifloor.getLat1(), ifloor.getLng1()),
                                new LatLng(ifloor.getLat2(), ifloor.getLng2())
                        );

                        boolean contains = bounds.contains(new LatLng(pos.getLatitude(), pos.getLongitude()));

                        if (!iMap.isExplode() && contains) {
                            return mapId;
                        }
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, "", ex);
                    }
                }
                mapId++;
            }
        }

        return null;
    }

    private void updateFloorSwitch() {
        this.setupFloorSwitch(this.selectedMapIDForSwitch);
    }

    /**
     * Setup floor switch for the supplied map
     *
     * @param mapId
     */
    private void setupFloorSwitch(Integer mapId) {
        // The lookup may cache a default floor for mapId as a side effect.
        IndoorFloor chosenOneFromMap = getCurrentSelectedFloorByMap(mapId);

        if (chosenOneFromMap != null) {
            this.callback.onChangeFloorSwitchText(chosenOneFromMap.getFloorName(), chosenOneFromMap.getFloor(), true);
        } else {
            this.callback.onChangeFloorSwitchText("", null, false);
        }
    }

    /**
     * Change the selected map's floor
     *
     * @param i
     */
    private void changeSelectedFloor(int offset) {
        // Moves by position in the map's floor list (+1 next, -1 previous), not by floor number;
        // at either end the neighbour is null and nothing changes.
        Log.i(LOG_TAG, "changeSelectedFloor");

        if (this.selectedMapIDForSwitch != null && this.rawIndoorMapsData != null) {
            Log.i(LOG_TAG, "Selected map: " + this.selectedMapIDForSwitch.toString());

            IndoorFloor oldFloor = getCurrentSelectedFloorByMap(this.selectedMapIDForSwitch);
            IndoorFloor newFloor = getNeighboursFloorForCurrentFloorByMap(this.selectedMapIDForSwitch, offset);

            if (newFloor != null && oldFloor != null && oldFloor.getFloor() != newFloor.getFloor()) {
                // update floor
                Log.i(LOG_TAG, "New Floor: " + newFloor.toString());
                Log.i(LOG_TAG, "Old Floor: " + oldFloor.toString());

                // The selection is stored before drawing, so drawSelectedFloor picks the new floor
                // and DrawMapTask's selection check accepts it; the old overlay is removed
                // afterwards.
                updateCurrentFloorByMap(this.selectedMapIDForSwitch, newFloor);
                updateFloorSwitch();
                if (mapExists(this.selectedMapIDForSwitch)) {
                    drawSelectedFloor(this.rawIndoorMapsData.get(this.selectedMapIDForSwitch));
                }
                removeFloor(this.selectedMapIDForSwitch, oldFloor);
            }
        }
    }

    /**
     * Set floor for the supplied waypoint id.
     * Returns true in a successful operation otherwise false
     *
     * @param waypointId
     * @return boolean
     */
    public boolean setSelectedFloorByWaypointId(Integer waypointId) {
        WaypointDB selectedWp = TGWaypointList.getInstance().getById(waypointId);

        if (selectedWp == null || selectedWp.getIndoorFloorId() == null) {
            return false;
        }

        Integer waypointFloorId = selectedWp.getIndoorFloorId();

        // Unlike changeSelectedFloor, this keys the selection and overlays by iMap.getId(). It
        // stops at the first matching floor that differs from its map's current floor, and returns
        // false when none does.
        for (IndoorMap iMap : this.rawIndoorMapsData) {
            if (iMap != null && iMap.getIndoorFloors() != null) {
                for (IndoorFloor ifloor : iMap.getIndoorFloors()) {
                    if (ifloor != null && ifloor.getFloorId().equals(waypointFloorId)) {
                        IndoorFloor oldFloor = getCurrentSelectedFloorByMap(iMap.getId());
                        IndoorFloor newFloor = ifloor;

                        if (oldFloor != null && oldFloor.getFloor() != newFloor.getFloor()) {
                            Log.i(LOG_TAG, "New Floor: " + newFloor.toString());
                            Log.i(LOG_TAG, "Old Floor: " + oldFloor.toString());

                            updateCurrentFloorByMap(iMap.getId(), newFloor);
                            updateFloorSwitch();
                            if (mapExists(iMap.getId())) {
                                drawSelectedFloor(this.rawIndoorMapsData.get(iMap.getId()));
                            }
                            removeFloor(iMap.getId(), oldFloor);
                            return true;
                        }

                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes floor from the map
     *
     * @param mapId
     * @param currFloor
     * @return boolean
     */
    private boolean removeFloor(Integer mapId, IndoorFloor currFloor) {
        return removeGroundOverlay(mapId, currFloor);
    }

    /**
     * Removes ground overlay from the map
     *
     * @param mapId
     * @param currFloor
     * @return boolean
     */
    private boolean removeGroundOverlay(Integer mapId, IndoorFloor currFloor) {
        // A null floor counts as removed. The key is mapId_floorNumber, so map 3, floor 2 gives
        // "3_2"; a key with no overlay makes get return null, and the resulting exception gives
        // false.
        if (currFloor == null) {
            return true;
        }
        try {
            if (mapId != null && this.groundOverlayList != null) {
                String groundLayoutKey = mapId + "_" + currFloor.getFloor();
                this.groundOverlayList.get(groundLayoutKey).remove();
                this.groundOverlayList.remove(groundLayoutKey);
            }
        } catch (OutOfMemoryError err) {
            Log.e(LOG_TAG, "", err);
            return false;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "", ex);
            return false;
        }
        return true;
    }

    /**
     * Removes all ground overlays from the map
     *
     * @return boolean
     */
    private boolean removeAllGroundOverlays() {
        // The first failure stops the loop and returns false without clearing the map of stored
        // overlays.
        if (this.groundOverlayList != null) {
            for (GroundOverlay groundOverlay : this.groundOverlayList.values()) {
                try {
                    groundOverlay.remove();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "", ex);
                    return false;
                } catch (OutOfMemoryError err) {
                    Log.e(LOG_TAG, "", err);
                    return false;
                }
            }
            this.groundOverlayList.clear();
        }
        return true;
    }

    /**
     * Draws maps on the map
     *
     * @param currMap
     * @param ifloor
     */
    private void drawFloor(IndoorMap currMap, IndoorFloor ifloor) {
        if (ifloor == null || currMap == null) {
            return;
        }
        // The file name is appended directly, so imagesBasePath must end with a separator; a
        // missing file draws nothing and logs nothing.
        File file = new File(this.imagesBasePath + ifloor.getFile());
        if (file.exists()) {
            try {
                String groundLayoutKey = currMap.getId() + "_" + ifloor.getFloor();
                // Floors whose overlay is already stored are skipped. The key is stored only when
                // the background task finishes, which skips a duplicate result at that point.
                if (!this.groundOverlayList.containsKey(groundLayoutKey)) {
                    new DrawMapTask().execute(new DrawMapTaskInputObject(currMap, ifloor, groundLayoutKey, file.getAbsolutePath()));
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "", ex);
            } catch (Error ex) {
                Log.e(LOG_TAG, "", ex);
            }
        }
    }

    /**
     * Draws all floors of maps on the map
     *
     * @param currMap
     */
    private void drawAllFloors(IndoorMap currMap) {
        if (currMap == null || currMap.getIndoorFloors() == null) {
            return;
        }
        for (IndoorFloor ifloor : currMap.getIndoorFloors()) {
            drawFloor(currMap, ifloor);
        }
    }

    /**
     * Draws selected floor of maps on the map
     *
     * @param currMap
     */
    private void drawSelectedFloor(IndoorMap currMap) {
        if (currMap == null) {
            return;
        }

        // Floors are looked up by the map's id, and a map with no selection gets its first floor.
        IndoorFloor currFloor = getCurrentSelectedFloorByMap(currMap.getId());
        if (currFloor == null) {
            return;
        }
        try {
            drawFloor(currMap, currFloor);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "", ex);
        }
    }

    /**
     * Check if the supplied mapId finds a map or not
     *
     * @param mapId
     * @return boolean
     */
    private boolean mapExists(Integer mapId) {
        if (this.rawIndoorMapsData != null && mapId != null) {
            for (IndoorMap iMap : this.rawIndoorMapsData) {
                if (iMap != null && iMap.getId().equals(mapId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return the current selected floor from a map
     *
     * @param mapId
     * @return IndoorFloor
     */
    private IndoorFloor getCurrentSelectedFloorByMap(Integer mapId) {
        // On first use for a map, its first floor is cached as the default; an unknown id caches
        // null, so later calls return null without another scan.
        if (selectedFloorsInMaps != null) {
            if (!this.selectedFloorsInMaps.containsKey(mapId)) {
                IndoorFloor defaultFloor = null;

                IndoorMap currMap = getCurrentMap(mapId);
                if (currMap != null) {
                    defaultFloor = currMap.getIndoorFloors().get(0);
                }
                this.selectedFloorsInMaps.put(mapId, defaultFloor);
            }
            return this.selectedFloorsInMaps.get(mapId);
        }
        return null;
    }

    /**
     * Change floor for the supplied floor id (loop the indoor map list and save current selected floor between all maps)
     *
     * @param floorId
     * @return boolean
     */
    private boolean setCurrentSelectedFloor(Integer floorId) {
        // The result is false on every path, so it doesn't tell whether a floor matched.
        if (floorId == null || selectedFloorsInMaps == null) {
            return false;
        }

        for (IndoorMap map : this.rawIndoorMapsData) {
            if (map != null && map.getIndoorFloors() != null) {
                for (IndoorFloor floor : map.getIndoorFloors()) {
                    if (floor != null && floor.getFloorId().equals(floorId)) {
                        updateCurrentFloorByMap(map.getId(), floor);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Update selected floor for the supplied map
     *
     * @param mapId
     * @param indoorFloor
     */
    private void updateCurrentFloorByMap(int mapId, IndoorFloor indoorFloor) {
        if (selectedFloorsInMaps != null) {
            // The key is auto-boxed and shared through the static cache with all instances.
            selectedFloorsInMaps.put(mapId, indoorFloor);
        }
    }

    /**
     * Get the floor's neighbours
     *
     * @param mapId
     * @param offset
     */
    private IndoorFloor getNeighboursFloorForCurrentFloorByMap(Integer mapId, Integer offset) {
        IndoorMap currMap = getCurrentMap(mapId);
        if (currMap == null) {
            return null;
        }

        IndoorFloor currFloor = getCurrentSelectedFloorByMap(currMap.getId());
        if (currFloor == null) {
            return null;
        }

        return findNeighbourFloor(currMap, currFloor, offset);
    }

    /**
     * Return current map
     *
     * @param mapId
     * @return IndoorMap
     */
    private IndoorMap getCurrentMap(Integer mapId) {
        // mapExists checks mapId against the maps' ids, but the map is then fetched by list
        // position.
        if (this.rawIndoorMapsData == null || mapId == null || !mapExists(mapId)) {
            return null;
        }

        return this.rawIndoorMapsData.get(mapId);
    }

    /**
     * Return first near floor for supplied offset
     *
     * @param currMap
     * @param currFloor
     * @param offset
     */
    private IndoorFloor findNeighbourFloor(IndoorMap currMap, IndoorFloor currFloor, Integer offset) {
        if (currMap == null || currMap.getIndoorFloors() == null || currFloor == null || offset == null) {
            return null;
        }

        // Finds the current floor's index by floor number. With floors [-1, 0, 1] and current
        // floor 0, the index is 1; offset +1 gives index 2 (floor 1), and from floor 1 it gives 3,
        // which is out of range and yields null.
        int indexToChange = 0;
        IndoorFloor currPointer = null;

        for (int i = 0; i < currMap.getIndoorFloors().size(); i++) {
            currPointer = currMap.getIndoorFloors().get(i);
            if (currPointer != null && currPointer.getFloor() == currFloor.getFloor()) {
                indexToChange = i;
                break;
            }
        }

        // When nothing matches, currPointer holds the last element and indexToChange stays 0, so
        // null here means an empty list or a null last element.
        if (currPointer == null) {
            return null;
        }

        indexToChange += offset;

        if (indexToChange < 0 || indexToChange >= currMap.getIndoorFloors().size()) {
            return null;
        }

        return currMap.getIndoorFloors().get(indexToChange);
    }

    /**
     * AsyncTask class to draw map in background process
     */
    private class DrawMapTask extends AsyncTask<DrawMapTaskInputObject, Void, DrawMapTaskInputObject> {

        /**
         * Runs off the UI thread. Transparency is 1 − opacity (opacity 0.8 gives 0.2), and the
         * floor number is the z-index, so higher floors of an exploded map are drawn on top. Any
         * Exception or Error gives null, and nothing is drawn.
         */
        @Override
        protected DrawMapTaskInputObject doInBackground(DrawMapTaskInputObject... params) {

            try {
                if (params != null && params.length > 0) {
                    DrawMapTaskInputObject param = params[0];
                    BitmapDescriptor bitmapDescriptor = getBitmapByPath(param.pathToImage);

                    param.addGroundOverlayOptions(new GroundOverlayOptions()
                            .image(bitmapDescriptor)
                            .positionFromBounds(
                                    new LatLngBounds(
                                            new LatLng(param.indoorFloor.getLat1(), param.indoorFloor.getLng1()),
                                            new LatLng(param.indoorFloor.getLat2(), param.indoorFloor.getLng2())
                                    )
                            )
                            .transparency((float) (1 - param.indoorFloor.getOpacity()))
                            .bearing((float) param.indoorFloor.getRotation())
                            .zIndex(param.indoorFloor.getFloor()));
                    return param;
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "", ex);
            } catch (Error ex) {
                Log.e(LOG_TAG, "", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(DrawMapTaskInputObject result) {
            super.onPostExecute(result);

            // Runs on the UI thread. A key that is already stored is skipped, and for non-exploded
            // maps a result is dropped when the selection moved to another floor while it was
            // decoding.
            if (result != null && !groundOverlayList.containsKey(result.identifier)) {
                IndoorFloor shownFloor = result.indoorMap.isExplode() ? null : getCurrentSelectedFloorByMap(result.indoorMap.getId());
                if (!result.indoorMap.isExplode() && (shownFloor == null || shownFloor.getFloor() != result.indoorFloor.getFloor())) {
                    return;
                }
                // The GroundOverlay returned by the callback is kept so removeGroundOverlay can
                // take it off the map later.
                groundOverlayList.put(result.identifier, callback.onDrawGroundOverlay(result.getGroundOverlayOptions()));
            }
        }

        private BitmapDescriptor getBitmapByPath(String path) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapUtil.decodeSampledBitmapFromFile(path, maxSizeForGroundOverlay, maxSizeForGroundOverlay, ActivityUtil.getCurrentActivity());
                // If sampling still leaves a side over the limit, the longer side is scaled to the
                // limit and the aspect ratio is kept. With a limit of 1024, 2000×1500 (w×h)
                // becomes 1024×768.
                if (bitmap != null && (bitmap.getHeight() > maxSizeForGroundOverlay || bitmap.getWidth() > maxSizeForGroundOverlay)) {
                    float width = maxSizeForGroundOverlay;
                    float height = maxSizeForGroundOverlay;
                    if (bitmap.getHeight() > bitmap.getWidth()) {
                        width = (float) (maxSizeForGroundOverlay / (float) bitmap.getHeight()) * bitmap.getWidth();
                    } else {
                        height = (float) (maxSizeForGroundOverlay / (float) bitmap.getWidth()) * bitmap.getHeight();
                    }
                    bitmap = BitmapUtil.scaleAndRotateBitmap(bitmap, width, height, 0);
                }
                return BitmapDescriptorFactory.fromBitmap(bitmap);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "", ex);
                // On any Exception or Error, the descriptor is built straight from the file at
                // full size instead.
                return BitmapDescriptorFactory.fromFile(path);
            } catch (Error err) {
                Log.e(LOG_TAG, "", err);
            }

            return BitmapDescriptorFactory.fromFile(path);
        }
    }

    /**
     * Class container for passing arguments to the background process
     */
    private class DrawMapTaskInputObject {
        public IndoorMap indoorMap;
        public IndoorFloor indoorFloor;
        public String identifier;
        public String pathToImage;

        /**
         * Filled in doInBackground and read in onPostExecute, so it is set by the time the result
         * reaches the UI thread.
         */
        private GroundOverlayOptions groundOverlayOptions;

        DrawMapTaskInputObject(IndoorMap iMap, IndoorFloor ifloor, String identifier, String pathToImage) {
            this.indoorMap = iMap;
            this.indoorFloor = ifloor;
            this.identifier = identifier;
            this.pathToImage = pathToImage;
        }

        public void addGroundOverlayOptions(GroundOverlayOptions options) {
            this.groundOverlayOptions = options;
        }

        public GroundOverlayOptions getGroundOverlayOptions() {
            return this.groundOverlayOptions;
        }
    }
}
