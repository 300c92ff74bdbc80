/*
 * ResponseFactory that builds an ErrorResponse; an "errors" value that is neither object nor array
 * makes it throw.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class ErrorResponseFactory implements ResponseFactory<ErrorResponse> {

    @Override
    public ErrorResponse createResponse(JSONObject jsonResponse) throws ResponseException {
        return new ErrorResponse(jsonResponse);
    }

}
