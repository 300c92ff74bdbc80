/*
 * ResponseFactory that builds an EventFileListResponse, passing on any ResponseException from
 * parsing.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class EventFileListResponseFactory implements ResponseFactory<EventFileListResponse> {

    @Override
    public EventFileListResponse createResponse(JSONObject jsonObject) throws ResponseException {
        return new EventFileListResponse(jsonObject);
    }

}
