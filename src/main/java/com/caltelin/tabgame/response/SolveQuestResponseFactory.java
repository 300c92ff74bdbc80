/*
 * Creates SolveQuestResponse objects from JSON replies for code that works with the generic
 * ResponseFactory; it keeps no state, so one instance can serve any number of calls.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

/**
 * @see ResponseFactory
 * @see SolveQuestResponse
 */
public class SolveQuestResponseFactory implements ResponseFactory<SolveQuestResponse> {

    @SuppressWarnings("unused") // for logging purposes
    private static final String LOG_TAG = SolveQuestResponseFactory.class.getName();

    public SolveQuestResponseFactory() {
    }


    @Override
    public SolveQuestResponse createResponse(JSONObject jsonResponse) throws ResponseException {
        return new SolveQuestResponse(jsonResponse);
    }

}
