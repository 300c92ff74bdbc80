/*
 * ResponseFactory that wraps a JSON reply in an EmptySuccessResponse, letting constructor errors
 * propagate.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class EmptySuccessResponseFactory implements ResponseFactory<EmptySuccessResponse> {

    @Override
    public EmptySuccessResponse createResponse(JSONObject jsonResponse) throws ResponseException {
        return new EmptySuccessResponse(jsonResponse);
    }

}
