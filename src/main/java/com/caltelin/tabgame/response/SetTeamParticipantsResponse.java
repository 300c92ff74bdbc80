/*
 * Reply to setting team participants, carrying nothing beyond SuccessResponse; the protected
 * constructor limits creation to this package and subclasses.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class SetTeamParticipantsResponse extends SuccessResponse {

	private static final String LOG_TAG = "SetTeamParticipantsResponse";

	protected SetTeamParticipantsResponse(JSONObject rawJsonObject) throws ResponseException {
		super(rawJsonObject);
	}

}
