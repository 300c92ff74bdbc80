/*
 * ResponseFactory that builds an EventListResponse from the JSON reply, with any ResponseException
 * from its constructor passed on.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class EventListResponseFactory implements ResponseFactory<EventListResponse> {

    @Override
    public EventListResponse createResponse(JSONObject jsonResponse) throws ResponseException {
        return new EventListResponse(jsonResponse);
    }

}
