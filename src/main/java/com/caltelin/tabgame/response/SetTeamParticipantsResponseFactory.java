/*
 * Builds a SetTeamParticipantsResponse from a parsed JSON reply, so code that works through
 * ResponseFactory can get this response type without calling its constructor.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

/**
 * @see ResponseFactory
 * @see SetTeamParticipantsResponse
 */
public class SetTeamParticipantsResponseFactory implements ResponseFactory<SetTeamParticipantsResponse> {

    @SuppressWarnings("unused") // for logging purposes
    private static final String LOG_TAG = SetTeamParticipantsResponseFactory.class.getSimpleName();

    public SetTeamParticipantsResponseFactory() {
    }

    @Override
    public SetTeamParticipantsResponse createResponse(JSONObject jsonResponse) throws ResponseException {
        // All parsing happens in the response constructor, and any ResponseException it raises
        // passes straight to the caller.
        return new SetTeamParticipantsResponse(jsonResponse);
    }

}
