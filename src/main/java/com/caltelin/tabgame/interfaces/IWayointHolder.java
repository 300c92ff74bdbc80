/*
 * Reports which column to sort by and whether the sort runs ascending.
 */
package com.caltelin.tabgame.interfaces;

import com.caltelin.tabgame.model.SortingColumns;

public interface IWayointHolder {
    SortingColumns getSortingColumn();

    boolean isAscending();
}
