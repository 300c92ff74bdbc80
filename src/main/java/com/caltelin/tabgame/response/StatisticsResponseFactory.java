/*
 * Creates StatisticsResponse objects from JSON replies for code that works with the generic
 * ResponseFactory; it keeps no state, so one instance can serve any number of calls.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

/**
 * @see ResponseFactory
 * @see StatisticsResponse
 */
public class StatisticsResponseFactory implements ResponseFactory<StatisticsResponse> {

    @SuppressWarnings("unused") // for logging purposes
    private static final String LOG_TAG = StatisticsResponseFactory.class.getName();

    public StatisticsResponseFactory() {
    }


    @Override
    public StatisticsResponse createResponse(JSONObject jsonResponse) throws ResponseException {
        return new StatisticsResponse(jsonResponse);
    }

}
