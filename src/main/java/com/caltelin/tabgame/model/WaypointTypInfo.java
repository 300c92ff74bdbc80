package com.caltelin.tabgame.model;

/**
 * Model to convey Information about a specific Waypoint type
 * Attributes:
 * - points: points for Waypoints of this type
 * - found: waypoints of this type already found
 */
public class WaypointTypInfo {
  
  private static final String LOG_TAG = WaypointTypInfo.class.getCanonicalName();
  public int found = 0;
  public int points = 0;
  
  /**
   * The waypoints argument is stored in found, the count of waypoints of this type already found.
   */
  public WaypointTypInfo(int waypoints, int points) {
    this.found = waypoints;
    this.points = points;
  }
  
}
