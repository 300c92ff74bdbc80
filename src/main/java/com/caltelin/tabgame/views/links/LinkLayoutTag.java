/*
 * Value set as a view tag for quest links: the waypoint layouts read only getWaypointId() from it,
 * while the waypoint list is merely stored and returned.
 */
package com.caltelin.tabgame.views.links;

import com.caltelin.tabgame.model.lists.TGWaypointList;

public class LinkLayoutTag {

    private static final String LOG_TAG = LinkLayoutTag.class.getName();

    private TGWaypointList waypointList;
    /**
     * The default 0 is always overwritten by the constructor.
     */
    private int waypointId = 0;

    public LinkLayoutTag(TGWaypointList waypointList, int waypointId) {
        this.waypointList = waypointList;
        this.waypointId = waypointId;
    }

    public TGWaypointList getWaypointList() {
        return waypointList;
    }

    public int getWaypointId() {
        return waypointId;
    }
}
