/*
 * Builds a typed response from an error flag instead of from JSON.
 */
package com.caltelin.tabgame.response;

import com.caltelin.tabgame.exceptions.ResponseException;

public interface DownloadResponseFactory<R extends Response> {

    public R createResponse(Boolean hasError) throws ResponseException;

}
