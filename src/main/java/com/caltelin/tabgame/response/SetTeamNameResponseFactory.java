/*
 * Creates SetTeamNameResponse objects for the generic ResponseFactory interface; sharing the
 * package lets it call the protected constructor.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class SetTeamNameResponseFactory implements
		ResponseFactory<SetTeamNameResponse> {

	private static final String LOG_TAG = "SetTeamNameResponseFactory";

	@Override
	public SetTeamNameResponse createResponse(JSONObject jsonRawData) throws ResponseException {
		return new SetTeamNameResponse(jsonRawData);
	}

}
