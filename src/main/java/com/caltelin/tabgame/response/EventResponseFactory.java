/*
 * Builds an EventResponse from a reply object whose event data sits under its "data" key.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class EventResponseFactory implements ResponseFactory<EventResponse> {
    @Override
    public EventResponse createResponse(JSONObject object) throws ResponseException {
        return new EventResponse(object, false);
    }
}
