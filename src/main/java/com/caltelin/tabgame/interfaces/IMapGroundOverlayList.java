package com.caltelin.tabgame.interfaces;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;

/**
 * The map that MapGroundOverlayList draws the indoor maps on.
 */
public interface IMapGroundOverlayList {
    /** Adds the overlay to the map; null if it could not be drawn. */
    GroundOverlay onDrawGroundOverlay(GroundOverlayOptions groundOverlayOptions);

    /** Shows the selected floor on the floor switch, or hides the switch when indoorAllowed is false. */
    void onChangeFloorSwitchText(String currentFloorSwitchName, Integer currentFloor, boolean indoorAllowed);
}
