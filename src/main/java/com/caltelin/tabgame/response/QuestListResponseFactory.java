/*
 * Creates QuestListResponse objects for the generic ResponseFactory interface, using a location
 * fixed when the factory is built.
 */
package com.caltelin.tabgame.response;

import android.location.Location;

import com.caltelin.tabgame.exceptions.ResponseException;

import org.json.JSONObject;

public class QuestListResponseFactory implements ResponseFactory<QuestListResponse> {

	private Location location;

	/**
	 * The same location is reused for every response this factory creates.
	 */
	public QuestListResponseFactory(Location location) {
		this.location = location;
	}

	@Override
	public QuestListResponse createResponse(JSONObject jsonRawData) throws ResponseException {
		return new QuestListResponse(jsonRawData, this.location);
	}
}
