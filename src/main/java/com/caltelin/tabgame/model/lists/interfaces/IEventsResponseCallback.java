package com.caltelin.tabgame.model.lists.interfaces;

import com.caltelin.tabgame.model.lists.MapEventList;

/**
 * Callback for the map's event list requests; failures arrive through the inherited error method.
 */
public interface IEventsResponseCallback extends IErrorResponseCallback {
	void retrievedMapEventsList(MapEventList mapEventList);

	void noChangesToEvents(MapEventList mapEventList);
}
