/*
 * Creates a HighscoreResponse from raw JSON through the generic ResponseFactory interface, passing
 * parse failures on as ResponseException.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class HighscoreResponseFactory implements ResponseFactory<HighscoreResponse> {
	private static final String LOG_TAG = HighscoreResponseFactory.class.getName();

	@Override
	public HighscoreResponse createResponse(JSONObject jsonRawData) throws ResponseException {
		return new HighscoreResponse(jsonRawData);
	}
}
