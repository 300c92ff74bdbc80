/*
 * Reply to a team rename with no data beyond SuccessResponse; built by its factory in this
 * package.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class SetTeamNameResponse extends SuccessResponse {

	private static final String LOG_TAG = "SetTeamNameResponse";

	protected SetTeamNameResponse(JSONObject rawJsonObject) throws ResponseException {
		super(rawJsonObject);
	}

}
