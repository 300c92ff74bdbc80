/*
 * Creates a PersonResponse from raw JSON for the generic ResponseFactory interface; parsing may
 * clear the stored token.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class PersonResponseFactory implements
		ResponseFactory<PersonResponse> {

	@Override
	public PersonResponse createResponse(JSONObject jsonRawData) throws ResponseException {
		return new PersonResponse(jsonRawData);
	}

}
