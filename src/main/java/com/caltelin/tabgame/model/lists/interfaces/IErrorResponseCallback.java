/*
 * Callback contract for reporting an error response from a server request.
 */
package com.caltelin.tabgame.model.lists.interfaces;

import com.caltelin.tabgame.response.ErrorResponse;

public interface IErrorResponseCallback {
	void errorRetrievingWaypointList(ErrorResponse errorResponse);
}
