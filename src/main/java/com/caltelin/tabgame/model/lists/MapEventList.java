/*
 * Keeps one process-wide map of nearby public events, keyed by event id, for display on a map.
 * retrieveMapEventsList decides per call what to do: when the selected event is the main event and
 * the device has moved far enough, it sends an async request with the position, saves the response
 * through EventListPreference and merges its events into the map; on a server error or when
 * offline it merges the last saved response instead. When the selected event is not the main
 * event, the map is emptied. The outcome goes to the caller's IEventsResponseCallback.
 */
package com.caltelin.tabgame.model.lists;

import android.app.Activity;
import android.location.Location;

import com.dorvario.esptotcore.exceptions.DorvarioException;
import com.caltelin.tabgame.Constants;
import com.caltelin.tabgame.client.EventsClient;
import com.caltelin.tabgame.exceptions.OfflineClientException;
import com.caltelin.tabgame.exceptions.ResponseHandlerException;
import com.caltelin.tabgame.model.lists.interfaces.IEventsResponseCallback;
import com.caltelin.tabgame.preferences.EventListPreference;
import com.caltelin.tabgame.preferences.EventPreference;
import com.caltelin.tabgame.preferences.SettingsPreference;
import com.caltelin.tabgame.response.ErrorResponse;
import com.caltelin.tabgame.response.EventListResponse;
import com.caltelin.tabgame.response.EventListResponseFactory;
import com.caltelin.tabgame.response.EventResponse;
import com.caltelin.tabgame.responsehandler.AbstractResponseHandler;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.ServerUrlMapper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MapEventList {

	/**
	 * Event id to event. A later response overwrites events with the same id, but events missing
	 * from it stay until clean() runs, because addAll never clears the map.
	 */
	private ConcurrentHashMap<Integer, EventResponse> list = new ConcurrentHashMap<Integer, EventResponse>();

	private static MapEventList INSTANCE;

	/**
	 * Position sent with the last request, used as the reference for the distance check; null
	 * forces a request on the next main-event call.
	 */
	private Location lastPosition;

	private static final String LOG_TAG = MapEventList.class.getSimpleName();

	protected String getLogTag() {
		return LOG_TAG;
	}

	private MapEventList() {

	}

	/**
	 * ConcurrentHashMap.values() is a live view, so callers see later additions and clean() while
	 * iterating.
	 */
	public Collection<EventResponse> getList() {
		return list.values();
	}

	private void removeAll() {
		INSTANCE.list.clear();
	}

	/**
	 * Skips the currently selected event: with selected id 5 and events 4, 5, 6, only 4 and 6 are
	 * stored.
	 */
	private void addAll(List<EventResponse> list) {
	    Integer selectedEventId = SettingsPreference.getSelectedEvent();

		for (EventResponse event : list) {
			Integer id = Integer.valueOf(event.getId_event());
			if (!selectedEventId.equals(id)) {
				this.getInstance().list.put(id, event);
			}
		}
	}

	/**
	 * Resetting lastPosition as well means the next main-event retrieve sends a request whatever
	 * the distance.
	 */
	public static synchronized void clean() {
		MapEventList.getInstance().removeAll();
		MapEventList.getInstance().lastPosition = null;
	}

	/**
	 * Case-insensitive match on the name; returns the first match in the map's unspecified
	 * iteration order, or null when none matches.
	 */
	public Integer getEventIdByTitle(String eventTitle) {
		for (EventResponse live : MapEventList.INSTANCE.getList()) {
			if (eventTitle.equalsIgnoreCase(live.getName())) {
				return Integer.valueOf(live.getId_event());
			}
		}

		return null;
	}

	public static synchronized void retrieveMapEventsList(
			final IEventsResponseCallback callback, final Activity activity,
			final Location position) {
		// add server connection

		AbstractResponseHandler<EventListResponse> handler = new AbstractResponseHandler<EventListResponse>(
				activity) {

			// Base handling runs first, then the cached list is used so the callback still gets a
			// list.
			public void onException(DorvarioException e,
					ServerUrlMapper.UseCase usecase) {
				super.onException(e, usecase);
				onPostServerError(e, usecase);
			}

			public void onOffline(OfflineClientException e,
					ServerUrlMapper.UseCase usecase) {
				super.onOffline(e, usecase);
				onPostServerError(e, usecase);
			}

			@Override
			public void onSuccess(EventListResponse response)
					throws ResponseHandlerException {

				EventListPreference.getInstance().saveEventListResponse(
						response, this.getActivity());
				initEventsAfterLoading(response);
			}

			// Falls back to the last saved response, which may be null; initEventsAfterLoading
			// then merges nothing but still notifies.
			private void onPostServerError(DorvarioException e,
					ServerUrlMapper.UseCase usecase) {
				initEventsAfterLoading(EventListPreference.getInstance()
						.getEventListResponse(this.getActivity()));
			}

			@Override
			public void onAfterError(ErrorResponse errorResponse) {
				callback.errorRetrievingWaypointList(errorResponse);
			}

			// The callback is notified even for a null response, with the map as it stood before.
			private void initEventsAfterLoading(EventListResponse response) {
				if (response != null) {
					List<EventResponse> events = response.getEvents();
					MapEventList.getInstance().addAll(events);
				}
				callback.retrievedMapEventsList(MapEventList.getInstance());
			}
		};

		// Only the main event shows surrounding public events on the map.
		if (EventPreference.getInstance().isSelectedEventMainEvent(
				ActivityUtil.getCurrentActivity())) {
			// Location.distanceTo is in meters; a request is sent on the first call or once the
			// move exceeds the threshold, otherwise the callback hears there is no change.
			if (getInstance().lastPosition == null
					|| getInstance().lastPosition.distanceTo(position) > Constants.EVENTLIST_SIGNIFICANT_DISTANCE_CHANGE) {
				// Stored before the async request finishes, so a failed request still becomes the
				// new reference point and nearby later calls report no change.
				getInstance().lastPosition = position;
				EventsClient client = new EventsClient(
						new EventListResponseFactory(), false);

				client.setParameter("public", Boolean.TRUE
						.toString());
				client.setParameter("lat", String
						.valueOf(position.getLatitude()));
				client.setParameter("lng", String
						.valueOf(position.getLongitude()));

				client.sendAsync(ServerUrlMapper.UseCase.PLAYER_EVENTS, handler);
			} else {
				callback.noChangesToEvents(getInstance());
			}
		} else {
			// Drops all events and the last position, then reports the now empty list.
			MapEventList.clean();
			callback.retrievedMapEventsList(MapEventList.getInstance());
		}

	}

	/**
	 * Not synchronized itself; the static synchronized methods above serialize their own calls on
	 * the class.
	 */
	public static MapEventList getInstance() {
		if (MapEventList.INSTANCE == null)
			MapEventList.INSTANCE = new MapEventList();

		return MapEventList.INSTANCE;
	}

}
