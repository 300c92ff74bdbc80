/*
 * Implements ResponseFactory by passing the JSON straight to the CheckInResponse constructor,
 * whose ResponseException propagates unchanged.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class CheckInResponseFactory implements ResponseFactory<CheckInResponse> {

    private static final String LOG_TAG = "com.caltelin.tabgame.response.CheckInResponseFactory";

    @Override
    public CheckInResponse createResponse(JSONObject jsonObject) throws ResponseException {
        return new CheckInResponse(jsonObject);
    }
}
