package com.caltelin.tabgame.listadapter;

import com.caltelin.tabgame.response.EventResponse;

/**
 * Interfaces
 */
public interface INewEventListItem {
    /**
     * Call this to add a new Event item
     *
     * @param response
     */
    public void newEventListItem(EventResponse response);
}
