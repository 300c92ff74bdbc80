/*
 * Creates a PlayerInfoResponse from raw JSON for the generic ResponseFactory interface.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class PlayerInfoResponseFactory implements
		ResponseFactory<PlayerInfoResponse> {

	@Override
	public PlayerInfoResponse createResponse(JSONObject jsonRawData) throws ResponseException {
		return new PlayerInfoResponse(jsonRawData);
	}

}
