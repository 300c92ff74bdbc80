/*
 * Turns raw JSON into one typed Response, throwing ResponseException when parsing fails.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public interface ResponseFactory<R extends Response> {

	R createResponse(JSONObject jsonRawData) throws ResponseException;
}
