/*
 * Decides whether a waypoint's stored distance is close enough for a manual or an automatic
 * check-in, each using the range WaypointDB reports for that mode.
 */
package com.caltelin.tabgame.system;

import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.preferences.EventPreference;

public class MapFunctions {
    private static final String LOG_TAG = MapFunctions.class.getName();

    /*** check if Check-In is possible (always true when GPS is disabled) **/
    public static boolean isInRangeForCheckin(WaypointDB waypointDB) {

        if(EventPreference.getInstance().isGPSDisabled()) {
            return true;
        }

        return isInRange(waypointDB, waypointDB.getCurrentRange(false));
    }

    /*** check if Auto-CheckIn is possible **/
    public static boolean isInRangeForAutoCheckin(WaypointDB waypointDB) {
        return isInRange(waypointDB, waypointDB.getCurrentRange(true));
    }

    /**
     * A null distance is out of range. Otherwise the distance must be above -1 and at most
     * currentRange, so with range 50 a distance of 50 passes, while 50.1 or -1 fails.
     */
    private static boolean isInRange(WaypointDB waypointDB, float currentRange) {
        if (waypointDB.getDistance() == null) {
            return false;
        } else {
            float distance = waypointDB.getDistance();
            return distance <= currentRange && distance > -1;
        }
    }
}
