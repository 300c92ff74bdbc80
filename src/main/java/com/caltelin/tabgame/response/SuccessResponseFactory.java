/*
 * Produces a generic SuccessResponse carrying only the message and data, for replies that need no
 * specific type.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

/**
 * @see ResponseFactory
 * @see SuccessResponse
 */
public class SuccessResponseFactory implements ResponseFactory<SuccessResponse> {

    @SuppressWarnings("unused") // for logging purposes
    private static final String LOG_TAG = SuccessResponseFactory.class.getName();

    public SuccessResponseFactory() {
    }


    @Override
    public SuccessResponse createResponse(JSONObject jsonResponse) throws ResponseException {
        // SuccessResponse is abstract, so an empty anonymous subclass is created to instantiate
        // it.
        return new SuccessResponse(jsonResponse) { };
    }

}
