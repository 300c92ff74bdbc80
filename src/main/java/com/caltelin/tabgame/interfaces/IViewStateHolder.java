/*
 * Gives access to a waypoint details view state, whose setter also takes a needs-update flag.
 */
package com.caltelin.tabgame.interfaces;

import com.caltelin.tabgame.model.WaypointDetailsViewState;

public interface IViewStateHolder {

    WaypointDetailsViewState getViewState();

    void setViewState(WaypointDetailsViewState viewState,boolean needsUpdate);
}
