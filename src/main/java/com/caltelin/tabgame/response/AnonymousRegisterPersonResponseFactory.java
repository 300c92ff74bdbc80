/*
 * Builds AnonymousRegisterPersonResponse objects from JSON for callers that work through
 * ResponseFactory, and carries its own log tag.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class AnonymousRegisterPersonResponseFactory implements ResponseFactory<AnonymousRegisterPersonResponse> {

    private static final String LOG_TAG = "AnonymousRegisterPersonResponseFactory";

    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public AnonymousRegisterPersonResponse createResponse(JSONObject jsonObject) throws ResponseException {
        return new AnonymousRegisterPersonResponse(jsonObject);
    }

}
