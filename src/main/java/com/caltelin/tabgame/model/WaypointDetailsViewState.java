/*
 * Display states for a waypoint's details view.
 */
package com.caltelin.tabgame.model;

public enum WaypointDetailsViewState {
    ACTIVE_DESCRIPTION, ACTIVE_TASK, INACTIVE, SOLVED, FOZZLED
}
