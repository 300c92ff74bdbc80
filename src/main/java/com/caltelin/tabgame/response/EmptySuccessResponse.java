/*
 * Success response that parses nothing beyond what SuccessResponse itself reads from the JSON.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class EmptySuccessResponse extends SuccessResponse {

    /**
     * Creates an empty success response.
     * 
     * @param jsonObject
     */
    public EmptySuccessResponse(JSONObject jsonObject) throws ResponseException {
        super(jsonObject);
    }

}
