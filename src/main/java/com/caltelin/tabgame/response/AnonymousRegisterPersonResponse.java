/*
 * Person response for anonymous registration; all parsing is left to the PersonResponse
 * constructor, and the class only supplies its own log tag through getLogTag.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class AnonymousRegisterPersonResponse extends PersonResponse {

    private static final String LOG_TAG = "AnonymousRegisterPersonResponse";

    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Creates a network anonymous register person response.
     * 
     * @param jsonObject
     */
    public AnonymousRegisterPersonResponse(JSONObject jsonObject) throws ResponseException {
        super(jsonObject);
    }

}
