/*
 * Callback receiving a retrieved TGWaypointList, with errors reported through the inherited
 * method.
 */
package com.caltelin.tabgame.model.lists.interfaces;

import com.caltelin.tabgame.model.lists.TGWaypointList;

public interface IWaypointResponseCallback extends IErrorResponseCallback {
	void onWaypointListRetrieved(TGWaypointList waypointList);
}
