/*
 * Names the columns a list can be sorted by.
 */
package com.caltelin.tabgame.model;

public enum SortingColumns {
    number, distance, points,
    name, icon
}
