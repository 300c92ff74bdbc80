package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events of the player (PLAYER_EVENTS): every object under a key of data is one event element. Each event
 * is wrapped as {"message", "data": event}, the form of a GET_EVENT answer, so it reads back as an
 * EventResponse, also after EventPreference stores it.
 */
public class EventListResponse extends SuccessResponse {

    private final List<EventResponse> events = new ArrayList<>();

    public EventListResponse(JSONObject jsonResponse) throws ResponseException {
        super(jsonResponse);
        JSONObject data = getDataElement();
        Iterator<String> keys = data.keys();
        try {
            while (keys.hasNext()) {
                JSONObject event = data.optJSONObject(keys.next());
                if (event != null) {
                    events.add(new EventResponse(new JSONObject().put("message", getMessage()).put("data", event), false));
                }
            }
        } catch (JSONException e) {
            throw new ResponseException("Unable to parse json response", e);
        }
    }

    public List<EventResponse> getEvents() {
        return events;
    }
}
